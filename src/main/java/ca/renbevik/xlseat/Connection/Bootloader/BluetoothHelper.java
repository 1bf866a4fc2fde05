package ca.renbevik.xlseat.Connection.Bootloader;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class BluetoothHelper
{
    /**
     * Helper to read bluetooth while managing timeout
     * @param ins input stream to read data
     * @param buffer buffer to store data in
     * @param offset data buffer offset to place first data
     * @param size maximum buffer size
     * @param ignore if expecting a timeout, do not throw the exception
     * @return number of bytes read, or 0 when the timeout expires and is ignored
     * @throws IOException exception from the InputStream
     * @throws InterruptedException exception when thread sleep is interrupted
     * @throws TimeoutException exception when timeout occur (2500 ms)
     */
    public static int readWithTimeout(InputStream ins, byte[] buffer, int offset, int size, boolean ignore) throws IOException, InterruptedException, TimeoutException {
        long timeout = SystemClock.elapsedRealtime();
        // Polls every 50 ms for up to 2500 ms from entry. elapsedRealtime is used so that changes
        // to the wall clock cannot shorten or stretch the wait.
        while ( (SystemClock.elapsedRealtime() - timeout) < 2500)
        {
            if (ins.available() > 0)
            {
                // Returns as soon as any byte is waiting, so a reply split across packets can come
                // back partly read. The callers here only use the call to wait for an answer.
                return ins.read(buffer, offset, size);
            }

            Thread.sleep(50);
        }

        if (ignore == false)
        {
            throw new TimeoutException();
        }
        else
        {
            return 0;
        }
    }
}
