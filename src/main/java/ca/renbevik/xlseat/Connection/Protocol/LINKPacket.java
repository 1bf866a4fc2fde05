/*
 * Builds, wraps and checks framed link packets. An outgoing frame is the send start byte, the
 * command byte, the payload, a carriage return and a two-character uppercase hex checksum. The
 * byte-array constructor keeps received bytes exactly as they are. getPayload and getData return
 * the bytes from the command byte through the end of the payload, or null when isValid rejects the
 * frame.
 */
package ca.renbevik.xlseat.Connection.Protocol;

import ca.renbevik.xlseat.UiUtil;

public class LINKPacket {

    private final byte[] mPacket;

    public LINKPacket(Command command) {

        byte[] dataToSend;

        if (command.getDataToSend() == null)
            dataToSend = new byte[]{};
        else
            dataToSend = command.getDataToSend();

        int checksum;
        // There are five framing bytes around the payload. A two-byte payload gives a seven-byte
        // packet, with the end byte at index 4 and the checksum characters at indexes 5 and 6.
        mPacket = new byte[5 + dataToSend.length];

        mPacket[0] = E_LINK_COMMAND.Comm_Start_Send.asByte();
        // The checksum is the sum of the command and payload bytes, mod 256. For example, 'X'
        // (88) with an empty payload gives 88, sent as "58".
        checksum = command.getLinkCommand().asByte();
        mPacket[1] = command.getLinkCommand().asByte();
        for (int i = 2; i < 2 + dataToSend.length; i++) {
            mPacket[i] = dataToSend[i - 2];
            checksum += mPacket[i];
        }

        mPacket[2 + dataToSend.length] = E_LINK_COMMAND.Comm_End.asByte();

        // Bytes are signed, so the sum can be negative; masking with 0xFF still keeps the low
        // eight bits. A one-digit result such as 0x0A comes out as "A" and is padded below to
        // "0A".
        byte[] resultChecksum =
                Integer.toHexString(checksum & 0xFF).toUpperCase().getBytes();

        if (resultChecksum.length == 2) {
            mPacket[3 + dataToSend.length] = resultChecksum[0];
            mPacket[3 + dataToSend.length + 1] = resultChecksum[1];
        } else {
            mPacket[3 + dataToSend.length] = '0';
            mPacket[3 + dataToSend.length + 1] = resultChecksum[0];
        }
    }

    public LINKPacket(byte[] packet) {
        mPacket = packet;
    }

    public byte[] toBytes() {
        return mPacket;
    }

    public int bufferCount() {
        return mPacket.length;
    }

    /**
     * The frame needs at least five bytes, either start byte at the front, and the end byte third
     * from the end. The sum runs from the command byte up to just before the end byte, and its low
     * eight bits must equal the last two characters read as hex. Lowercase hex digits also parse,
     * while a non-hex character makes the frame invalid.
     */
    private boolean isValid() {

        if (mPacket != null && mPacket.length >= 5) {
            if ((mPacket[0] == E_LINK_COMMAND.Comm_Start_Send.asByte() ||
                    mPacket[0] == E_LINK_COMMAND.Comm_Start_Receive.asByte()) &&
                    mPacket[mPacket.length - 3] == E_LINK_COMMAND.Comm_End.asByte()) {

                int value = 0;
                for (int i = 1; i < mPacket.length - 3; i++) {
                    value += mPacket[i];
                }

                // The checksum is sent as two hex characters at the end of the packet
                char[] checksumChars = new char[2];
                checksumChars[0] = (char) mPacket[mPacket.length - 2];
                checksumChars[1] = (char) mPacket[mPacket.length - 1];

                int checksumCalculated = value & 0xFF;
                String toParse = String.valueOf(checksumChars);
                int checksumInPacket;
                try {
                    checksumInPacket = Integer.parseInt(toParse, 16);
                } catch (NumberFormatException ex) {
                    return false;
                }
                return checksumCalculated == checksumInPacket;

            }
        }

        return false;
    }

    public byte[] getPayload() {
        byte[] data = null;
        if (isValid()) {
            // Copies length minus four bytes starting at index 1, so the command code is the first
            // byte and the end byte and checksum are left out. A 14-byte reply yields 10 bytes.
            if(mPacket.length  > 4) {
                data = new byte[mPacket.length - 4];
                System.arraycopy(mPacket, 1, data, 0, mPacket.length - 4);
            }
        }
        return data;
    }

    /**
     * Only the first byte is checked, which matches the single unframed byte that writeAckNack
     * sends.
     */
    public boolean isACK() {
        return mPacket.length > 0 && mPacket[0] == E_LINK_COMMAND.Comm_ACK.asByte();
    }
    public boolean isNACK() {
        return mPacket.length > 0 && mPacket[0] == E_LINK_COMMAND.Comm_NACK.asByte();
    }

    public byte[] getData() {
        byte[] data = null;
        if (isValid()) {
            if(mPacket.length  > 4) {
                data = new byte[mPacket.length - 4];
                System.arraycopy(mPacket, 1, data, 0, mPacket.length - 4);
            }
        }
        else {
            // On an invalid frame, the message names the constant for the byte at index 1; an
            // unknown byte shows as null.
            if(mPacket != null && mPacket.length > 1)
                UiUtil.showMessage("PACKET INVALID FOR" + E_LINK_COMMAND.valueOf(mPacket[1]));
            else
                UiUtil.showMessage("PACKET INVALID");

        }
        return data;
    }
}
