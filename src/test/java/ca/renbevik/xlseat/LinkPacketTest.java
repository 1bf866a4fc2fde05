/*
 * Checks LINKPacket's framing in both directions. A request is '&', the command character, the
 * payload, a carriage return and a two-digit uppercase hex checksum. A reply is '%', the payload,
 * a carriage return and the checksum, and getPayload returns null unless all of it checks. The
 * checksum is the low byte of the sum of the bytes between the lead character and the carriage
 * return.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.renbevik.xlseat.Connection.Protocol.Command;
import ca.renbevik.xlseat.Connection.Protocol.E_LINK_COMMAND;
import ca.renbevik.xlseat.Connection.Protocol.LINKPacket;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The link frames that the connection and every request rest on. */
public class LinkPacketTest
{
    private static String frame(E_LINK_COMMAND command, String payload)
    {
        return new String(new LINKPacket(new Command(command, payload.getBytes(StandardCharsets.US_ASCII))).toBytes(), StandardCharsets.US_ASCII);
    }

    private static byte[] payload(String reply)
    {
        return new LINKPacket(reply.getBytes(StandardCharsets.US_ASCII)).getPayload();
    }

    @Test
    public void requestFramesCarryTheCommandAndTheirChecksum()
    {
        // 'X' is 0x58, so with no payload the checksum repeats it.
        assertEquals("&X\r58", frame(E_LINK_COMMAND.Comm_Receive_Software_Version_Number, ""));
        // A null payload is framed like an empty one.
        assertEquals("&8\r38", new String(new LINKPacket(new Command(E_LINK_COMMAND.Comm_Receive_Hardware_Version, null)).toBytes(), StandardCharsets.US_ASCII));
        // '8' + 'd' + 'n' = 266, so the checksum 10 takes a leading zero.
        assertEquals("&8dn\r0A", frame(E_LINK_COMMAND.Comm_Receive_Hardware_Version, "dn"));
        // 'X' + 0x90 = 232 as unsigned bytes.
        assertEquals("&X\u0090\rE8", new String(new LINKPacket(new Command(E_LINK_COMMAND.Comm_Receive_Software_Version_Number, new byte[]{(byte) 0x90})).toBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void repliesAreCheckedBeforeTheirPayloadIsGiven()
    {
        // '0', '1', '0', '4', '0' and 'A' add up to 310, and 310 mod 256 is 54, hex 36; the '%' is
        // not counted.
        assertArrayEquals("01040A".getBytes(StandardCharsets.US_ASCII), payload("%01040A\r36"));
        // A checksum one off gives null.
        assertNull(payload("%01040A\r37"));
        assertArrayEquals(new byte[]{(byte) 0x90}, new LINKPacket("%\u0090\r90".getBytes(StandardCharsets.ISO_8859_1)).getPayload());
        // Anything other than a lone '\r' before the checksum is rejected, as are a checksum that
        // is not hex and a missing one.
        assertNull(payload("%01040A\n 36"));
        assertNull(payload("%\rZZ"));
        assertNull(payload("%\r"));
    }
}
