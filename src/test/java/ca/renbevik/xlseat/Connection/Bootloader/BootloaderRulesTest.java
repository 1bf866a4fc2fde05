/*
 * Checks how BootloaderAppFileItem turns a file name into kind, hardware, version and password,
 * and how it compares versions as numbers. Also checks how Bootloader searches the bootloader
 * folder for the newest update and an installed version by hardware. The first two tests build
 * items from File paths alone, and only the last test writes real, empty files.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ca.renbevik.xlseat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules under the upgrade: passwords, file names and versions, and the file picked. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderRulesTest
{
    private static BootloaderAppFileItem item(String name) throws Exception
    {
        return new BootloaderAppFileItem(new File(name));
    }

    @Test
    public void passwordsFollowTheFileKind() throws Exception
    {
        // A test file's password is its kind letter, its hardware and its version digits with the
        // dots dropped: T, 3 and 1.2.5 give T3125.
        assertEquals("T3125", item("T_3_XLSEAT_V_1.2.5.cyacd").getPassword());
        // The characters of "U_2_XLSEAT_V_" add up to 1066; (1066 + 150) * 150.
        assertEquals("182400", item("U_2_XLSEAT_V_1.5.0.cyacd").getPassword());
        // A deprecated file has no password.
        assertEquals("", item("D_2_XLSEAT_V_1.5.0.cyacd").getPassword());
    }

    @Test
    public void fileNamesGiveTheKindHardwareAndVersion() throws Exception
    {
        // The extension is matched without regard to case, and the version is kept as written,
        // leading zero included.
        BootloaderAppFileItem item = item("U_7_XLSEAT_V_1.04.2.CYACD");
        assertEquals(EFileStatus.UPDATE, item.getFileStatus());
        assertEquals(7, item.getHardwareVersion());
        assertEquals("1.04.2", item.getSoftwareVersion());
        assertEquals("U_7_XLSEAT_V_1.04.2", item.getNameWithoutExtension());
        // Rejected names are hardware 8, kind letter X, a version of two parts and an extension
        // other than .cyacd; each name is the assert's message.
        for (String name : new String[]{"U_8_XLSEAT_V_1.0.0.cyacd", "X_2_XLSEAT_V_1.0.0.cyacd", "U_2_XLSEAT_V_1.0.cyacd", "U_2_XLSEAT_V_1.0.0.txt"})
            assertThrows(name, Exception.class, () -> item(name));

        // The result is -1 when the first version is newer and 1 when the second is; parts compare
        // as numbers, so 10 beats 9 and 4.10 beats 4.9.
        assertEquals(-1, BootloaderAppFileItem.compareSoftwareVersion(item("U_2_XLSEAT_V_1.10.0.cyacd"), item("U_2_XLSEAT_V_1.9.9.cyacd")));
        assertEquals(1, BootloaderAppFileItem.compareSoftwareVersion(item("U_2_XLSEAT_V_1.4.9.cyacd"), item("U_2_XLSEAT_V_1.4.10.cyacd")));
        // 1.4.10 and 1.04.10 compare equal even across kinds and hardware, since 04 reads as 4.
        assertEquals(0, BootloaderAppFileItem.compareSoftwareVersion(item("D_2_XLSEAT_V_1.4.10.cyacd"), item("U_3_XLSEAT_V_1.04.10.cyacd")));
    }

    @Test
    public void theNewestUpdateAndTheInstalledVersionAreFoundByHardware() throws Exception
    {
        // The activity is created before the folder path is asked for.
        Robolectric.buildActivity(MainActivity.class).create();
        File dir = new File(Bootloader.getBootloaderFullPath());
        dir.mkdirs();
        for (String name : new String[]{"U_2_XLSEAT_V_1.4.11.cyacd", "U_2_XLSEAT_V_1.10.0.cyacd", "U_3_XLSEAT_V_1.20.0.cyacd",
                "T_2_XLSEAT_V_1.30.0.cyacd", "D_2_XLSEAT_V_1.4.10.cyacd", "notes.txt"})
            new File(dir, name).createNewFile();

        // notes.txt is left out; all five .cyacd files count, whatever their kind.
        assertEquals(5, Bootloader.getAllBootloaderFIles().size());
        // Among hardware 2's update files, 1.10.0 beats 1.4.11 by number; the test file 1.30.0 and
        // the deprecated file are not picked as updates.
        assertEquals("1.10.0", Bootloader.getLatestUpdateVersionStatus(2).getSoftwareVersion());
        assertEquals("1.20.0", Bootloader.getLatestUpdateVersionStatus(3).getSoftwareVersion());
        // No file carries hardware 4.
        assertNull(Bootloader.getLatestUpdateVersionStatus(4));
        assertEquals(EFileStatus.DEPRECATED, Bootloader.getVersionStatus(2, "1.4.10").getFileStatus());
        // Unlike compareSoftwareVersion, this lookup needs the version text exactly as written:
        // 1.04.10 finds nothing, and hardware 3 has no 1.4.10.
        assertNull(Bootloader.getVersionStatus(2, "1.04.10"));
        assertNull(Bootloader.getVersionStatus(3, "1.4.10"));
    }
}
