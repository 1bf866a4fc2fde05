/*
 * Pairs a link command with the payload bytes that follow it, keeping the given array without
 * copying; LINKPacket sends a null payload as an empty one.
 */
package ca.renbevik.xlseat.Connection.Protocol;

public class Command {

    private final E_LINK_COMMAND mLinkCommand;
    private final byte[] mDataToSend;

    public Command(E_LINK_COMMAND linkCommand, byte[] dataToSend) {
        this.mLinkCommand = linkCommand;
        this.mDataToSend = dataToSend;
    }

    public E_LINK_COMMAND getLinkCommand() {
        return mLinkCommand;
    }

    public byte[] getDataToSend() {
        return mDataToSend;
    }

}
