/*
 * Decides whether a Bluetooth device is accepted as a serial link target by comparing the first
 * service UUID it reports against two fixed UUIDs. The class holds only constants and one static
 * check, and its private constructor prevents instances.
 */
package ca.renbevik.xlseat.Connection.Protocol;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

public class BluetoothRule {
    public static final String UUID_STRING_SERIAL_DEVICE = "00001101-0000-1000-8000-00805f9b34fb";
    public static final String UUID_STRING_SERIAL_DEVICE2 = "00000000-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_SERIAL_DEVICE = UUID.fromString(UUID_STRING_SERIAL_DEVICE);
    public static final UUID UUID_SERIAL_DEVICE2 = UUID.fromString(UUID_STRING_SERIAL_DEVICE2);

    private BluetoothRule() {

    }

    public static boolean isValidBluetoothDevice(BluetoothDevice docklight_Device) {
        boolean isValidDevice = false;

        try {

            // Only the first reported UUID is tested. The result stays false for a null array or
            // an empty array, and also when any exception is thrown while querying, including when
            // the device itself is null.
            ParcelUuid[] uuids = docklight_Device.getUuids();
            if (uuids != null) {
                if (uuids.length > 0) {

                    ParcelUuid uuid = uuids[0];

                    Log.d("isValidBluetoothDevice", String.valueOf(docklight_Device.getName()));
                    Log.d("isValidBluetoothDevice", uuid.getUuid().toString());

                    isValidDevice = (uuid.getUuid().equals(UUID_SERIAL_DEVICE) || uuid.getUuid().equals(UUID_SERIAL_DEVICE2));
                }
            }
        } catch (Exception exception) {
        }

        return isValidDevice;
    }
}
