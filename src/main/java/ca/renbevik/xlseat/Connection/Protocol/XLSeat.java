/*
 * Drives a request–reply link with the seat. ticks sends queued commands one at a time through the
 * writer given to connect. received collects incoming bytes until the last command's fixed answer
 * size is reached, checks the frame, and posts the parsed result to bound listeners on the main
 * thread. When the queue is empty, ticks adds software and hardware version queries at most once a
 * second. A log request turns into a blocking exchange that reads blocks straight from the
 * Bluetooth connection and acknowledges each one.
 */
package ca.renbevik.xlseat.Connection.Protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ca.renbevik.xlseat.Connection.BluetoothConnectionService;
import ca.renbevik.xlseat.DiagnosticData;
import ca.renbevik.xlseat.Dialog.ReceiveLogsDialog;
import ca.renbevik.xlseat.Helper.BinaryHelper;
import ca.renbevik.xlseat.MainActivity;
import ca.renbevik.xlseat.R;
import ca.renbevik.xlseat.UiUtil;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class XLSeat implements IProtocol {

    private static final String LOG_TAG = "xlseat.protocol";

    public static final String PRODUCTNAME = "XLSEAT";

    public static final String DEFAULT_APP_BAUDRATE = "19.2";

    /**
     * A raw hardware revision at or above this value identifies an XLSeat, and the real revision
     * is the raw value minus it. For example, raw 131 gives revision 3.
     */
    private static final int MINIMUM_HARDWARE_REVISION = 128;   // used to identify XLSeat hardware

    /**
     * This is how long ticks waits for a reply before it sends the next queued command anyway.
     */
    private static final int RESPONSE_TIMEOUT = 250; // ms

    public interface IUIListener_XLSeat extends IUIListener {
        void onReceive_HardwareInfo(boolean isXLSEAT, int raw_hardwarerevision, int real_hardwarerevision);
        void onReceive_SoftwareInfo(String versionNumber);
        void onReceive_DiagnosticData(DiagnosticData data);
    }

    private IProtocol_Reverse mProtocol_Reverse;

    private boolean mConnected = false;
    private int mAttemptNumber = 1;

    private long mTick_CommandInfo = 0L;        // milliseconds
    private long mTick_WriteTimeout = 0L;        // milliseconds

    /**
     * The queue holds at most 100 commands. When it is full, put in ticks blocks, while add in
     * addCommand throws IllegalStateException.
     */
    private BlockingQueue<Command> m_commands;
    /**
     * Holds the command whose reply is awaited; null means nothing is in flight, so ticks may send
     * at once.
     */
    private Command m_command_LastSent;

    private ArrayList<IUIListener> mUIListener;

    private byte[] mInternalBuffer;
    private int mInternalBufferCount;
    private Handler mHandler;

    public XLSeat() {
        m_commands = new ArrayBlockingQueue<Command>(100);
        m_command_LastSent = null;

        mUIListener = new ArrayList<IUIListener>();
        mInternalBuffer = new byte[256];
        mInternalBufferCount = 0;

        // The Handler is bound to the main looper, so listener callbacks run on the UI thread
        // whichever thread calls in.
        mHandler = new Handler(Looper.getMainLooper());
    }

    //region connection
    @Override
    public void connect(IProtocol_Reverse protocol_Reverse) {
        // Clears commands, any pending reply and buffered bytes left from an earlier link. Only
        // then does it mark the link connected, so that addCommand accepts commands again.
        m_commands.clear();
        m_command_LastSent = null;
        mProtocol_Reverse = protocol_Reverse;
        mInternalBufferCount = 0;
        mAttemptNumber = 1;
        mConnected = true;
        executeUI(new IExecuter() {
            @Override
            public void run(IProtocol.IUIListener uiListener) {
                uiListener.onConnect(XLSeat.this);
            }
        });
    }

    @Override
    public void connecting() {
        // The post-increment reports the first attempt as 1 and the next as 2; connect and
        // disconnect both reset the counter to 1.
        final int final_attemptNumber = mAttemptNumber++;
        executeUI(new IExecuter() {
            @Override
            public void run(IProtocol.IUIListener uiListener) {
                uiListener.onConnecting(XLSeat.this, final_attemptNumber);
            }
        });
    }

    @Override
    public void connectError(final Exception ex) {
        executeUI(new IExecuter() {
            @Override
            public void run(IProtocol.IUIListener uiListener) {
                uiListener.onConnectError(XLSeat.this, ex);
            }
        });
    }

    @Override
    public void disconnect() {
        // Clearing this flag makes addCommand drop commands; the queue itself is cleared only by
        // the next connect.
        mConnected = false;
        mAttemptNumber = 1;
        executeUI(new IExecuter() {
            @Override
            public void run(IProtocol.IUIListener uiListener) {
                uiListener.onDisconnect(XLSeat.this);
            }
        });
    }

    @Override
    public void bind(IUIListener uiListener) {
        // ArrayList allows duplicates, so a listener bound twice gets every callback twice, and
        // each unBind removes one occurrence.
        mUIListener.add(uiListener);
    }

    @Override
    public void unBind(IUIListener uiListener) {
        mUIListener.remove(uiListener);
    }
    //endregion

    @Override
    public void received(byte buffer[]) {
        // A chunk longer than 256 bytes keeps only its last 256. If the chunk would overflow the
        // buffer, the bytes already held are dropped and the chunk is stored from index 0. For
        // example, with 250 bytes held and 10 arriving, the count ends at 10.
        int length = Math.min(buffer.length, mInternalBuffer.length);
        if (mInternalBufferCount + length > mInternalBuffer.length) {
            mInternalBufferCount = 0;
        }
        System.arraycopy(buffer, buffer.length - length, mInternalBuffer, mInternalBufferCount, length);
        mInternalBufferCount += length;

        // While the last command is a reset, incoming bytes are not parsed as replies; if a
        // bootloader upload is running, each arriving chunk calls startBootload. The reset stays
        // pending, so this branch repeats on later chunks.
        if(m_command_LastSent != null && m_command_LastSent.getLinkCommand() == E_LINK_COMMAND.Comm_Reset){
            if(BluetoothConnectionService.getInstance().mIsUploadingBootloader){
                BluetoothConnectionService.getInstance().startBootload();
            }
        } else if (m_command_LastSent != null && mInternalBufferCount >= m_command_LastSent.getLinkCommand().getAnswerSize()) {
            // Do we have already the adapted buffer count ?

            // Separate the logic receive buffer and the excess into other buffer for the next logic receive
            byte[] logicBuffer = new byte[m_command_LastSent.getLinkCommand().getAnswerSize()];
            // Cuts off exactly one reply and moves any surplus to the front. With an answer size
            // of 6 and 9 bytes held, bytes 0 to 5 form the packet, bytes 6 to 8 move to indexes 0
            // to 2, and the count becomes 3.
            int BufferOffset = m_command_LastSent.getLinkCommand().getAnswerSize();
            System.arraycopy(mInternalBuffer, 0, logicBuffer, 0, BufferOffset);
            System.arraycopy(mInternalBuffer, BufferOffset, mInternalBuffer, 0, mInternalBufferCount - BufferOffset);
            mInternalBufferCount -= BufferOffset;

            LINKPacket packet = new LINKPacket(logicBuffer);

            // if good, then direct this packet foward to the logic receive
            byte[] packetData = packet.getPayload();
            // packetData is null when the frame or checksum fails; otherwise its first byte is the
            // command code.
            if (packetData != null) {
                Log.d(LOG_TAG, "Valid packet");

                if (m_command_LastSent.getLinkCommand() == E_LINK_COMMAND.Comm_Receive_Software_Version_Number) {
                    // BinaryHelper reads three two-byte fields at offsets 0, 2 and 4, and their
                    // values are joined as dotted text, so values 1, 2 and 3 give 1.2.3.
                    final int versionX = BinaryHelper.getIntFromByteHexString(packetData, 0, 2);
                    final int versionY = BinaryHelper.getIntFromByteHexString(packetData, 2, 2);
                    final int versionZ = BinaryHelper.getIntFromByteHexString(packetData, 4, 2);

                    final String str = String.format("%s.%s.%s",
                            String.valueOf(versionX),
                            String.valueOf(versionY),
                            String.valueOf(versionZ));

                    executeUI_XLSeat(new IExecuter_XLSeat() {
                        @Override
                        public void run(IUIListener_XLSeat uiListener) {
                            uiListener.onReceive_SoftwareInfo(str);
                        }
                    });
                } else if (m_command_LastSent.getLinkCommand() == E_LINK_COMMAND.Comm_Receive_Hardware_Version) {
                    final int raw_hardware_revision = BinaryHelper.getIntFromByteHexString(packetData);
                    // Raw 140 reports an XLSeat with real revision 12; raw 100 reports a
                    // non-XLSeat with real revision -28.
                    final int real_hardware_revision = XLSeat.getReal_HardwareRevision(raw_hardware_revision);
                    final boolean real_is_xlseat = XLSeat.isHardware_XLSeat(raw_hardware_revision);

                    executeUI_XLSeat(new IExecuter_XLSeat() {
                        @Override
                        public void run(IUIListener_XLSeat uiListener) {
                            uiListener.onReceive_HardwareInfo(real_is_xlseat, raw_hardware_revision, real_hardware_revision);
                        }
                    });
                } else if (m_command_LastSent.getLinkCommand() == E_LINK_COMMAND.Comm_Diagnostic) {
                    final DiagnosticData data = new DiagnosticData(packetData);
                    executeUI_XLSeat(new IExecuter_XLSeat() {
                        @Override
                        public void run(IUIListener_XLSeat uiListener) {
                            uiListener.onReceive_DiagnosticData(data);
                        }
                    });
                } else if (m_command_LastSent.getLinkCommand() == E_LINK_COMMAND.Comm_Receive_LOG) {

                    // read the log in 81 blocks, acknowledging each one

                    ArrayList<Byte> logBuffer = new ArrayList<Byte>();

                    // This exchange blocks the thread that called received. It writes the log
                    // command again, then reads up to 81 blocks through receivePacket, which polls
                    // the connection directly. Before each read, the dialog gets a progress triple
                    // of 'P', the block index and 'P'. Each block's data is appended, including
                    // its leading command byte, and then acknowledged.
                    try {
                        Command commandToRead = m_command_LastSent;
                        writePacket(new LINKPacket(commandToRead));
                        int i = 0;
                        for (; i < 81; i++) {
                            ReceiveLogsDialog.Instance().OnDataReceived(new byte[]{ (byte)'P', (byte)i, (byte)'P'});
                            // Only the first block must match the log command's fixed answer size;
                            // later blocks are accepted at any complete length.
                            LINKPacket logPacket = receivePacket(i == 0);
                            byte[] logData = logPacket.getData();
                            if (logData == null) {
                                break;
                            }
                            for(byte b : logData) {
                                logBuffer.add(b);
                            }
                            writeAckNack(true);
                        }

                        // The counter reaches 81 only if every block was read and acknowledged. A
                        // short read sends one NACK and shows an error instead of delivering a
                        // partial log.
                        if (i != 81) {
                            writeAckNack(false); // LOG NOT READ COMPLETE, SEND NACK
                            // READ LOG HAS ERROR
                            UiUtil.showMessage(commandToRead.getLinkCommand().name(), " ERROR");
                        }
                        else {
                            byte[] fullLog = new byte[logBuffer.size()];
                            int y = 0;
                            for (byte b : logBuffer) {
                                fullLog[y++] = b;
                            }
                            ReceiveLogsDialog.Instance().OnDataReceived(fullLog);
                        }
                    } catch (Exception ex1) {
                        // Timeouts and read or write failures end the exchange here with a
                        // message, and no NACK is sent on this path.
                        UiUtil.showMessage(ex1.getMessage(), " ERROR");
                    }
                }
            } else {
                Log.d(LOG_TAG, "Invalid packet");
                if (packet.isACK()) {

                } else if (packet.isNACK()) {

                }
                // An invalid reply discards everything buffered, including any surplus that was
                // moved forward. ACK and NACK bytes get no handling.
                mInternalBufferCount = 0;
            }

            // Clearing the pending command lets the next ticks call send at once instead of
            // waiting out the timeout.
            m_command_LastSent = null;
        }
    }

    /**
     * Polls the Bluetooth connection for one frame that begins with the receive start byte. It
     * tries for at most 175 ms from the call, sleeping 1 ms between polls, and does not check the
     * checksum. It throws ERROR_RESPONSE if bytes came but no acceptable frame formed, and
     * ERROR_NO_RESPONSE if nothing came. Any failure inside the loop, including an interrupted
     * sleep, becomes ERROR_READING_PROCESS.
     */
    private LINKPacket receivePacket(boolean isFirst) throws Exception {
        LinkedList<Byte> _logBuffer = new LinkedList<>();
        boolean bCommandEnd = false;
        Command commandToRead = m_command_LastSent;

        boolean ret = false;
        boolean bHasReceivedData = false;
        LINKPacket packet = null;

        long startTime = System.currentTimeMillis();

        while (!bCommandEnd && !ret) {
            try {
                int availableBytes = BluetoothConnectionService.getInstance().getmBluetoothConnect().getAvailableBytes();
                if (availableBytes > 0) {


                    byte[] buffer = new byte[availableBytes];
                    int actualReadCount = BluetoothConnectionService.getInstance().getmBluetoothConnect().read(buffer);

                    for (int i = 0; i < actualReadCount; i++) {
                        _logBuffer.add(buffer[i]);
                    }

                    // Drops bytes from the front until the last start byte seen sits at index 0,
                    // which discards older partial frames. With no start byte at all, lastIndexOf
                    // returns -1 and the whole buffer is emptied.
                    while (_logBuffer.isEmpty() == false && _logBuffer.lastIndexOf(E_LINK_COMMAND.Comm_Start_Receive.asByte()) != 0) {
                        _logBuffer.removeFirst();
                    }

                    if (_logBuffer.isEmpty() == false) {
                        if (_logBuffer.peekFirst() == E_LINK_COMMAND.Comm_Start_Receive.asByte()) {
                            int endPosition = _logBuffer.indexOf(E_LINK_COMMAND.Comm_End.asByte());
                            if (endPosition > 0) {
                                // A frame ends two checksum characters after the first end byte,
                                // so its length is that index plus 3, and any bytes beyond it are
                                // lost. For example, an end byte at index 11 gives 14 bytes, which
                                // is the log answer size.
                                endPosition = endPosition + 3;
                                while (_logBuffer.size() > endPosition) {
                                    _logBuffer.removeLast();
                                }
                                if (_logBuffer.size() == endPosition) {
                                    // Completed
                                    byte[] outputArray = Bytes.toArray(_logBuffer);
                                    // The first frame of a command with a fixed answer size must
                                    // match that size exactly; on a mismatch, polling continues
                                    // with the bytes still held.
                                    if (!isFirst || commandToRead.getLinkCommand().getAnswerSize() == -1) {
                                        packet = new LINKPacket(outputArray);
                                        ret = true;
                                    } else {
                                        if (endPosition == commandToRead.getLinkCommand().getAnswerSize()) {
                                            packet = new LINKPacket(outputArray);
                                            ret = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    bHasReceivedData = true;
                }
                Thread.sleep(1);

                long nowTime = System.currentTimeMillis();
                long timeElapsed = nowTime - startTime;

                if (timeElapsed > 175) {
                    bCommandEnd = true;
                }

            } catch (Exception ex) {
                throw new Exception(MainActivity.getActivity().getString(R.string.ERROR_READING_PROCESS));
            }
        }

        if (ret == false) {
            if (bHasReceivedData) {
                throw new Exception(MainActivity.getActivity().getString(R.string.ERROR_RESPONSE));
            } else {
                throw new Exception(MainActivity.getActivity().getString(R.string.ERROR_NO_RESPONSE));
            }
        }

        return packet;
    }

    /**
     * Writes straight to the Bluetooth connection rather than through the writer given to connect,
     * and turns any failure into ERROR_WRITING.
     */
    private static void writePacket(LINKPacket packet) throws Exception {
        byte[] bytes = packet.toBytes();
        try {
            BluetoothConnectionService.getInstance().getmBluetoothConnect().Write_Normal(bytes);
        } catch (Exception ex) {
            throw new Exception(MainActivity.getActivity().getString(R.string.ERROR_WRITING));
        }
    }

    /**
     * ACK and NACK go out as a single bare byte, with no framing and no checksum.
     */
    private static void writeAckNack(boolean ack) throws Exception {
        byte[] bytes = {};

        try {
            E_LINK_COMMAND command = ack ? E_LINK_COMMAND.Comm_ACK : E_LINK_COMMAND.Comm_NACK;
            bytes = new byte[]{command.asByte()};
            BluetoothConnectionService.getInstance().getmBluetoothConnect().Write_Normal(bytes);
        } catch (Exception ex) {
            throw new Exception(MainActivity.getActivity().getString(R.string.ERROR_WRITING));
        }
    }

    private interface IExecuter {
        void run(IProtocol.IUIListener uiListener);
    }

    @Override
    public void ticks(long delta_ms) throws IOException, InterruptedException {

        long actualTime_ms = SystemClock.elapsedRealtime();
        // At most once a second, and only when the queue is empty, the software then the hardware
        // version queries are enqueued, so they go out on consecutive sends.
        if ((actualTime_ms - mTick_CommandInfo) > 1000L) {
            if (m_commands.isEmpty()) {
                // CHECK EVERY SECOND FOR RECEIVE SOFTWARE AND HARDWARE VERSION
                Command softwareVersionCommand = new Command(E_LINK_COMMAND.Comm_Receive_Software_Version_Number, new byte[0]);
                m_commands.put(softwareVersionCommand);

                Command hardwareVersionCommand = new Command(E_LINK_COMMAND.Comm_Receive_Hardware_Version, new byte[0]);
                m_commands.put(hardwareVersionCommand);

                mTick_CommandInfo = SystemClock.elapsedRealtime();
            }
        }

        if (m_commands.size() > 0) {
            boolean bItemToWrite = false;

            long actualTime_ms_write_timeout = SystemClock.elapsedRealtime();
            // A command is written when none awaits a reply, or when the pending one has waited
            // over 250 ms and is abandoned with only a log line. For example, a command sent at
            // 1000 ms makes a tick at 1200 return early, while a tick at 1260 sends the next
            // command.
            if ((actualTime_ms_write_timeout - mTick_WriteTimeout) > RESPONSE_TIMEOUT) {
                bItemToWrite = true;
            }

            if (bItemToWrite && m_command_LastSent != null) {
                Log.d(LOG_TAG, "Sent packet timeout");
            }

            if(!bItemToWrite && m_command_LastSent != null)
                return;

            Command commandToSend = m_commands.take();
            LINKPacket packet = new LINKPacket(commandToSend);
            Log.d(LOG_TAG,String.format("Sending packet %s",commandToSend.getLinkCommand().asByte()));
            // mProtocol_Reverse is set only by connect, so connect must already have run. If this
            // write throws, the command just taken from the queue is lost and m_command_LastSent
            // keeps its earlier value.
            mProtocol_Reverse.write(packet.toBytes());
            m_command_LastSent = commandToSend;

            mTick_WriteTimeout = SystemClock.elapsedRealtime();
            Log.d(LOG_TAG, "Sent packet " );
        }
    }

    @Override
    public void addCommand(Command command) {
        if(mConnected) {
            m_commands.add(command);
        }
    }

    /**
     * Posts one Runnable per bound listener to the main thread, so callbacks run later and in bind
     * order; the instanceof test passes for every non-null listener.
     */
    private void executeUI(final IExecuter executer) {
        for (IUIListener uiListener : mUIListener) {
            // with this bloc => members and methodes => final !!!!
            if (uiListener instanceof IUIListener) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executer.run(uiListener);
                    }
                });
            }
        }
    }

    private interface IExecuter_XLSeat { void run(IUIListener_XLSeat uiListener_XLSeat); }

    /**
     * Uses the same posting scheme, but calls only listeners that implement IUIListener_XLSeat.
     */
    private void executeUI_XLSeat(final IExecuter_XLSeat executer) {
        for (IUIListener uiListener : mUIListener) {
            // with this bloc => members and methodes => final !!!!
            if (uiListener instanceof IUIListener_XLSeat) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executer.run((IUIListener_XLSeat) uiListener);
                    }
                });
            }
        }
    }

    public static int getReal_HardwareRevision(int hard) {
        return hard - MINIMUM_HARDWARE_REVISION;
    }

    public static boolean isHardware_XLSeat(int hard) {
        // true = is an xlseat, false = is not an xlseat
        return hard >= MINIMUM_HARDWARE_REVISION;
    }

}
