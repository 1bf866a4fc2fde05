/*
 * Hosts the main screen: it lays out a status bar and an info fragment, turns Bluetooth connection
 * and protocol events into status bar text and colour changes, and runs a firmware update through
 * a warning dialog and a progress dialog. onStart binds this activity as listener on the
 * BluetoothConnectionService singleton and starts the service; onStop stops it and then unbinds.
 * Hardware info must arrive before software info for the deprecation check to run, and that check
 * runs at most once per connection. Storage and Bluetooth permissions are requested at creation,
 * and bootloader files are set up once storage access is settled.
 */
package ca.renbevik.xlseat;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.renbevik.xlseat.AdaptStd.AdaptAppConst;
import ca.renbevik.xlseat.Connection.BluetoothConnectionService;
import ca.renbevik.xlseat.Connection.Bootloader.Bootloader;
import ca.renbevik.xlseat.Connection.Bootloader.BootloaderAppFileItem;
import ca.renbevik.xlseat.Connection.Bootloader.EFileStatus;
import ca.renbevik.xlseat.Connection.Protocol.IProtocolBase;
import ca.renbevik.xlseat.Connection.Protocol.XLSeat;
import ca.renbevik.xlseat.Dialog.BigWarningDialog;
import ca.renbevik.xlseat.Dialog.UploadBootloaderDialog;
import ca.renbevik.xlseat.UI.FontableButton;

import java.text.DecimalFormat;

public class MainActivity extends Activity implements BluetoothConnectionService.IListener, XLSeat.IUIListener_XLSeat
{
	/**
	 * Most recently created instance, returned by getActivity so helpers such as
	 * UiUtil.showMessage can post work to its UI thread; it stays null until the first onCreate.
	 */
	private static Activity m_self = null;

	/** Ui elements. **/
	private UploadBootloaderDialog mUploadBootloaderDialog = null;
	/**
	 * Update warning dialog; set back to null when it is accepted, cancelled or dismissed in
	 * onPause.
	 */
	private BigWarningDialog m_bwd = null;
	private FontableButton mBTStatus;
	private TextView m_tvTitleBarText;
	private FrameLayout mFlBar;
	/**
	 * Set once the deprecation check has run for the current connection; onConnect resets it
	 * together with mHardwareVersion.
	 */
	private boolean mFirstVersionReceived = false;
	/**
	 * Hardware version taken from the latest hardware info, or -1 until such info arrives after a
	 * connect.
	 */
	private int mHardwareVersion = -1;

	public static Activity getActivity()
	{
		return m_self;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_self = this;
		setContentView(R.layout.activity_main);
		mBTStatus = (FontableButton) findViewById(R.id.activity_main_btStatusButton);
		mFlBar = (FrameLayout) findViewById(R.id.activity_main_flBar);
		m_tvTitleBarText = (TextView) findViewById(R.id.activity_main_titleBarText);

		ImageView adaptFolioIcon = (ImageView) findViewById(R.id.activity_main_ivAdaptFolio);
		adaptFolioIcon.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Only the press of a tap starts the app; its move and release events are consumed.
				if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
					return true;
				final String packageName = AdaptAppConst.APP_ADAPTFOLIO_PACKAGE;
				Intent intent = MainActivity.this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
				// An app that is not installed has no launch intent, so the store page for that
				// package id is opened instead.
				if (intent == null)
				{
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		});

		// Puts the info fragment in the placeholder; replace discards any fragment already there.
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.activity_main_llPlaceholder, new InfoFragment());
		ft.commit();

		changeLeftStatusBarText("");
		
		mBTStatus.setText("");

		// When no permission is missing, this call sets up the bootloader files at once instead of
		// asking.
		requestAppPermissions();
	}

	@Override
	protected void onPause()
	{
		// Drops the update warning when the activity leaves the foreground, so no stale dialog
		// stays open.
		if (m_bwd != null)
		{
			m_bwd.dismiss();
			m_bwd = null;
		}
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		// Binds before starting so that events raised during start reach this listener; onStop
		// does the reverse order.
		BluetoothConnectionService.getInstance().bindProtocolListener(this);
		BluetoothConnectionService.start(this);
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		BluetoothConnectionService.stop();
		BluetoothConnectionService.getInstance().unbindProtocolListener(this);
		super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	public void changeStatusBarText(final int iStringId)
	{
		changeStatusBarText(getString(iStringId));
	}

	public void changeStatusBarText(final String szMessage)
	{
		// Status text is always shown upper case, including resource strings passed through the
		// int overload.
		mBTStatus.setText(szMessage.toUpperCase());
	}

	public void changeLeftStatusBarText(final String szMessage)
	{
		m_tvTitleBarText.setText(szMessage);
	}

	public void changeBarColorToRed()
	{
		mFlBar.setBackground(getResources().getDrawable(R.drawable.ab_gradient_red));
	}

	public void changeBarColorToNormal()
	{
		mFlBar.setBackground(getResources().getDrawable(R.drawable.ab_gradient_purple));
	}

	@Override
	public void onConnect(IProtocolBase btCom)
	{
		// A new connection restarts the version check, so software info is ignored until fresh
		// hardware info sets the version again.
		mFirstVersionReceived = false;
		mHardwareVersion = -1;
		changeLeftStatusBarText("");
		changeStatusBarText(R.string.StatusRight_Connected);
		changeBarColorToNormal();
	}

	@Override
	public void onConnectError(IProtocolBase btCom, Exception e)
	{

	}

	@Override
	public void onConnecting(IProtocolBase btCom, int numTried)
	{
		changeLeftStatusBarText("");
		// The attempt count is appended: attempt 3 shows the connecting text followed by " (3)".
		changeStatusBarText(getString(R.string.StatusRight_Connecting) + String.format(" (%d)", numTried));
		changeBarColorToNormal();
	}
	
	@Override
	public void onDisconnect(IProtocolBase btCom)
	{
		changeLeftStatusBarText("");
		changeStatusBarText(R.string.StatusRight_Disconnected);
		changeBarColorToNormal();
	}
	
	@Override
	public void onReceive_HardwareInfo(boolean isXLSeat, int rawHardwareRevision, int hardwareVersion)
	{
		mHardwareVersion = hardwareVersion;
	}

	@Override
	public void onReceive_SoftwareInfo(final String szSoftwareVersion)
	{
		// Runs once per connection and only after hardware info has set a version of 0 or more.
		// Software info that arrives earlier is skipped without setting the flag, so a later copy
		// is still checked.
		if (!mFirstVersionReceived && mHardwareVersion >= 0)
		{
			final BootloaderAppFileItem versionStatus = Bootloader.getVersionStatus(mHardwareVersion, szSoftwareVersion);
			final BootloaderAppFileItem newSoftwareVersion = Bootloader.getLatestUpdateVersionStatus(mHardwareVersion);
			// Offers the update when Bootloader does not know the running version or marks it
			// DEPRECATED, and only if a newer file exists for this hardware version.
			if ((versionStatus == null || versionStatus.getFileStatus() == EFileStatus.DEPRECATED) && newSoftwareVersion != null)
				m_bwd = BigWarningDialog.show(this, new BigWarningDialog.IListener()
					{
						@Override
						public void onAccept()
						{
							if (BluetoothConnectionService.getInstance() != null)
								BluetoothConnectionService.getInstance().upload(newSoftwareVersion);
							m_bwd = null;
						}


						@Override
						public void onCancel()
						{
							m_bwd = null;
						}

						@Override
						public void onInitializeArgs(Bundle args) {}
					},
					BigWarningDialog.EWindowType.WARNING_XLSEAT_DEPRECATED,
					null,
					true,
					getString(R.string.General_UpdateXLSeat));
			// The flag is set whether or not the dialog appeared, so later software info on the
			// same connection is not checked again.
			mFirstVersionReceived = true;
		}
	}
	
	@Override
	public void onReceive_DiagnosticData(DiagnosticData diagnosticData)
	{
		
	}

	@Override
	public void onBootloader_uploadBegin()
	{
		changeStatusBarText(R.string.StatusRight_Uploading);
		// The progress dialog stays up until uploadEnd or a cancel; cancelling only drops the
		// reference, so later progress updates skip it.
		mUploadBootloaderDialog = UploadBootloaderDialog.show(this, new UploadBootloaderDialog.IListener()
		{
			@Override
			public void onCancel()
			{
				mUploadBootloaderDialog = null;
			}
		});
	}

	@Override
	public void onBootloader_uploadProgress(final double percent)
	{
		if (mUploadBootloaderDialog != null)
		{
			mUploadBootloaderDialog.updateProgressBar(percent);
			// percent is a fraction: 0.4567 becomes 45.67 and shows as "45.67 %", and 1 shows as
			// "100.00 %".
			final DecimalFormat df = new DecimalFormat("####0.00");
			mUploadBootloaderDialog.setTitle(df.format(percent * 100) + " %");
		}
	}

	@Override
	public void onBootloader_uploadEnd()
	{
		if (mUploadBootloaderDialog != null)
		{
			mUploadBootloaderDialog.dismiss();
			mUploadBootloaderDialog = null;
		}

		// The status goes back to connected when the upload ends.
		changeStatusBarText(R.string.StatusRight_Connected);
	}

	@Override
	public void onBootloader_onErrorMessage(String errMessage)
	{
		if (errMessage != null)
			Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request code for the one permission request; onRequestPermissionsResult matches results
	 * against it.
	 */
	private static final int PERMISSION_STORAGE = 0;

	private void requestAppPermissions()
	{
		if (!shouldAskPermission())
		{
			Bootloader.setupBootloaderFiles(getApplicationContext());
			return;
		}

		// From API 31 the same request also asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)//version 31
			MainActivityPermissionApi.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_STORAGE);
		else
			MainActivityPermissionApi.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_STORAGE);
	}

	private boolean shouldAskPermission()
	{
		// API 31 and above checks six permissions and returns here, so the next branch only covers
		// API 23 to 30.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)//version 31
			return MainActivityPermissionApi.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;


		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			return MainActivityPermissionApi.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| MainActivityPermissionApi.checkPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED;

		// Up to API 22 permissions are granted at install time, so nothing is asked.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_STORAGE:
				// Only the READ_EXTERNAL_STORAGE result decides setup: it runs when that
				// permission is granted, or on API above 32 even when denied. If that permission
				// is not among the results, setup does not run from here.
				for (int i = 0; i < permissions.length; i++)
					if (permissions[i].compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0)
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
							Bootloader.setupBootloaderFiles(getApplicationContext());
						else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
							Bootloader.setupBootloaderFiles(getApplicationContext());
					}
				break;

			default:
				break;
		}
	}
}
