/*
 * Drives MainActivity under Robolectric against a StandInSeat to check three things: the
 * out-of-date warning, the upgrade chosen by password, and the firmware upload with its progress
 * and failure paths. Each test writes the firmware files it needs with Firmware.write and starts
 * the app with start. It then clicks through the dialogs found by dialog and waits with
 * AppHost.pumpUntil. An upload counts as done when uploaded finds that the rows kept by the seat's
 * bootloader match the rows of the file. mController and mSeat hold the current run, and tearDown
 * stops it after every test.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.xlseat.Dialog.BigWarningDialog;
import ca.renbevik.xlseat.Dialog.PasswordRequiredDialog;
import ca.renbevik.xlseat.Dialog.UploadBootloaderDialog;
import ca.renbevik.xlseat.stubs.StandInSeat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** The out-of-date warning, the upgrade by password, and the firmware upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
    /**
     * Replaced by start and by tests that rebuild the activity; tearDown stops whichever
     * controller is held last.
     */
    private ActivityController<MainActivity> mController;
    private StandInSeat mSeat;

    @After
    public void tearDown() throws Exception
    {
        AppHost.stop(mController);
    }

    private void start(int major, int minor, int revision) throws Exception
    {
        // The seat reports 130 as its raw hardware value. start returns only after the info line
        // ends with "hardware: 2", so the seat's replies have reached the screen before a test
        // goes on.
        mSeat = new StandInSeat(major, minor, revision, 130);
        mController = AppHost.start(mSeat);
        assertTrue(AppHost.pumpUntil(() -> AppHost.text(mController.get(), R.id.tvRightInfo).endsWith("hardware: 2"), 5000));
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(Class<T> type)
    {
        // Returns the first fragment of the type whose dialog exists and is showing, or null. A
        // dismissed or not yet shown dialog fragment still held by the manager therefore counts as
        // absent.
        for (Fragment fragment : mController.get().getFragmentManager().getFragments())
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing())
                return (T) fragment;
        return null;
    }

    private String dialogText(DialogFragment dialog, int id)
    {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private boolean uploaded(File firmware)
    {
        // Firmware.rows is applied to both the file and the seat's map of programmed rows, so the
        // upload counts only when the two row sets are equal.
        return Firmware.rows(firmware).equals(Firmware.rows(mSeat.getProgrammedRows()));
    }

    private boolean status(String text)
    {
        // Compares the status button's whole text, so a status such as "CONNECTING (1)" matches
        // only that exact string.
        return AppHost.text(mController.get(), R.id.activity_main_btStatusButton).equals(text);
    }

    /** Upgrade, the password, OK; returns the warning dialog that follows, if any. */
    private BigWarningDialog upgrade(String password) throws Exception
    {
        mController.get().findViewById(R.id.info_link_bar_btUpgrade).performClick();
        assertTrue(AppHost.pumpUntil(() -> dialog(PasswordRequiredDialog.class) != null, 2000));
        PasswordRequiredDialog prompt = dialog(PasswordRequiredDialog.class);
        ((EditText) prompt.getDialog().findViewById(R.id.etPassword)).setText(password);
        prompt.getDialog().findViewById(R.id.password_required_dialog_btnOK).performClick();
        // A condition that is never true turns pumpUntil into a fixed 100 ms pump, giving the app
        // time to open the warning or show its toast before the check.
        AppHost.pumpUntil(() -> false, 100);
        return dialog(BigWarningDialog.class);
    }

    @Test
    public void anOutOfDateSeatIsOfferedTheNewestUpdate() throws Exception
    {
        // The U_ file for 1.4.11 is newer than the seat's 1.4.10 but is not what gets uploaded:
        // the accept below must program the 1.5.0 file, the newest update.
        Firmware.write(AppHost.bootloaderFile("U_2_XLSEAT_V_1.4.11.cyacd"), 9, 2, -1);
        start(1, 4, 10);

        assertTrue(AppHost.pumpUntil(() -> dialog(BigWarningDialog.class) != null, 2000));
        BigWarningDialog warning = dialog(BigWarningDialog.class);
        assertEquals("( ! ) ASENTO VERSION DEPRECATED ( ! )", dialogText(warning, R.id.tvTitle));
        Spanned title = (Spanned) ((TextView) warning.getDialog().findViewById(R.id.tvTitle)).getText();
        // The title carries exactly one StyleSpan, so it is styled text and not plain.
        assertEquals(1, title.getSpans(0, title.length(), StyleSpan.class).length);
        warning.getDialog().findViewById(R.id.btnAccept).performClick();

        File newest = AppHost.bootloaderFile("U_2_XLSEAT_V_1.5.0.cyacd");
        assertTrue(AppHost.pumpUntil(() -> status("CONNECTED") && uploaded(newest), 20000));
        // Once the upload has finished and the seat is connected again, no warning may be showing
        // after 1.5 s more of pumping.
        AppHost.pumpUntil(() -> false, 1500);
        assertNull(dialog(BigWarningDialog.class));
    }

    @Test
    public void aWarningShownAsTheAppLeavesComesBackWithIt() throws Exception
    {
        mSeat = new StandInSeat(1, 4, 10, 130);
        // The user leaves the app as the seat's first versions arrive.
        mController = AppHost.start(mSeat).pause();
        // dialog() needs a showing dialog, so while paused the check goes by the fragment kept
        // under the "dialog" tag.
        assertTrue(AppHost.pumpUntil(() -> mController.get().getFragmentManager().findFragmentByTag("dialog") instanceof BigWarningDialog, 5000));
        Bundle state = new Bundle();
        mController.stop().saveInstanceState(state).destroy();

        // The rebuilt activity is set up from the saved bundle, and the warning must show again
        // from that restored state.
        mController = Robolectric.buildActivity(MainActivity.class).setup(state);
        assertEquals("( ! ) ASENTO VERSION DEPRECATED ( ! )", dialogText(dialog(BigWarningDialog.class), R.id.tvTitle));
    }

    @Test
    public void aDeprecatedVersionIsWarnedAndTheNewestIsNot() throws Exception
    {
        // A D_ file named for 1.4.10 leads to a warning for a seat at that version; the same app
        // with a seat at 1.5.0 must not warn.
        Firmware.write(AppHost.bootloaderFile("D_2_XLSEAT_V_1.4.10.cyacd"), 1, 1, -1);
        start(1, 4, 10);
        assertTrue(AppHost.pumpUntil(() -> dialog(BigWarningDialog.class) != null, 2000));
        // start replaces mController, so the first run is stopped here rather than left for
        // tearDown.
        AppHost.stop(mController);

        start(1, 5, 0);
        AppHost.pumpUntil(() -> false, 1500);
        assertNull(dialog(BigWarningDialog.class));
    }

    @Test
    public void theUpgradePasswordPicksItsFileAndUploadsIt() throws Exception
    {
        File test = Firmware.write(AppHost.bootloaderFile("T_2_XLSEAT_V_1.6.0.cyacd"), 5, 3, -1);
        start(1, 5, 0);

        // An empty password, another version's password and an unknown one all give the toast and
        // open no warning.
        for (String password : new String[]{"", "T2150", "PASSWORD_PLACEHOLDER"})
        {
            assertNull(upgrade(password));
            assertEquals("No available file for this password", ShadowToast.getTextOfLatestToast());
        }

        // In these tests "T2160" and "T2170" select the T_2 files for 1.6.0 and 1.7.0.
        BigWarningDialog warning = upgrade("T2160");
        assertEquals("( ! ) ADVANCED USER ONLY ( ! )", dialogText(warning, R.id.tvTitle));
        assertTrue(dialogText(warning, R.id.tvMainText).startsWith("You are about to update the ASENTO from 1.5.0 to 1.6.0."));
        // Nothing is programmed until the warning is accepted.
        assertTrue(mSeat.getProgrammedRows().isEmpty());
        warning.getDialog().findViewById(R.id.btnAccept).performClick();

        assertTrue(AppHost.pumpUntil(() -> status("CONNECTED") && uploaded(test), 20000));
    }

    @Test
    public void aPasswordPromptThatComesBackAfterATurnClosesOnOk() throws Exception
    {
        start(1, 5, 0);
        // A double tap opens two prompts; the pause closes only the last one kept.
        mController.get().findViewById(R.id.info_link_bar_btUpgrade).performClick();
        mController.get().findViewById(R.id.info_link_bar_btUpgrade).performClick();
        mController.recreate();

        dialog(PasswordRequiredDialog.class).getDialog().findViewById(R.id.password_required_dialog_btnOK).performClick();
        AppHost.pumpUntil(() -> false, 100);
        // No prompt may still be showing after OK is pressed on the one restored by recreate.
        assertNull(dialog(PasswordRequiredDialog.class));
    }

    @Test
    public void anUploadStoppedBeforeItsTransferCanBeAskedAgain() throws Exception
    {
        File firmware = Firmware.write(AppHost.bootloaderFile("T_2_XLSEAT_V_1.7.0.cyacd"), 3, 4, -1);
        start(1, 5, 0);
        BigWarningDialog warning = upgrade("T2170");
        // The link drops, and the user accepts and leaves the app while it reconnects.
        mSeat.dropLink();
        // The status shows the app's first reconnect attempt before the warning is accepted.
        assertTrue(AppHost.pumpUntil(() -> status("CONNECTING (1)"), 5000));
        warning.getDialog().findViewById(R.id.btnAccept).performClick();
        mController.pause().stop();

        mController.restart().resume();
        assertTrue(AppHost.pumpUntil(() -> status("CONNECTED") && AppHost.text(mController.get(), R.id.tvRightInfo).endsWith("hardware: 2"), 5000));
        // The upload accepted while the link was down does not start on its own after the return;
        // it has to be asked for again.
        assertNull(dialog(UploadBootloaderDialog.class));
        upgrade("T2170").getDialog().findViewById(R.id.btnAccept).performClick();
        assertTrue(AppHost.pumpUntil(() -> status("CONNECTED") && uploaded(firmware), 20000));
    }

    @Test
    public void theUploadShowsItsProgressThenConnectsAgain() throws Exception
    {
        File firmware = Firmware.write(AppHost.bootloaderFile("T_2_XLSEAT_V_1.7.0.cyacd"), 3, 8, -1);
        start(1, 5, 0);
        Set<String> titles = new LinkedHashSet<>();
        Set<Integer> progress = new LinkedHashSet<>();

        upgrade("T2170").getDialog().findViewById(R.id.btnAccept).performClick();
        assertTrue(AppHost.pumpUntil(() -> status("UPLOADING") && dialog(UploadBootloaderDialog.class) != null, 2000));
        // Each pump samples the showing upload dialog's title and bar until the dialog closes,
        // which ends the wait with true; each distinct value is kept once, in order.
        assertTrue(AppHost.pumpUntil(() -> {
            UploadBootloaderDialog upload = dialog(UploadBootloaderDialog.class);
            if (upload == null)
                return true;
            titles.add(dialogText(upload, R.id.uploadbootloader_tvTitle));
            progress.add(((ProgressBar) upload.getDialog().findViewById(R.id.uploadbootloader_prgBar)).getProgress());
            return false;
        }, 20000));

        // Eight rows in a file of nine lines: each row adds 11.11 %.
        titles.removeIf(title -> !title.matches("[1-8]\\d\\.\\d\\d %"));
        // A bar still at 0 shows no progress, so it does not count.
        progress.removeIf(value -> value == 0);
        assertFalse(titles.isEmpty());
        assertFalse(progress.isEmpty());
        assertTrue(status("CONNECTED"));
        assertTrue(uploaded(firmware));
    }

    @Test
    public void aBadRowEndsTheUploadWithItsError() throws Exception
    {
        // Here Firmware.write gets 2 rather than -1 as its last argument, and the upload must fail
        // with the "Invalid row" toast.
        File firmware = Firmware.write(AppHost.bootloaderFile("T_2_XLSEAT_V_1.7.0.cyacd"), 3, 4, 2);
        start(1, 5, 0);

        upgrade("T2170").getDialog().findViewById(R.id.btnAccept).performClick();
        assertTrue(AppHost.pumpUntil(() -> ShadowToast.showedToast("Invalid row in the firmware file"), 10000));
        assertTrue(AppHost.pumpUntil(() -> dialog(UploadBootloaderDialog.class) == null && status("CONNECTED"), 5000));
        // No row reached the seat's bootloader.
        assertTrue(mSeat.getProgrammedRows().isEmpty());
        int requests = mSeat.getLinkRequestCount();
        // More than two further link requests within 8 s show the app has gone back to its
        // requests to the seat instead of staying in the upload.
        assertTrue(AppHost.pumpUntil(() -> mSeat.getLinkRequestCount() > requests + 2, 8000));
        assertFalse(status("UPLOADING"));
    }
}
