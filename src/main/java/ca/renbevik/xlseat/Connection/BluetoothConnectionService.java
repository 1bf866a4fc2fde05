/*
 * Runs a Bluetooth link to the seat module as a singleton. The singleton owns one XLSeat protocol
 * handler and a BluetoothConnect worker thread. The worker picks a paired device accepted by
 * BluetoothRule and opens an RFCOMM socket. It then feeds received bytes and elapsed ticks into
 * the protocol, which writes back through the socket's output stream. start(listener) stores the
 * listener and launches the worker, and stop() joins it and clears the listener. A firmware upload
 * uses two volatile flags: upload() makes the worker queue a reset command, and a later
 * startBootload() makes the worker run Bootloader.uploadBootloader on the live streams, which
 * reports back through the Bootloader.IUIListener methods.
 */
package ca.renbevik.xlseat.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ca.renbevik.xlseat.Connection.Bootloader.BluetoothHelper;
import ca.renbevik.xlseat.Connection.Bootloader.Bootloader;
import ca.renbevik.xlseat.Connection.Bootloader.BootloaderAppFileItem;
import ca.renbevik.xlseat.Connection.Protocol.BluetoothRule;
import ca.renbevik.xlseat.Connection.Protocol.Command;
import ca.renbevik.xlseat.Connection.Protocol.E_LINK_COMMAND;
import ca.renbevik.xlseat.Connection.Protocol.IProtocol;
import ca.renbevik.xlseat.Connection.Protocol.XLSeat;
import ca.renbevik.xlseat.R;
import ca.renbevik.xlseat.XLSeatApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public class BluetoothConnectionService implements Bootloader.IUIListener
{
	/**
	 * Set by upload() and consumed once by the worker loop, which queues a Comm_Reset command;
	 * stop() clears it.
	 */
	private volatile boolean mInitBootload = false;
	/**
	 * Consumed once by the worker loop, which then uploads the file that upload() stored in
	 * mBootloaderAppFileItem, so upload() is expected to run before this flag is set.
	 */
	private volatile boolean mStartBootload = false;
	public void startBootload()
	{
		mStartBootload = true;
	}

	/**
	 * True from upload() until onTransfertFinish; while true, further upload() calls return
	 * without doing anything.
	 */
	public boolean mIsUploadingBootloader = false;
	private BootloaderAppFileItem mBootloaderAppFileItem = null;
	
	private static BluetoothConnectionService mBluetoothConnectionService;

	public BluetoothConnect getmBluetoothConnect() {
		return mBluetoothConnect;
	}

	private BluetoothConnect mBluetoothConnect;
	private IListener mListener = null;
	
	
	///////////////////////////////////////
	/// Construction
	///////////////////////////////////////
	
	private BluetoothConnectionService()
	{
		// The same handler is given to BluetoothConnect, so listeners bound here are called by the
		// object the worker thread feeds.
		mProtocolHandler = new XLSeat();
		mBluetoothConnect = new BluetoothConnect(mProtocolHandler);
	}
	
	
	///////////////////////////////////////
	/// Protocol Access
	///////////////////////////////////////
	private IProtocol mProtocolHandler;

	public IProtocol ProtocolHandler(){ return  mProtocolHandler;}

	public void bindProtocolListener(IProtocol.IUIListener uiListener)
	{
		mProtocolHandler.bind(uiListener);
	}
	
	public void unbindProtocolListener(IProtocol.IUIListener uiListener)
	{
		mProtocolHandler.unBind(uiListener);
	}
	///////////////////////////////////////
	/// public static Access
	///////////////////////////////////////
	
	public static void start(IListener listener)
	{
		BluetoothConnectionService cnt = BluetoothConnectionService.getInstance();
		// The listener is stored before the worker thread starts, so callbacks from the first
		// connection attempt already reach it.
		cnt.mListener = listener;
		cnt.mBluetoothConnect.start();
	}
	
	public static void stop()
	{
		BluetoothConnectionService cnt = BluetoothConnectionService.getInstance();
		// The listener is cleared only after stop() has joined the thread and called
		// onTransfertFinish, so a pending upload still gets its end notification.
		cnt.mBluetoothConnect.stop();
		cnt.mListener = null;
	}

	///////////////////////////////////////
	/// Protocol wrapper
	///////////////////////////////////////
	public void upload(BootloaderAppFileItem appFileItem)
	{
		if(mIsUploadingBootloader)
		{
			return;
		}
		mBootloaderAppFileItem = appFileItem;
		try
		{
			if(mListener!=null) mListener.onBootloader_uploadBegin();
			// The worker thread only sees this flag once it is inside the connected receive loop;
			// if no connection is up, the reset waits until one is.
			mInitBootload = true;
			mIsUploadingBootloader = true;
		}
		catch(Exception ex)
		{
			onErrorMessage(ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			// mIsUploadingBootloader is still false here only if onBootloader_uploadBegin threw
			// before the flag was set, so the begin notification still gets a matching end.
			if(!mIsUploadingBootloader)
			{
				if(mListener!=null) mListener.onBootloader_uploadEnd();
			}
			
		}
	}
	
	///////////////////////////////////////
	/// IUIListener Methods -- I/F for Bootloader upload class
	///////////////////////////////////////
	@Override
	public void onErrorMessage(String errorMessage)
	{
		if(mListener!=null) mListener.onBootloader_onErrorMessage(errorMessage);
	}

	/**
	 * Nothing to report, because upload() already sent onBootloader_uploadBegin.
	 */
	@Override
	public void onTransfertBegin() {
	}

	@Override
	public void onTransfertProgress(float progress)
	{
		// The float progress is widened to the double that IListener takes.
		if(mListener!=null) mListener.onBootloader_uploadProgress(progress);
	}

	@Override
	public void onTransfertFinish(boolean success, Exception exception)
	{
		// The end is only reported while an upload is flagged, so stop() calling this with no
		// upload running sends no end notification.
		if(mIsUploadingBootloader)
		{
			if(mListener!=null) mListener.onBootloader_uploadEnd();
		}
		mIsUploadingBootloader = false;
		if(!success)
		{
			onErrorMessage(exception.getMessage());
		}
	}
	
	
	
	///////////////////////////////////////
	/// Singleton
	///////////////////////////////////////
	public static BluetoothConnectionService getInstance()
	{
		if(mBluetoothConnectionService == null)
		{
			mBluetoothConnectionService = new BluetoothConnectionService();
		}
		return mBluetoothConnectionService;
	}
	
	
	///////////////////////////////////////
	/// Thread for Bluetooth Connection
	///////////////////////////////////////
	public class BluetoothConnect
	{
		/**
		 * A state change of the adapter gets at most 10 s; the 500 ms value is both the polling
		 * step and the pause between connection attempts.
		 */
		private final static int DELAY_BLUETOOTH_ACTIVATION_MS = 10000;
		private final static int DELAY_CONNECTION_RETRY_MS = 500;
		
		private InputStream mInStream;
		private OutputStream mOutStream;
		
		private volatile boolean m_isRunningFlag = false;
		private Thread m_thread;
		
		private IProtocol mProtocolHandler;
		
		/**
		 * True from just before the protocol's connect() until the finally block; it decides
		 * whether disconnect() runs and whether an error is shown.
		 */
		private boolean m_IsSocketConnectedAndReady = false;
		
		///////////////////////////////////////
		/// Public
		///////////////////////////////////////
	
		public BluetoothConnect(IProtocol protocolHandler)
		{
			mProtocolHandler = protocolHandler;
		}
		
		public void start()
		{
			// Restarting joins the previous worker first, so only one thread owns the socket at a
			// time.
			if(m_thread != null)
			{
				stop();
			}
			m_isRunningFlag = true;
			m_thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					runThread();
				}
			});
			m_thread.start();
		}
		
		public void stop()
		{
			if(m_thread == null)
			{
				return ;
			}
			
			// The flags are cleared before the interrupt, so the worker's loops end at their next
			// check; join() waits until runThread has closed the streams and the socket.
			m_isRunningFlag = false;
			mInitBootload = false;
			mStartBootload = false;

			try
			{
				m_thread.interrupt();
				m_thread.join();
				m_thread = null;
				// An upload whose transfer had not begun ends here, so a later upload() is not
				// ignored.
				onTransfertFinish(true, null);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
		///////////////////////////////////////
		/// private 
		///////////////////////////////////////
		private void cycleRestartBluetooth(BluetoothAdapter bluetoothAdapter)
		{
			// Disables the adapter and polls every 500 ms until it reports off, then enables it
			// and polls until it reports on. Each wait stops after 10 s, so the whole cycle takes
			// at most about 20 s. Interrupts during the sleeps are swallowed, so only the time
			// limit ends a wait.
			if(bluetoothAdapter.isEnabled())
			{
				bluetoothAdapter.disable();
			}
			
			long currentTime = System.currentTimeMillis();
			while(bluetoothAdapter.isEnabled())
			{
				if( (System.currentTimeMillis() - currentTime) >= DELAY_BLUETOOTH_ACTIVATION_MS )
				{
					break;
				}
				try {
					Thread.sleep(DELAY_CONNECTION_RETRY_MS);
				} catch (InterruptedException e1) {
				}
			}			
			
			if(!bluetoothAdapter.isEnabled())
			{
				bluetoothAdapter.enable();
			}
			
			currentTime = System.currentTimeMillis();
			while(!bluetoothAdapter.isEnabled())
			{
				if( (System.currentTimeMillis() - currentTime) >= DELAY_BLUETOOTH_ACTIVATION_MS )
				{
					break;
				}
				try {
					Thread.sleep(DELAY_CONNECTION_RETRY_MS);
				} catch (InterruptedException e) {
				}
			}		
		}

		/**
		 * Each pass of the outer loop is one connection attempt. An attempt ends either by an
		 * exception, which is followed by a 500 ms pause and a retry, or by m_isRunningFlag going
		 * false.
		 */
		private void runThread()
		{
			BluetoothSocket bluetoothSocket = null;
			int counterRetry = 0;
			
			OutputStream tmpOut = null;
			InputStream tmpIn = null;
			Handler UI_Handler = new Handler(Looper.getMainLooper());
			
			try
			{
				BluetoothAdapter bluetoothAdapter = null;
				Set<BluetoothDevice> pairedDevices = null;
				Iterator<BluetoothDevice> bluetoothDeviceIterator = null;
				
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				pairedDevices = bluetoothAdapter.getBondedDevices();
				bluetoothDeviceIterator = pairedDevices.iterator();
				
				cycleRestartBluetooth(bluetoothAdapter);
				
				final Resources res = XLSeatApplication.getApplicationResources();
				
				
				while(m_isRunningFlag)
				{
					Exception lastException = null;
					try
					{
						BluetoothDevice targetDevice = null;
						
						// counterRetry is tested before it is incremented, so the adapter is
						// cycled when it is 3, 6, 9 and so on, which is before the 4th, 7th and
						// 10th attempts. This comes on top of the one cycle done before the loop.
						if( (counterRetry>0) && (counterRetry%3)==0 )
						{
							cycleRestartBluetooth(bluetoothAdapter);							
						}
						counterRetry++;
						
						// Restart from the first paired device once the list is exhausted
						if(!bluetoothDeviceIterator.hasNext())
						{
							bluetoothDeviceIterator = bluetoothAdapter.getBondedDevices().iterator();
						}
						
						// The iterator carries over between attempts, so a retry tries the next
						// valid paired device after the one picked last time. It only goes back to
						// the first device once the list is used up.
						while(bluetoothDeviceIterator.hasNext())
						{
							BluetoothDevice testDevice = bluetoothDeviceIterator.next();

							if(BluetoothRule.isValidBluetoothDevice(testDevice))
							{
								// we have the good device.
								targetDevice = testDevice;
								break;
							}
						}

						if(targetDevice==null)
						{
							// With no valid device, the error is shown on the main thread and the
							// attempt is retried after 2 s. bluetoothSocket is still null, so the
							// finally block has nothing to close.
							UI_Handler.post(new Runnable() {
								
								@Override
								public void run() {
									onErrorMessage(res.getString(R.string.Error_UnableToFindBluetooth));
								}
							});	
							Thread.sleep(2000);
							continue;
						}

						bluetoothSocket = targetDevice.createInsecureRfcommSocketToServiceRecord(BluetoothRule.UUID_SERIAL_DEVICE);

						
						bluetoothAdapter.cancelDiscovery();

						try
						{
							mProtocolHandler.connecting();
							try
							{
								bluetoothSocket.connect();
							}
							catch (Exception e)
							{
								// Fall back to the RFCOMM socket on channel 1
								bluetoothAdapter.cancelDiscovery();
								bluetoothSocket.close();
								// The fallback builds a socket on RFCOMM channel 1 by calling
								// createRfcommSocket(int) through reflection, and connects once
								// more.
								bluetoothSocket = (BluetoothSocket) targetDevice.getClass().getMethod("createRfcommSocket", new Class[]
											{Integer.TYPE}).invoke(targetDevice, 1);
								bluetoothSocket.connect();
							}
						}
						catch (Exception e)
						{
							// The protocol learns of the failed connect, and rethrowing sends
							// control to the catch below, which waits 500 ms before the next
							// attempt.
							mProtocolHandler.connectError(e);
							throw e;
						}

						tmpIn = bluetoothSocket.getInputStream();
						tmpOut = bluetoothSocket.getOutputStream();
						
						
						mInStream = tmpIn;
						mOutStream = tmpOut;
						
						// The protocol's writer is bound to this connection's stream; it writes
						// the whole array and flushes it on the caller's thread.
						final OutputStream protocolOut = tmpOut;
						// Set before connect() is called on the protocol, so any later failure in
						// this attempt leads the finally block to call disconnect().
						m_IsSocketConnectedAndReady = true;
						mProtocolHandler.connect(new IProtocol.IProtocol_Reverse()
						{
							public void write(byte[] data) throws IOException
							{
								protocolOut.write(data, 0, data.length);
								protocolOut.flush();
							}
						});

	                    int read = 0;
	                    int Index = 0;
	                    final int BUFFER_SIZE = 128;
	                    byte[] readBuffer = new byte[BUFFER_SIZE];


						// Init connection to the module
						
						Index = 0;
						// read serves here as the maximum reply length, the full 128-byte buffer.
						read = BUFFER_SIZE;
						// Sends "$$$", then a "U,<baud>,N\r" line with
						// XLSeat.DEFAULT_APP_BAUDRATE. After each, a reply is read into readBuffer
						// with a timeout, and the replies are not examined.
						tmpOut.write("$$$".getBytes());
						BluetoothHelper.readWithTimeout(tmpIn, readBuffer, Index, read, false);
						tmpOut.write(String.format("U,%s,N\r", XLSeat.DEFAULT_APP_BAUDRATE).getBytes());
						BluetoothHelper.readWithTimeout(tmpIn, readBuffer, Index, read, false);

						// Bluetooth Protocol Thread loop
						long lastSystemTickCount = SystemClock.elapsedRealtime();
						while(m_isRunningFlag)
						{
							// Generate bootload
							if(mInitBootload)
							{
								// The flag is cleared before the command is queued, so one
								// upload() queues exactly one reset. The continue skips the tick
								// call, and that time is counted in the next tick instead.
								mInitBootload = false;
								Command cmd = new Command(E_LINK_COMMAND.Comm_Reset, new byte[0] ) ;
								ProtocolHandler().addCommand(cmd);
								continue;
							}
							else if(mStartBootload)
							{
								mStartBootload = false;
								// The upload runs on this worker thread with this connection's
								// streams, so no bytes go to the protocol until it returns.
								String absolutePath = mBootloaderAppFileItem.getAbsolutePath();
								Bootloader.uploadBootloader(absolutePath, 
										BluetoothConnectionService.this, 
										mBluetoothConnect.mInStream, 
										mBluetoothConnect.mOutStream);	
								continue;
							}
							else
							{
								// available() keeps the loop from blocking in read(), so the
								// bootload flags and m_isRunningFlag are checked again within
								// about 10 ms when the line is idle.
								if(tmpIn.available()>0)
								{
									read = tmpIn.read(readBuffer, 0, BUFFER_SIZE);
									// A copy sized to the bytes actually read is handed over, so
									// the protocol never sees the tail of an earlier read or later
									// overwrites of readBuffer.
									byte[] copiedArray = new byte[read];
									System.arraycopy(readBuffer, 0, copiedArray, 0, read);
									mProtocolHandler.received(copiedArray);
								}
								else
								{
									Thread.sleep(10); // Sleep not to consume all bandwidth
								}
							}

							// Send the elapsed time to the protocol
							mProtocolHandler.ticks(SystemClock.elapsedRealtime() - lastSystemTickCount);
							lastSystemTickCount = SystemClock.elapsedRealtime();
						}
					}
					catch(Exception ex)
					{
						// The exception is kept for the finally block; if the socket had been
						// ready, its message is shown there.
						lastException = ex;
						ex.printStackTrace();
						try
						{
							Thread.sleep(DELAY_CONNECTION_RETRY_MS);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					finally
					{
						if (tmpIn != null) 
						{
							tmpIn.close();
							tmpIn = null;
						}
						if (tmpOut != null) 
						{
							tmpOut.close();
							tmpOut = null;
						}
						if (bluetoothSocket != null) 
						{
							bluetoothSocket.close();
							bluetoothSocket = null;
						}
						// The error is only shown for a connection that had reached the ready
						// state. Failures while connecting were already passed to the protocol
						// through connectError.
						if(m_IsSocketConnectedAndReady)
						{
							if(lastException != null)
							{
								final Exception connectionException = lastException;
								UI_Handler.post(new Runnable() {
									@Override
									public void run() { onErrorMessage(connectionException.getMessage());
									}
								});
							}
							mProtocolHandler.disconnect();
							m_IsSocketConnectedAndReady = false;
						}
					}
					
				}// While(m_isRunningFlag)
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// Exceptions raised outside the per-attempt block, such as while getting the
				// adapter, during the first adapter cycle, or from a close in the finally block,
				// end the worker thread after their message is posted.
				UI_Handler.post(new Runnable() {
					@Override
					public void run() { onErrorMessage(ex.getMessage());
					}
				});
			}
		}	
		
		/**
		 * mInStream.available() is queried on a helper thread while this thread busy-waits for it.
		 * If the query has not finished within 100 ms, or it fails with an IOException, the result
		 * is 0.
		 */
		public int getAvailableBytes() throws Exception
		{
			final int[] availBytes = { 0 };  
			Thread t1 = new Thread(new Runnable() {
			    public void run()
			    {
					try { 
							availBytes[0] = mInStream.available(); 
						} catch (IOException e)  { 
							try {
								throw e;
							} catch (IOException e1) {
								e1.printStackTrace();
							} 
						} 
			    }
			  });  
			t1.start();

			long start = System.currentTimeMillis();
			while(t1.isAlive())
			{
				if( System.currentTimeMillis() -start  >= 100)
				{
					// Give up after 100 ms
					break;
				}
			}
		
			return availBytes[0];
		}
		
		/**
		 * Reads from the streams of the most recent connection, blocking as InputStream.read does.
		 */
		public int read(byte[] connectReadBuffer) throws IOException
		{
			return mInStream.read(connectReadBuffer);
		}

		public void Write_Normal(byte[] dataBuffer) throws Exception
		{
					mOutStream.write(dataBuffer,0,dataBuffer.length);
					
					boolean flushDone = false;
					
					// Returns after a flush completes; a flush that throws ends the write with its
					// exception.
					while(flushDone == false)
					{
						try
						{
							mOutStream.flush();
							flushDone = true;
						}
						catch(Exception ex)
						{
							throw ex;
						}
					}
		}
	}


	///////////////////////////////////////
	/// Listener
	///////////////////////////////////////
	public interface IListener
	{
		/**
		 * Receives values from onTransfertProgress, widened from float.
		 */
		public void onBootloader_onErrorMessage(String message);
		public void onBootloader_uploadBegin();
		public void onBootloader_uploadProgress(double progress);
		public void onBootloader_uploadEnd();
	}
}//class
