/*
 * Manages bootloader firmware. It copies the files bundled under the link_update asset folder into
 * an external-files folder, finds them by file name, and uploads one over a pair of streams.
 * uploadBootloader puts the module in command mode and switches its baud rate. It then registers
 * an INDKInterfaceInListener in NKDInterface_IN and calls the native TransferData, which reads,
 * writes and reports progress back through that listener. The static mBootloader instance carries
 * progress and the uploading flag between the native callbacks and the waiting thread. UI events
 * reach IUIListener through a main-looper Handler.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import ca.renbevik.xlseat.Connection.Protocol.XLSeat;
import ca.renbevik.xlseat.Helper.ObjQuery;
import ca.renbevik.xlseat.Helper.StringHelper;
import ca.renbevik.xlseat.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helper class to contain bootloader information
 */
public class Bootloader
{
    /**
     * Baud rate placed into the "U,%s,N\r" command before the transfer. Bootloader_Finished sends
     * XLSeat.DEFAULT_APP_BAUDRATE the same way afterwards.
     */
    public static final String DEFAULT_BOOTLOADER_BAUDRATE = "57.6";
    /**
     * Folder under the app's external files directory that holds the copied firmware.
     * getBootloaderFullPath appends it with a trailing slash.
     */
    public static final String BOOTLOADER_RELATIVE_PATH    = "ASENTO/Bootloader";

    /**
     * Only uploadBootloader creates instances; everything else in the class is static.
     */
    private Bootloader() {}

    /**
     * Called to prepare the bootloader firmware files located in the link_update folder
     * and make them available in the external files directory of this apk.
     */
    public static void setupBootloaderFiles(Context context)
    {
        // Copy the file in the bootloader
        AssetManager am = context.getResources().getAssets();

        String assets[] = null;
        try
        {
            // If listing fails, assets stays null and the method returns before the cleanup pass,
            // so existing files are left alone. An empty asset folder instead yields an empty
            // array, and the cleanup then deletes every non-TEST file that matches the name
            // pattern.
            assets = am.list("link_update");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (assets == null)
        {
            return;
        }

        // Holds the names copied successfully, and the cleanup below keeps only files named here
        // or TEST files. A copy that throws is not recorded, so a matching file of that name is
        // deleted afterwards even if it was partly written.
        List<String> files = new ArrayList<>();

        for (String filename : assets)
        {
            InputStream in = null;
            OutputStream out = null;

            try
            {
                String fullPath =
                        getBootloaderFullPath() + filename;

                File outFile = new File(fullPath);
                // Creates the ASENTO/Bootloader folders on first use. FileOutputStream overwrites
                // a file that already exists.
                outFile.getParentFile().mkdirs();
                in = am.open("link_update/" + filename);
                out = new FileOutputStream(outFile);

                // Copies in 128 KiB chunks; read returns -1 only at the end of the asset.
                byte[] buffer = new byte[1024 * 128];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }

                files.add(filename);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both streams are closed in finally so a failed copy still releases them, and
                // close errors are ignored.
                if (in != null)
                {
                    try { in.close();  } catch (IOException e) { }
                }

                if (out != null)
                {
                    try { out.close(); } catch (IOException e) { }
                }
            }
        }

        // Erase all unused bootloader files
        // Deletes every matching file in the folder whose name equals no copied asset, ignoring
        // case. TEST files are kept even when no asset provides them.
        for (final BootloaderAppFileItem fi : getAllBootloaderFIles())
        {
            if (ObjQuery.any(files,
                    new ObjQuery.IPredicate<String>() {
                        @Override
                        public boolean predicate(String item)
                        {
                            return fi.getFile().getName().equalsIgnoreCase(item);
                        }
                    }) == false)
            {
                if (fi.getFileStatus() != EFileStatus.TEST)
                {
                    fi.getFile().delete();
                }
            }
        }
    }

    // region Files

    public static String getBootloaderFullPath()
    {
        // Example: with an external files dir of /x the result is /x/ASENTO/Bootloader/, and
        // callers append a file name directly.
        return StringHelper.Concatenate(MainActivity.getActivity().getExternalFilesDir(null).getPath(), "/", BOOTLOADER_RELATIVE_PATH , "/").toString();
    }

    /**
     * Counts the lines of the firmware file to size the progress. It returns 0 if the file cannot
     * be read, and uploadBootloader then reports the transfer as failed.
     */
    public static int getFileLineCount(String filename) {
        int lines = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            int count = 0;
            while (reader.readLine() != null) {
                count++;
            }
            reader.close();
            lines = count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Returns one item per file in the bootloader folder whose whole name matches REGEX_FILENAME.
     * The list is empty if the folder is missing or unreadable. The order follows File.listFiles,
     * which guarantees none.
     */
    public static List<BootloaderAppFileItem> getAllBootloaderFIles()
    {
        List<BootloaderAppFileItem> list = new ArrayList<>();

        try
        {
            File dir = new File(getBootloaderFullPath());
            final Pattern fileNamePattern = Pattern.compile(BootloaderAppFileItem.REGEX_FILENAME);
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return fileNamePattern.matcher(pathname.getName()).matches();
                }
            });

            if (files == null)
            {
                return list;
            }

            for (File f : files)
            {
                try
                {
                    // The constructor can throw, and such files are skipped rather than ending the
                    // listing.
                    list.add(new BootloaderAppFileItem(f));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Finds a file by hardware revision and exact version text. The text keeps the digits as
     * written in the name, so "1.02.3" does not equal "1.2.3".
     */
    public static BootloaderAppFileItem getVersionStatus(final int hardwareVersion, final String softwareVersion)
    {
        return ObjQuery.firstOrDefault(getAllBootloaderFIles(),
                new ObjQuery.IPredicate<BootloaderAppFileItem>() {
                    @Override
                    public boolean predicate(BootloaderAppFileItem item)
                    {
                        return item.getHardwareVersion() == hardwareVersion && item.getSoftwareVersion().equals(softwareVersion);
                    }
                });

    }

    /**
     * Sorts newest first with compareSoftwareVersion, then takes the first UPDATE file for the
     * hardware revision, which is the newest one. Example: for 1.2.0 and 1.10.0, minor 2 < 10 puts
     * 1.10.0 first.
     */
    public static BootloaderAppFileItem getLatestUpdateVersionStatus(final int hardwareVersion)
    {
        List<BootloaderAppFileItem> files = getAllBootloaderFIles();
        Collections.sort(files, new Comparator<BootloaderAppFileItem>() {
            @Override
            public int compare(BootloaderAppFileItem lhs, BootloaderAppFileItem rhs)
            {
                return BootloaderAppFileItem.compareSoftwareVersion(lhs, rhs);
            }
        });

        return ObjQuery.firstOrDefault(files,
                new ObjQuery.IPredicate<BootloaderAppFileItem>() {
                    @Override
                    public boolean predicate(BootloaderAppFileItem item) {
                        return item.getFileStatus() == EFileStatus.UPDATE && item.getHardwareVersion() == hardwareVersion;
                    }
                });
    }

    // endregion

    // region Upload

    public interface IUIListener
    {
        void onTransfertBegin();

        // percent - is a value between 0 and 1
        void onTransfertProgress(float percent);

        /**
         * success is false with a null reason when a Throwable that is not an Exception ends the
         * upload.
         */
        void onTransfertFinish(boolean success, Exception reason);

        void onErrorMessage(String message);
    }

    private String          mFullFilename  = null;
    private IUIListener     mListener      = null;
    private Handler         mHandler       = null;

    /**
     * Set before TransferData and cleared by Bootloader_Finished; the waiting loop in
     * uploadBootloader polls it.
     */
    private boolean         mIsUploading   = false;
    /**
     * mProgressCount counts Bootloader_ProgressUpdate calls and mProgressTotal is the firmware
     * line count; their ratio is the progress fraction.
     */
    private int             mProgressCount = 0;
    private int             mProgressTotal = 0;

    /**
     * Holds the instance from the latest uploadBootloader call. The anonymous listener reaches it
     * statically, so a second call replaces the state that a running upload uses.
     */
    private static Bootloader mBootloader = null;

    private Thread mTh = null;

    /**
     * Runs the whole upload on the calling thread and blocks until the native side calls
     * Bootloader_Finished. UI events are posted to the main looper, so they are delivered in order
     * once that thread is free. The streams are used but never closed here.
     */
    public static void uploadBootloader(String fullFilename, IUIListener listener, final InputStream inputStream, final OutputStream outputStream)
    {
        mBootloader = new Bootloader();
        mBootloader.mFullFilename = fullFilename;
        mBootloader.mHandler      = new Handler(Looper.getMainLooper());
        mBootloader.mListener     = listener;

        // Upload file
        try
        {
            mBootloader.mProgressTotal = getFileLineCount(fullFilename);

            byte[] buffer = new byte[128];
            String command= "";

            // Enter command mode
            command = "$$$";
            // Each command is followed by readWithTimeout, which waits up to 2500 ms for any reply
            // and throws TimeoutException if none arrives. The reply bytes are not checked. A
            // timeout jumps to the outer catch, which reports failure with that exception.
            outputStream.write(command.getBytes());

            // Read buffer until data is available
            BluetoothHelper.readWithTimeout(inputStream, buffer, 0, buffer.length, false);

            // Set the baud rate
            command = String.format("U,%s,N\r", Bootloader.DEFAULT_BOOTLOADER_BAUDRATE);
            // With the default rate this sends "U,57.6,N\r".
            outputStream.write(command.getBytes());

            // Read buffer until data is available
            BluetoothHelper.readWithTimeout(inputStream, buffer, 0, buffer.length, false);

            // Registered before TransferData because the native code calls back through
            // NKDInterface_IN; it is cleared in finally.
            NKDInterface_IN.setBootloaderInstance(
                    new INDKInterfaceInListener() {
                        @Override
                        public void Bootloader_ErrorMessage(String message) {
                            mBootloader.fireUI_OnErrorMessage(message);
                        }

                        @Override
                        public int Bootloader_Open() {
                            // Open and Close report 0 without touching the streams, which the
                            // caller owns.
                            return 0;
                        }

                        @Override
                        public int Bootloader_Close() {
                            return 0;
                        }

                        // Returns 0 once buffer holds exactly count bytes that start with 0x01 and
                        // end with 0x17, and 4 on timeout or any exception. data is local to the
                        // call, so bytes after the packet in the same read are dropped.
                        @Override
                        public int Bootloader_Read(byte[] buffer, int count) {
                            // Waits up to 4 seconds for a packet of "count" bytes
                            // starting with 0x01 and ending with 0x17
                            boolean packetReceived = false;
                            int TimeOut_BootLoaders = 4000;

                            LinkedList<Byte> data = new LinkedList<>();

                            // Record current time
                            long TimeStartBootloader = System.currentTimeMillis();

                            while(((System.currentTimeMillis() - TimeStartBootloader) < TimeOut_BootLoaders) && (packetReceived == false))
                            {
                                try
                                {
                                    int availableBytes = inputStream.available();

                                    if (availableBytes > 0)
                                    {
                                        byte[] temp = new byte[availableBytes];
                                        availableBytes = inputStream.read(temp);

                                        // Add this to the data buffer
                                        for (int i = 0; i < availableBytes; i++)
                                        {
                                            data.add(temp[i]);
                                        }

                                        final byte start = 0x01;
                                        final byte end   = 0x17;

                                        // Trim the input to the first possible matching message
                                        while (!data.isEmpty() && data.peekFirst() != start)
                                        {
                                            data.removeFirst();
                                        }

                                        // A start byte whose packet of count bytes does not end
                                        // with end is noise: skip to the next start byte.
                                        while (data.size() >= count && data.get(count - 1) != end)
                                        {
                                            // Dropping the start byte first means each pass makes
                                            // progress even when it is the only start byte.
                                            // Example with count 4 and data 01 05 01 02 03 17: the
                                            // fourth byte is 02, so 01 and 05 are dropped, leaving
                                            // 01 02 03 17, whose fourth byte matches.
                                            data.removeFirst();
                                            while (!data.isEmpty() && data.peekFirst() != start)
                                            {
                                                data.removeFirst();
                                            }
                                        }

                                        // With fewer than count bytes after the start, nothing is
                                        // copied and the loop keeps reading. Otherwise the checks
                                        // above guarantee a packet of count bytes ending in 0x17
                                        // once the tail is trimmed.
                                        if (!data.isEmpty() && data.peekFirst() == start)
                                        {
                                            // Keep only the expected packet length
                                            while (data.size() > count)
                                            {
                                                data.removeLast();
                                            }

                                            if (data.size() == count && data.peekLast() == end)
                                            {
                                                // Store the data
                                                for (int i = 0; i < count; i++)
                                                {
                                                    buffer[i] = data.removeFirst();
                                                }

                                                packetReceived = true;
                                            }
                                        }
                                    }

                                    // Sleeps 1 ms between polls of available().
                                    Thread.sleep(1);
                                }
                                catch (Exception e)
                                {
                                    // Any read or sleep failure ends the wait with the same code
                                    // as a timeout.
                                    return 4;
                                }
                            }

                            if (packetReceived == false)
                            {
                                return 4;
                            }

                            return 0;
                        }

                        @Override
                        public int Bootloader_Write(byte[] buffer, int count) {
                            try
                            {
                                // Flushes after every write. A failed write or flush returns 8192;
                                // success returns 0.
                                outputStream.write(buffer, 0, count);
                                outputStream.flush();
                            }
                            catch (Exception e)
                            {
                                return 8192;
                            }

                            return 0;
                        }

                        @Override
                        public void Bootloader_ProgressUpdate() {
                            // Example: 50 calls with a 200-line file post 0.25. A total of 0 posts
                            // 0 instead of dividing by 0.
                            mBootloader.mProgressCount++;
                            if (mBootloader.mProgressTotal != 0)
                            {
                                float progress = (float)mBootloader.mProgressCount / mBootloader.mProgressTotal;
                                mBootloader.fireUI_OnTransfertProgress(progress);
                            }
                            else
                            {
                                mBootloader.fireUI_OnTransfertProgress(0);
                            }
                        }

                        @Override
                        public void Bootloader_Finished() {
                            try
                            {
                                // Waits 500 ms, then re-enters command mode and restores
                                // XLSeat.DEFAULT_APP_BAUDRATE with the same handshake as at the
                                // start.
                                Thread.sleep(500);

                                byte[] buffer = new byte[128];
                                String command;

                                // Enter command mode
                                command = "$$$";
                                outputStream.write(command.getBytes());

                                // Read buffer until data is available
                                BluetoothHelper.readWithTimeout(inputStream, buffer, 0, buffer.length, false);

                                // Set the baud rate back
                                command = String.format("U,%s,N\r", XLSeat.DEFAULT_APP_BAUDRATE);
                                outputStream.write(command.getBytes());

                                // Read buffer until data is available
                                BluetoothHelper.readWithTimeout(inputStream, buffer, 0, buffer.length, false);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Cleared even when restoring the baud rate throws an Exception, so
                            // the waiting loop in uploadBootloader ends once this callback
                            // returns.
                            mBootloader.mIsUploading = false;
                        }
                    });

            // Transfer to the bootloader
            boolean isSuccess = false;
            Exception reason  = null;

            try
            {
                mBootloader.mIsUploading   = true;
                mBootloader.mProgressCount = 0;

                mBootloader.fireUI_OnTransfertBegin();
                mBootloader.fireUI_OnTransfertProgress(0);

                // Both values are passed unchanged to the native TransferData.
                short fastBoot = 0;
                int   flashingRowSize = 64;

                // Transfer the data!
                NDKInterface_Out.TransferData(mBootloader.mFullFilename, fastBoot, flashingRowSize);

                // Only Bootloader_Finished clears the flag, so this loop ends only after the
                // native side calls it.
                while (mBootloader.mIsUploading)
                {
                    Thread.sleep(500);
                }

                // Allows one fewer progress update than file lines. Example: 100 lines succeed
                // with 99 or more updates, while 98 gives 99 < 100 and fails. A line count of 0
                // always fails.
                if (mBootloader.mProgressTotal == 0 || mBootloader.mProgressCount + 1 < mBootloader.mProgressTotal)
                {
                    // Upload finished before all the lines were transferred
                    reason = new Exception("Unable to complete the transfert");
                }
                else
                {
                    isSuccess = true;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Exceptions from the transfer phase become the reported reason. Failures during
                // the handshake are caught by the outer handlers.
                reason = e;
            }

            final boolean fIsSuccess = isSuccess;
            final Exception fReason = reason;
            mBootloader.executeUI(mBootloader.mHandler, mBootloader.mListener, new IExecuter() {
                @Override
                public void run(IUIListener listener) {
                    listener.onTransfertFinish(fIsSuccess, fReason);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mBootloader.executeUI(mBootloader.mHandler, mBootloader.mListener, new IExecuter(){ public void run(IUIListener listener) {
                listener.onTransfertFinish(false, e);
            }});
        }
        catch (Throwable t)
        {
            // Reports failure with a null reason, then rethrows the Throwable once finally has
            // cleared the listener.
            mBootloader.executeUI(mBootloader.mHandler, mBootloader.mListener, new IExecuter(){ public void run(IUIListener listener) {
                listener.onTransfertFinish(false, null);
            }});
            throw t;
        }
        finally
        {
            // Unregisters the listener on every exit path, so NKDInterface_IN no longer forwards
            // to this upload.
            NKDInterface_IN.setBootloaderInstance(null);
        }
    }

    private void fireUI_OnTransfertBegin()
    {
        executeUI(mHandler, mListener, new IExecuter(){ public void run(IUIListener listener) {
            listener.onTransfertBegin();
        }});
    }

    private void fireUI_OnErrorMessage(final String message)
    {
        executeUI(mHandler, mListener, new IExecuter(){ public void run(IUIListener listener) {
            listener.onErrorMessage(message);
        }});
    }

    private void fireUI_OnTransfertProgress(final float percent)
    {
        executeUI(mHandler, mListener, new IExecuter()
        {
            public void run(IUIListener listener)
            {
                listener.onTransfertProgress(percent);
            }
        });
    }

    private interface IExecuter
    {
        void run(IUIListener listener);
    }

    /**
     * Does nothing without a listener. Otherwise it posts the call to the handler, so listener
     * methods run on the main looper in posting order rather than on the upload thread.
     */
    private static void executeUI(Handler handler, final IUIListener listener, final IExecuter executer)
    {
        if (listener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    executer.run(listener);
                }
            });
        }
    }
    // endregion
}
