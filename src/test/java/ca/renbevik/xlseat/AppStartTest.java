/*
 * Tests, under Robolectric, what MainActivity sets up at start: the main screen's views and texts,
 * and the .cyacd files in the bootloader folder. The files are expected at start when permissions
 * are already granted, or later from onRequestPermissionsResult once they are granted. Each test
 * keeps its controller in a field so that tearDown can stop it.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import ca.renbevik.xlseat.Connection.Bootloader.Bootloader;
import ca.renbevik.xlseat.stubs.StandInSeat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The start, the main screen, and the firmware files set up once permissions are granted. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    /**
     * Null if a test fails before starting; AppHost.stop accepts null and still unpairs the seats
     * and clears the service singleton.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() throws Exception
    {
        AppHost.stop(mController);
    }

    @Test
    public void startShowsTheMainScreenAndSetsUpTheFirmwareFiles() throws Exception
    {
        // These files are created empty before start: the older update file is expected to be gone
        // afterwards, and the test file is expected to stay.
        File unnamed = AppHost.bootloaderFile("U_2_XLSEAT_V_1.0.0.cyacd");
        File test = AppHost.bootloaderFile("T_2_XLSEAT_V_1.6.0.cyacd");
        unnamed.createNewFile();
        test.createNewFile();

        mController = AppHost.start(new StandInSeat(1, 5, 0, 130));
        MainActivity activity = mController.get();

        assertNotNull(activity.findViewById(R.id.activity_main_ivAdaptFolio));
        // Checked right after start, with no pumping, so no versions have come from the seat yet
        // and both show N/A.
        assertTrue(AppHost.text(activity, R.id.tvRightInfo).startsWith("App version: 1.0\nXLSeat software: N/A\nXLSeat hardware: N/A"));
        assertEquals("Upgrade", AppHost.text(activity, R.id.info_link_bar_btUpgrade));
        assertEquals("Technical support", AppHost.text(activity.findViewById(R.id.supportView), R.id.tvMainText));
        // The update file is expected to be copied in with content, not left empty.
        assertTrue(new File(Bootloader.getBootloaderFullPath(), "U_2_XLSEAT_V_1.5.0.cyacd").length() > 0);
        assertFalse(unnamed.exists());
        assertTrue(test.exists());
    }

    @Test
    public void filesAreSetUpWhenThePermissionIsGrantedLater() throws Exception
    {
        // Permissions are not granted here, so the copy has to wait; setup runs create through
        // visible in one call.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        File copied = new File(Bootloader.getBootloaderFullPath(), "U_2_XLSEAT_V_1.5.0.cyacd");
        assertFalse(copied.exists());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);

        AppHost.grantPermissions();
        // One granted permission with request code 0 is enough for the activity to copy the files.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(copied.exists());
    }
}
