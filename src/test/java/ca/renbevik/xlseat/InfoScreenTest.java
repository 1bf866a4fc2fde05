/*
 * Exercises the info screen's buttons with a StandInSeat that reports software 1.5.0 and raw
 * hardware 130. The tests cover receiving the seat's log, saving it as CSV and offering it by
 * mail, showing live diagnostic values, and opening AdaptFolio or its store listing. start() must
 * run first in the seat tests, because it waits until the connection enables the log button;
 * receiveLog then clicks and pumps until a given toast appears. The log file's name depends on the
 * current date, so logFile builds it the same way at the time of the check.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import ca.renbevik.xlseat.stubs.StandInSeat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The logs, the diagnostic view, and the AdaptFolio icon. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest
{
    private ActivityController<MainActivity> mController;
    /**
     * Kept so that a test can change the seat's answers after start.
     */
    private StandInSeat mSeat;

    @After
    public void tearDown() throws Exception
    {
        AppHost.stop(mController);
    }

    private void start() throws Exception
    {
        mSeat = new StandInSeat(1, 5, 0, 130);
        mController = AppHost.start(mSeat);
        // Waits until the versions are in and the log button is enabled, so that clicks act on a
        // live connection.
        assertTrue(AppHost.pumpUntil(() -> mController.get().findViewById(R.id.info_link_bar_btLog).isEnabled()
                && AppHost.text(mController.get(), R.id.tvRightInfo).endsWith("1.5.0\nXLSeat hardware: 2"), 5000));
    }

    private File logFile(String suffix)
    {
        String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        return new File(mController.get().getExternalFilesDir(null), "XLSeatLogs/LOG_" + date + "_ASENTO_DAY_291" + suffix + ".csv");
    }

    private boolean receiveLog(String toast) throws Exception
    {
        // Reset first, so that a toast from an earlier receive cannot end the wait.
        ShadowToast.reset();
        mController.get().findViewById(R.id.info_link_bar_btLog).performClick();
        // Waits up to 10 seconds, the longest wait in these tests.
        return AppHost.pumpUntil(() -> ShadowToast.showedToast(toast), 10000);
    }

    @Test
    public void theLogIsSavedAsCsvAndMailed() throws Exception
    {
        start();
        assertTrue(receiveLog("All logs received"));

        List<String> lines = Files.readAllLines(logFile("").toPath());
        // Seven header lines come first: version, cycles (left empty here), day, three percentages
        // and the column line; the log rows follow in order.
        assertEquals(List.of("XLSeat Version :1.5.0", "Cycles :", "Actual Day :291", "Travel% :42", "Tilt% :17", "Pivot% :63",
                "LOG_TYPE;DATA;DAY", "RESET;0;279", "POWER LOSS;;280"), lines.subList(0, 9));
        // 7 header lines plus 12 log rows.
        assertEquals(7 + 12, lines.size());
        assertTrue(lines.contains("RESET;5;284"));
        assertTrue(lines.contains("ENTERED NORMAL MODE;;283"));

        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send Mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://xlseat.fileprovider/", uri.toString().substring(0, 30));
        assertTrue(uri.getPath().endsWith(logFile("").getName()));
        // No dialog is expected to be left open after sending.
        assertNull(mController.get().getFragmentManager().findFragmentByTag("dialog"));

        // A second receive on the same day must not overwrite the first: it saves a _Copy(1) file.
        assertTrue(receiveLog("All logs received"));
        assertTrue(logFile("_Copy(1)").exists());
    }

    @Test
    public void aSeatThatStopsAnsweringGivesAnErrorAndNoFile() throws Exception
    {
        start();
        mSeat.stopAnsweringLogAfter(30);
        assertTrue(receiveLog("No response from the seat ERROR"));
        assertFalse(logFile("").getParentFile().exists());
    }

    @Test
    public void theDiagnosticViewShowsTheSeatsValues() throws Exception
    {
        start();
        View diagnostic = mController.get().findViewById(R.id.infoDiagnostic);
        View info = mController.get().findViewById(R.id.infoLayout);
        // The click hides the info layout at once, and the values arrive later.
        mController.get().findViewById(R.id.info_link_bar_btDiagnostic).performClick();
        assertEquals(View.GONE, info.getVisibility());

        // Each reading is on its own line with the labels padded; the wait ends only when all nine
        // lines match.
        assertTrue(AppHost.pumpUntil(() -> AppHost.text(diagnostic, R.id.tvRawData).equals("Button pressed : 1\nPosition       : 1500\n"
                + "Top stopper    : 3000\nBottom stopper : 200\nPWM            : 75\nMotor current  : 1.2\nInput voltage  : 24.1\n"
                + "Button input 1 voltage : 5.0\nButton input 2 voltage : -0.3\n"), 3000));

        diagnostic.findViewById(R.id.btnQuit).performClick();
        assertEquals(View.GONE, diagnostic.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());

        // Turned while shown: the new screen shows the info, and the old view asks for nothing.
        mController.get().findViewById(R.id.info_link_bar_btDiagnostic).performClick();
        // The activity is recreated while the diagnostic is shown: the new activity must show the
        // info, not the diagnostic.
        mController.recreate();
        assertTrue(AppHost.pumpUntil(() -> AppHost.text(mController.get(), R.id.tvRightInfo).endsWith("hardware: 2"), 5000));
        // Pumps a further 1.5 s and ignores the result, so a late diagnostic reply would have time
        // to fill tvRawData; it must stay empty.
        AppHost.pumpUntil(() -> false, 1500);
        assertEquals("", AppHost.text(mController.get(), R.id.tvRawData));
    }

    @Test
    public void theAdaptFolioIconStartsTheAppOrItsStoreListing() throws Exception
    {
        // No seat is paired here; the icon works without a connection.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        View icon = mController.get().findViewById(R.id.activity_main_ivAdaptFolio);

        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent store = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ca.renbevik.adaptfolio", store.getDataString());
        shadowOf(mController.get()).clearNextStartedActivities();
        // MOVE and UP start nothing, so one touch opens only one activity.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(shadowOf(mController.get()).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(mController.get().getPackageManager());
        ComponentName adaptFolio = new ComponentName("ca.renbevik.adaptfolio", "ca.renbevik.adaptfolio.Main");
        // Registering a launcher activity for the package makes the app appear installed, and then
        // touch down starts it directly.
        packages.addActivityIfNotPresent(adaptFolio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(adaptFolio, launcher);

        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(adaptFolio, shadowOf(mController.get()).getNextStartedActivity().getComponent());
    }
}
