/*
 * Tests, on plain byte arrays, the parsers behind the log and diagnostic screens. LogsManager
 * parses a whole log block, LinkLog gives CSV rows, DiagnosticData reads fixed offsets, and
 * BinaryHelper reads decimal text, hex text and little-endian bytes.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.renbevik.xlseat.Helper.BinaryHelper;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The rules under the logs and the diagnostic: parsing, CSV rows, readings and numbers in text. */
public class RulesTest
{
    private static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String record(int type, String data, int day)
    {
        // A log record is two hex digits of type, 15 characters of data and four hex digits of
        // day, 21 characters in all.
        return String.format("%02X%s%04X", type, data, day);
    }

    @Test
    public void aFullLogBlockIsParsedAndAShortOneNamesItsStep() throws Exception
    {
        // The 10-character header reads day 0x0123 = 291, then travel 0x2A = 42, tilt 0x11 = 17
        // and pivot 0x3F = 63 percent.
        StringBuilder block = new StringBuilder("0123" + "2A" + "11" + "3F");
        // The two records fall on days 0x0100 = 256 and 0x0101 = 257.
        block.append(record(1, "07" + "0".repeat(13), 0x0100));
        block.append(record(4, "0".repeat(15), 0x0101));
        // Type 0 records fill the block up to TOTAL_LOGS; the CSV ends with the encoder error, so
        // these records give no rows.
        for (int i = 2; i < LogsManager.TOTAL_LOGS; i++)
            block.append(record(0, "0".repeat(15), 0));
        LogsManager logs = new LogsManager(ascii(block.toString()));

        assertEquals(291, logs.getActualDay());
        assertEquals(LinkLog.E_LOG_TYPE.ENCODER_ERROR, logs.getLogs()[1].getLogType());
        assertEquals(257, logs.getLogs()[1].getDay());
        // The cycles and the version come from the caller, not from the block.
        String csv = logs.toCSVString("12", "1.5.0");
        assertTrue(csv, csv.startsWith("XLSeat Version :1.5.0" + System.lineSeparator() + "Cycles :12" + System.lineSeparator() + "Actual Day :291"));
        assertTrue(csv, csv.endsWith("Pivot% :63" + System.lineSeparator() + "LOG_TYPE;DATA;DAY" + System.lineSeparator()
                + "RESET;7;256" + System.lineSeparator() + "ENCODER ERROR;;257"));

        // Cut to 500 characters, the block is too short to split into records.
        Exception shortBlock = assertThrows(Exception.class, () -> new LogsManager(ascii(block.substring(0, 500))));
        assertTrue(shortBlock.getMessage(), shortBlock.getMessage().contains("Error KIND: SPLITTING ARRAY"));
        // Character 31 is the first of record 1, after the 10-character header and record 0's 21
        // characters; G makes its type code non-hex, and the message numbers records from 0.
        Exception badCode = assertThrows(Exception.class, () -> new LogsManager(ascii(block.toString().replaceFirst("^(.{31})04", "$1G4"))));
        assertTrue(badCode.getMessage(), badCode.getMessage().contains("LOG #1 - Error KIND: ERROR WITH LOG CODE"));
    }

    @Test
    public void csvRowsGiveTheResetNumberOnly()
    {
        // Only a type 1 reset shows its data, the first two characters 12; a manual reset and a
        // power loss show none.
        assertEquals("RESET;12;9", new LinkLog((short) 1, ascii("12" + "0".repeat(13)), 9).toCSVString());
        assertEquals("MANUAL RESET;;9", new LinkLog((short) 3, ascii("12" + "0".repeat(13)), 9).toCSVString());
        assertEquals("POWER LOSS;;0", new LinkLog((short) 2, ascii("0".repeat(15)), 0).toCSVString());
    }

    @Test
    public void diagnosticFieldsAreReadAtTheirOffsetsWithSignedTenths()
    {
        // The fields are 2 hex characters of button, three 8-character values and five 4-character
        // values, 46 characters in all: 0x5DC = 1500, 0xBB8 = 3000 and 0xC8 = 200, and 0xFFFF
        // reads as signed -1.
        DiagnosticData data = new DiagnosticData(ascii("01" + "000005DC" + "00000BB8" + "000000C8" + "FFFF" + "000C" + "00F1" + "0032" + "FFFD"));
        assertEquals(1, data.ButtonPressed);
        assertEquals(1500, data.Position);
        assertEquals(3000, data.TopStopper);
        assertEquals(200, data.BottomStopper);
        assertEquals(-1, data.PWM);
        // The last four values are signed tenths: 0x0C = 12 gives 1.2, 0xF1 = 241 gives 24.1, 0x32
        // = 50 gives 5.0 and 0xFFFD = -3 gives -0.3.
        assertEquals(1.2f, data.MotorCurrent, 0.001f);
        assertEquals(24.1f, data.InputVoltage, 0.001f);
        assertEquals(5.0f, data.ButtonInput1Voltage, 0.001f);
        assertEquals(-0.3f, data.ButtonInput2Voltage, 0.001f);
        // Input cut off after the position throws.
        assertThrows(Exception.class, () -> new DiagnosticData(ascii("01000005DC")));
    }

    @Test
    public void numbersAreReadFromHexAndDecimalTextAndLittleEndianBytes()
    {
        // Decimal text, with surrounding spaces accepted.
        assertEquals(42, BinaryHelper.getIntFromByteString(ascii(" 0042 ")));
        // Offset 1 and length 2 read only "07".
        assertEquals(7, BinaryHelper.getShortFromByteString(ascii("X07Y"), 1, 2));
        assertEquals(0x7F, BinaryHelper.getShortFromByteHexString(ascii("007F"), 2, 2));
        // Hex of full width reads as a signed value, so all F's give -1 for both short and int.
        assertEquals(-1, BinaryHelper.getShortFromByteHexString(ascii("FFFF"), 0, 4));
        assertEquals(-1, BinaryHelper.getIntFromByteHexString(ascii("FFFFFFFF"), 0, 8));
        assertEquals(130, BinaryHelper.getIntFromByteHexString(ascii("82")));
        // Bytes are read little-endian: from offset 1, 0x34 then 0x12 gives 0x1234; bytes count as
        // unsigned, so two 0xFF bytes give 0xFFFF, not -1.
        assertEquals(0x1234, BinaryHelper.getIntFromByte(new byte[]{0, 0x34, 0x12}, 1, 2));
        assertEquals(0xFFFF, BinaryHelper.getIntFromByte(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, 2));
        // The decimal readers reject hex digits.
        assertThrows(NumberFormatException.class, () -> BinaryHelper.getShortFromByteString(ascii("1A"), 0, 2));
    }
}
