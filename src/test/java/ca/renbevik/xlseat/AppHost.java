package ca.renbevik.xlseat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.os.Looper;
import android.os.ParcelUuid;

import ca.renbevik.xlseat.Connection.BluetoothConnectionService;
import ca.renbevik.xlseat.Connection.Bootloader.Bootloader;
import ca.renbevik.xlseat.Connection.Protocol.BluetoothRule;
import ca.renbevik.xlseat.stubs.StandInSeat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part, as a user and Android would do it: grant the permissions, pair a seat, start
 * MainActivity, and run the main looper with both clocks moving together.
 */
public final class AppHost
{
    public static final String SEAT_ADDRESS = "00:11:22:33:44:55";
    public static final ParcelUuid SERIAL = new ParcelUuid(BluetoothRule.UUID_SERIAL_DEVICE);

    private AppHost() {}

    public static void grantPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Grants the permissions, pairs the seat as a serial device and starts the app. */
    public static ActivityController<MainActivity> start(StandInSeat seat)
    {
        return created(seat).start().postCreate(null).resume().visible();
    }

    /** Grants the permissions, pairs the seat as a serial device and creates the activity. */
    public static ActivityController<MainActivity> created(StandInSeat seat)
    {
        grantPermissions();
        seat.pair(SEAT_ADDRESS, "XLSeat", SERIAL);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Pumps for up to maxMs of both clocks, until the condition holds; returns whether it did. */
    public static boolean pumpUntil(BooleanSupplier condition, long maxMs) throws InterruptedException
    {
        for (long waited = 0; waited < maxMs; waited += 10)
        {
            if (condition.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Calls the consumer with each new text of the view. */
    public static void watch(TextView view, Consumer<String> consumer)
    {
        view.addTextChangedListener(new TextWatcher()
        {
            private String mShown = view.getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text)
            {
                if (!text.toString().equals(mShown))
                    consumer.accept(text.toString());
                mShown = text.toString();
            }
        });
    }

    /** A file in the app's bootloader folder, its folder made. */
    public static File bootloaderFile(String name)
    {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Bootloader.BOOTLOADER_RELATIVE_PATH + "/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    public static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Stops the app and the seats; the next test starts with new singletons, as a new process would. */
    public static void stop(ActivityController<MainActivity> controller) throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        StandInSeat.unpairAll();
        Field instance = BluetoothConnectionService.class.getDeclaredField("mBluetoothConnectionService");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
