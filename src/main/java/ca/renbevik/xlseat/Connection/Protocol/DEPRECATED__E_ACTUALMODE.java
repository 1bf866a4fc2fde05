/*
 * Lists operating modes, each with a numeric id and a one-character command code; UNKNOW carries
 * id 0 and the NUL character.
 */
package ca.renbevik.xlseat.Connection.Protocol;

public enum DEPRECATED__E_ACTUALMODE {

    UNKNOW(0, '\0'),
    AUTO(1, 'A'),
    MANUAL(2, 'B'),
    REDUCED_POWERMODE_STARTOREND(3, 'C'),
    REDUCED_POWERMODE_GOTOSTART(4, 'D'),
    REDUCED_POWERMODE_GOTOEND(5, 'E');

    private int mId;
    private char mCmd;

    DEPRECATED__E_ACTUALMODE(int id, char cmd) {
        this.mId = id;
        this.mCmd = cmd;
    }

    public int getId() {
        return mId;
    }

    public char getCmd() {
        return mCmd;
    }
}
