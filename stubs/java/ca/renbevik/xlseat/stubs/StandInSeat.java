package ca.renbevik.xlseat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the motorised seat and its Bluetooth serial module, paired under Robolectric. One
 * long-lived thread reads what the app writes on the Bluetooth socket and answers from the seat's
 * own state: the module's command mode ($$$, U,...), the link requests (&amp; frames: versions,
 * diagnostic, log, reset) and, after a reset, its bootloader (0x01 ... 0x17 packets), which keeps
 * the rows it is asked to program.
 */
public class StandInSeat implements Runnable
{
    private static final Map<String, StandInSeat> PAIRED = new ConcurrentHashMap<>();

    /** How long the bootloader waits, after a reset, for the host's enter command. */
    private static final long BOOTLOADER_WAIT_MS = 3000;
    /** How long the radio link takes to connect, as an RFCOMM connection does. */
    private static final long CONNECT_MS = 500;
    private static final int LOG_RECORDS = 80;
    private static final int LOG_RECORDS_USED = 12;
    private static final byte[] SILICON = {0x69, 0x20, 0x12, 0x1E, 0x00, 0x01, 0x01, 0x00};

    private final int[] mSoftwareVersion;
    private final int mRawHardware;
    private final int mActualDay = 0x0123;
    /** Button, position, top and bottom stoppers, PWM, then current and voltages in tenths. */
    private final int[] mDiagnostic = {1, 1500, 3000, 200, 75, 12, 241, 50, -3};
    private volatile int mLogFramesToSend = LOG_RECORDS + 1;

    private volatile InputStream mIn;
    private volatile OutputStream mOut;
    private volatile BluetoothSocket mConnecting;
    private volatile long mConnectedAt;
    private Thread mThread;

    private byte[] mPending = new byte[0];
    private boolean mInBootloader = false;
    private boolean mBootloaderEntered = false;
    private long mBootloaderSince;
    private final ByteArrayOutputStream mRowData = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> mProgrammedRows = new LinkedHashMap<>();
    private int mLogState = 0;
    private int mLogNextFrame;
    private volatile int mLinkRequests = 0;

    public StandInSeat(int major, int minor, int revision, int rawHardware)
    {
        mSoftwareVersion = new int[]{major, minor, revision};
        mRawHardware = rawHardware;
    }

    /** Pairs this seat under the address, advertising the UUIDs given, the first one first. */
    public BluetoothDevice pair(String address, String name, ParcelUuid... uuids)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(uuids);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        PAIRED.put(address, this);
        mThread = new Thread(this, "stand-in seat " + address);
        mThread.setDaemon(true);
        mThread.start();
        return device;
    }

    /** Stops every paired seat's thread and forgets them, so no seat outlives a test. */
    public static void unpairAll() throws InterruptedException
    {
        for (StandInSeat seat : PAIRED.values())
        {
            seat.mThread.interrupt();
            seat.mThread.join();
        }
        PAIRED.clear();
    }

    /**
     * Called by the Bluetooth shadow for each socket the app opens to a paired address: its
     * connect() waits until the seat's thread has let CONNECT_MS pass.
     */
    static void attach(String address, BluetoothSocket socket)
    {
        StandInSeat seat = PAIRED.get(address);
        if (seat != null)
        {
            shadowOf(socket).blockConnect();
            seat.mOut = shadowOf(socket).getInputStreamFeeder();
            seat.mIn = shadowOf(socket).getOutputStreamSink();
            seat.mConnectedAt = System.currentTimeMillis() + CONNECT_MS;
            seat.mConnecting = socket;
        }
    }

    /** The seat goes out of range: its end of the link closes, so the app's next write fails. */
    public void dropLink() throws IOException
    {
        InputStream in = mIn;
        if (in != null)
            in.close();
    }

    /** After this many frames of the log transfer (header included), the seat stops answering. */
    public void stopAnsweringLogAfter(int frames)
    {
        mLogFramesToSend = frames;
    }

    /** The rows programmed by the bootloader, keyed by array id * 65536 + row number. */
    public synchronized Map<Integer, byte[]> getProgrammedRows()
    {
        return new LinkedHashMap<>(mProgrammedRows);
    }

    public int getLinkRequestCount()
    {
        return mLinkRequests;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1024];
        while (!Thread.currentThread().isInterrupted())
        {
            InputStream in = mIn;
            try
            {
                if (in != null && in.available() > 0)
                {
                    int read = in.read(buffer);
                    byte[] joined = Arrays.copyOf(mPending, mPending.length + read);
                    System.arraycopy(buffer, 0, joined, mPending.length, read);
                    mPending = joined;
                    process();
                }
                else
                {
                    BluetoothSocket connecting = mConnecting;
                    if (connecting != null && System.currentTimeMillis() >= mConnectedAt)
                    {
                        mConnecting = null;
                        shadowOf(connecting).unblockConnect();
                    }
                    if (mInBootloader && !mBootloaderEntered && System.currentTimeMillis() - mBootloaderSince > BOOTLOADER_WAIT_MS)
                        mInBootloader = false;
                    Thread.sleep(1);
                }
            }
            catch (IOException e)
            {
                // The app closed this socket: wait for the next one.
                if (mIn == in)
                    mIn = null;
                mPending = new byte[0];
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private void process() throws IOException
    {
        while (mPending.length > 0)
        {
            byte first = mPending[0];
            int used;
            if (first == '$' || first == 'U')
                used = modulePart();
            else if (mInBootloader)
                used = first == 0x01 ? bootloaderPacket() : 1;
            else
                used = linkPart();
            if (used == 0)
                return;
            mPending = Arrays.copyOfRange(mPending, used, mPending.length);
        }
    }

    /** The module's command mode ($$$, then U,<baud>,N\r); returns the bytes used, 0 while incomplete. */
    private int modulePart() throws IOException
    {
        String text = new String(mPending, StandardCharsets.ISO_8859_1);
        String command = text.startsWith("$") ? "$$$" : "U,";
        if (text.length() < command.length())
            return 0;
        if (!text.startsWith(command))
            return 1;
        int end = command.equals("$$$") ? 2 : text.indexOf('\r');
        if (end < 0)
            return 0;
        send(command.equals("$$$") ? "CMD\r\n" : "AOK\r\n");
        return end + 1;
    }

    /** Link requests and the log's ACK / NACK; returns the bytes used, 0 while incomplete. */
    private int linkPart() throws IOException
    {
        byte first = mPending[0];
        if (first == '+' || first == '-')
        {
            if (mLogState == 2 && first == '+' && mLogNextFrame <= LOG_RECORDS)
                sendLogFrame(mLogNextFrame++);
            else
                mLogState = 0;
            return 1;
        }
        if (first != '&')
            return 1;
        int end = indexOf((byte) '\r');
        if (end < 0 || mPending.length < end + 3)
            return 0;
        int sum = 0;
        for (int i = 1; i < end; i++)
            sum += mPending[i] & 0xFF;
        String checksum = new String(mPending, end + 1, 2, StandardCharsets.ISO_8859_1);
        if (end >= 2 && String.format("%02X", sum % 256).equals(checksum))
            answer((char) mPending[1]);
        return end + 3;
    }

    private void answer(char command) throws IOException
    {
        mLinkRequests++;
        switch (command)
        {
            case 'X':
                reply(String.format("%02X%02X%02X", mSoftwareVersion[0], mSoftwareVersion[1], mSoftwareVersion[2]));
                break;
            case '8':
                reply(String.format("%02X", mRawHardware));
                break;
            case '6':
                reply(String.format("%02X%08X%08X%08X%04X%04X%04X%04X%04X", mDiagnostic[0], mDiagnostic[1],
                        mDiagnostic[2], mDiagnostic[3], mDiagnostic[4], mDiagnostic[5] & 0xFFFF,
                        mDiagnostic[6] & 0xFFFF, mDiagnostic[7] & 0xFFFF, mDiagnostic[8] & 0xFFFF));
                break;
            case '2':
                if (mLogState == 1)
                {
                    mLogState = 2;
                    mLogNextFrame = 1;
                }
                else
                    mLogState = 1;
                sendLogFrame(0);
                break;
            case 'R':
                send("!");
                mInBootloader = true;
                mBootloaderEntered = false;
                mBootloaderSince = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    /** Frame 0 is the log header; frames 1 to 80 are its records. */
    private void sendLogFrame(int frame) throws IOException
    {
        if (frame >= mLogFramesToSend)
            return;
        if (frame == 0)
        {
            reply(String.format("%04X%02X%02X%02X", mActualDay, 42, 17, 63));
            return;
        }
        int record = frame - 1;
        if (record >= LOG_RECORDS_USED)
        {
            reply(String.format("%02X%015d%04X", 0, 0, 0));
            return;
        }
        int type = record % 5 + 1;
        String data = type == 1 ? String.format("%02d%013d", record, 0) : String.format("%015d", 0);
        reply(String.format("%02X%s%04X", type, data, mActualDay - LOG_RECORDS_USED + record));
    }

    /** A link reply: '%', payload, '\r', two hex characters of the payload's sum mod 256. */
    private void reply(String payload) throws IOException
    {
        int sum = 0;
        for (char c : payload.toCharArray())
            sum += c;
        send("%" + payload + "\r" + String.format("%02X", sum % 256));
    }

    /** One bootloader packet; returns the bytes used, 0 while incomplete. */
    private int bootloaderPacket() throws IOException
    {
        if (mPending.length < 4)
            return 0;
        int length = (mPending[2] & 0xFF) | (mPending[3] & 0xFF) << 8;
        if (mPending.length < length + 7)
            return 0;
        int checksum = (mPending[length + 4] & 0xFF) | (mPending[length + 5] & 0xFF) << 8;
        byte command = mPending[1];
        byte[] data = Arrays.copyOfRange(mPending, 4, 4 + length);
        if (mPending[length + 6] != 0x17)
            bootloaderReply(1, new byte[0]);
        else if (bootloaderChecksum(mPending, length + 4) != checksum)
            bootloaderReply(2, new byte[0]);
        else if (command == 0x38)
        {
            mBootloaderEntered = true;
            bootloaderReply(0, SILICON);
        }
        else if (!mBootloaderEntered)
            bootloaderReply(3, new byte[0]);
        else if (command == 0x37)
        {
            mRowData.write(data, 0, length);
            bootloaderReply(0, new byte[0]);
        }
        else if (command == 0x39 && length >= 3)
        {
            mRowData.write(data, 3, length - 3);
            int row = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
            synchronized (this)
            {
                mProgrammedRows.put((data[0] & 0xFF) << 16 | row, mRowData.toByteArray());
            }
            System.out.println("seat: programmed row " + row + " of array " + data[0] + ", " + mRowData.size() + " bytes");
            mRowData.reset();
            bootloaderReply(0, new byte[0]);
        }
        else if (command == 0x3B)
        {
            mInBootloader = false;
            mBootloaderEntered = false;
        }
        else
            bootloaderReply(3, new byte[0]);
        return length + 7;
    }

    private void bootloaderReply(int status, byte[] data) throws IOException
    {
        byte[] packet = new byte[data.length + 7];
        packet[0] = 0x01;
        packet[1] = (byte) status;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, packet, 4, data.length);
        int checksum = bootloaderChecksum(packet, data.length + 4);
        packet[data.length + 4] = (byte) checksum;
        packet[data.length + 5] = (byte) (checksum >> 8);
        packet[data.length + 6] = 0x17;
        send(packet);
    }

    /** Two's complement of the 16-bit sum of the packet's first count bytes. */
    private static int bootloaderChecksum(byte[] packet, int count)
    {
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += packet[i] & 0xFF;
        return -sum & 0xFFFF;
    }

    private int indexOf(byte value)
    {
        for (int i = 0; i < mPending.length; i++)
            if (mPending[i] == value)
                return i;
        return -1;
    }

    private void send(String text) throws IOException
    {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void send(byte[] bytes) throws IOException
    {
        OutputStream out = mOut;
        if (out != null)
        {
            out.write(bytes);
            out.flush();
        }
    }
}
