package ca.renbevik.xlseat;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Writes and reads .cyacd firmware files for the tests. */
final class Firmware
{
    private Firmware() {}

    /** Writes rows of 100 bytes made from the seed; a bad row gets a wrong checksum. */
    static File write(File file, int seed, int rows, int badRow) throws IOException
    {
        // The header line is written as is; rows(File) skips it.
        StringBuilder text = new StringBuilder("1E1220690000\r\n");
        for (int row = 0; row < rows; row++)
        {
            // Row layout: bytes 0 and 3 stay zero, bytes 1-2 hold the row number high byte first,
            // byte 4 the length 100, bytes 5 to 104 the data and byte 105 the checksum.
            byte[] line = new byte[106];
            line[1] = (byte) (row >> 8);
            line[2] = (byte) row;
            line[4] = 100;
            // For rows under 256, byte 105 brings the sum of the length, the row byte and the data
            // to zero mod 256; adding 1 on badRow breaks that, and a badRow outside 0..rows-1
            // leaves no row bad.
            int sum = 100 + row;
            for (int i = 5; i < 105; i++)
            {
                // The data differ by seed, row and position: seed 0, row 1 and i 5 give 8.
                line[i] = (byte) (seed + row * 3 + i);
                sum += line[i];
            }
            line[105] = (byte) (-sum + (row == badRow ? 1 : 0));
            text.append(':');
            for (byte b : line)
                text.append(String.format("%02X", b & 0xFF));
            text.append("\r\n");
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** The rows of a file, keyed as the stand-in seat keys what it programs. */
    static Map<Integer, List<Byte>> rows(File file)
    {
        Map<Integer, List<Byte>> rows = new HashMap<>();
        List<String> lines;
        try
        {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        for (String line : lines.subList(1, lines.size()))
        {
            // A line of 213 characters with its leading ':' gives 106 bytes; parsing starts after
            // the ':'.
            byte[] bytes = new byte[line.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            // The key is bytes 0 to 2 read as one number, so row 3 keys as 3; the value drops the
            // five head bytes and the checksum.
            rows.put((bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF), list(bytes, 5, bytes.length - 1));
        }
        return rows;
    }

    static Map<Integer, List<Byte>> rows(Map<Integer, byte[]> programmed)
    {
        Map<Integer, List<Byte>> rows = new HashMap<>();
        // Boxes the seat's programmed arrays the same way, so both maps compare element by
        // element.
        programmed.forEach((key, data) -> rows.put(key, list(data, 0, data.length)));
        return rows;
    }

    private static List<Byte> list(byte[] bytes, int from, int to)
    {
        Byte[] boxed = new Byte[to - from];
        for (int i = from; i < to; i++)
            boxed[i - from] = bytes[i];
        return List.of(boxed);
    }
}
