/*
 * Drives MainActivity against a StandInSeat paired by AppHost and checks what the connection
 * shows: the status button's texts, the versions in the info text, the title bar and its gradient,
 * and which buttons are enabled. Each test pumps both clocks with AppHost.pumpUntil, for up to a
 * few seconds, until the screen reaches the expected state. tearDown clears the service singleton
 * so that each test connects afresh.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelUuid;
import android.widget.TextView;

import ca.renbevik.xlseat.Connection.Protocol.BluetoothRule;
import ca.renbevik.xlseat.stubs.StandInSeat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The connection to the seat, its versions, and the hardware checks. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() throws Exception
    {
        AppHost.stop(mController);
    }

    /**
     * These helpers read views of the controller's current activity, so they still work after a
     * reconnect.
     */
    private String status()
    {
        return AppHost.text(mController.get(), R.id.activity_main_btStatusButton);
    }

    private String info()
    {
        return AppHost.text(mController.get(), R.id.tvRightInfo);
    }

    private int barDrawable()
    {
        // Gives the drawable resource the title bar's background was made from, which the tests
        // compare with the purple and red gradients.
        return shadowOf(mController.get().findViewById(R.id.activity_main_flBar).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectsShowsTheVersionsAndReconnectsAfterTheLinkIsLost() throws Exception
    {
        StandInSeat seat = new StandInSeat(1, 4, 10, 130);
        mController = AppHost.created(seat);
        List<String> statuses = new ArrayList<>();
        // The watcher is added between create and start so that the very first status text is
        // recorded.
        AppHost.watch(mController.get().findViewById(R.id.activity_main_btStatusButton), statuses::add);
        mController.start().postCreate(null).resume().visible();

        // Raw hardware 130 shows as 2, that is 130 - 128.
        assertTrue(AppHost.pumpUntil(() -> info().endsWith("XLSeat hardware: 2"), 5000));
        assertTrue(info().contains("XLSeat software: 1.4.10"));
        // Exactly these two texts, in this order, are expected before the link is dropped.
        assertEquals(List.of("CONNECTING (1)", "CONNECTED"), statuses);
        assertEquals("", AppHost.text(mController.get(), R.id.activity_main_titleBarText));
        assertEquals(R.drawable.ab_gradient_purple, barDrawable());
        assertTrue(mController.get().findViewById(R.id.info_link_bar_btLog).isEnabled());

        // After the link drops, a DISCONNECTED status is expected and then a reconnect to the same
        // versions, with no action from the test.
        seat.dropLink();
        assertTrue(AppHost.pumpUntil(() -> statuses.contains("DISCONNECTED"), 5000));
        assertTrue(AppHost.pumpUntil(() -> status().equals("CONNECTED") && info().endsWith("XLSeat hardware: 2"), 5000));
    }

    @Test
    public void hardwareBelow128IsInvalid() throws Exception
    {
        mController = AppHost.start(new StandInSeat(1, 4, 10, 100));

        // The real revision, 100 - 128, is negative: the info text shows it as N/A.
        assertTrue(AppHost.pumpUntil(() -> info().endsWith("XLSeat software: 1.4.10\nXLSeat hardware: N/A")
                && AppHost.text(mController.get(), R.id.activity_main_titleBarText).equals("Invalid hardware"), 5000));
        // With invalid hardware the bar turns red and both the log and upgrade buttons are
        // disabled.
        assertEquals(R.drawable.ab_gradient_red, barDrawable());
        assertFalse(mController.get().findViewById(R.id.info_link_bar_btLog).isEnabled());
        assertFalse(mController.get().findViewById(R.id.info_link_bar_btUpgrade).isEnabled());
    }

    @Test
    public void aPairedDeviceThatIsNotSerialIsNotUsed() throws Exception
    {
        AppHost.grantPermissions();
        StandInSeat seat = new StandInSeat(1, 4, 10, 130);
        // This device lists another UUID before AppHost.SERIAL and has another name; the app is
        // expected to show a toast, leave the status empty and never ask the seat for a link.
        seat.pair(AppHost.SEAT_ADDRESS, "Headset", new ParcelUuid(UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb")), AppHost.SERIAL);
        mController = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(AppHost.pumpUntil(() -> "Unable to find the XLSeat Bluetooth device".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        assertEquals("", status());
        assertEquals(0, seat.getLinkRequestCount());
    }
}
