/*
 * Defines the one-character codes of the link protocol, each stored as a byte, together with the
 * reply length in bytes that XLSeat waits for. A value of -1 marks codes that have no fixed reply
 * length. A static map, built once from values(), turns a received byte back into its constant.
 */
package ca.renbevik.xlseat.Connection.Protocol;

import java.util.HashMap;
import java.util.Map;

public enum E_LINK_COMMAND {

    Comm_Receive_Hardware_Version('8', 6),
    Comm_Zero_Reset(';', -1),
    Comm_Reset('R', -1),
    Comm_Start_Send('&', -1),
    Comm_Start_Receive('%', -1),
    Comm_End('\r', -1),
    Comm_ACK('+', -1),
    Comm_NACK('-', -1),
    Comm_Receive_Software_Version_Number('X', 10),
    Comm_Receive_LOG('2', 14),
	Comm_Diagnostic('6', 50);

    private final byte asByte;
	private final int answerSize;

    public byte asByte() {
        return asByte;
    }

    public int getAnswerSize() {
        return answerSize;
    }

    private static final Map<Byte, E_LINK_COMMAND> map;

    static {
        map = new HashMap<>();
        for (E_LINK_COMMAND v : values()) {
            map.put(v.asByte(), v);
        }
    }

    /**
     * Returns null for a byte that matches no constant; this overload sits beside the built-in
     * valueOf(String).
     */
    public static E_LINK_COMMAND valueOf(byte id) {
        return map.get(id);
    }

    E_LINK_COMMAND(char c, int answerSize) {
        asByte = (byte) c;
		this.answerSize = answerSize;
    }
}
