package ca.renbevik.xlseat.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the radio link: a Robolectric shadow of BluetoothDevice that lets Android make the
 * app's socket as usual, then hands it to the StandInSeat paired under the device's address.
 */
@Implements(BluetoothDevice.class)
public class ShadowSeatBluetoothDevice extends ShadowBluetoothDevice
{
    @RealObject
    private BluetoothDevice mRealDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
    {
        BluetoothSocket socket = reflector(DeviceReflector.class, mRealDevice).createInsecureRfcommSocketToServiceRecord(uuid);
        StandInSeat.attach(mRealDevice.getAddress(), socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector
    {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
