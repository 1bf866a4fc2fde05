/*
 * Shows the app and seat version text, a diagnostic panel and the upgrade and log buttons.
 * onResume binds the fragment to the BluetoothConnectionService protocol listener and onPause
 * unbinds it, so protocol callbacks only arrive between those two calls. Connection and hardware
 * callbacks update four state fields, and updateBar turns that state into button enablement, bar
 * colour and status text. A Handler loop started in onCreateView and removed in onDestroyView
 * queues a diagnostic command every 500 ms. The upgrade path runs from the password dialog,
 * through a bootloader-file lookup and the warning dialog, to upload.
 */
package ca.renbevik.xlseat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.renbevik.xlseat.Connection.BluetoothConnectionService;
import ca.renbevik.xlseat.Connection.Bootloader.Bootloader;
import ca.renbevik.xlseat.Connection.Bootloader.BootloaderAppFileItem;
import ca.renbevik.xlseat.Connection.Protocol.Command;
import ca.renbevik.xlseat.Connection.Protocol.E_LINK_COMMAND;
import ca.renbevik.xlseat.Connection.Protocol.IProtocolBase;
import ca.renbevik.xlseat.Connection.Protocol.XLSeat;
import ca.renbevik.xlseat.Dialog.BigWarningDialog;
import ca.renbevik.xlseat.Dialog.PasswordRequiredDialog;
import ca.renbevik.xlseat.Dialog.ReceiveLogsDialog;
import ca.renbevik.xlseat.Helper.ObjQuery;
import ca.renbevik.xlseat.Helper.StringHelper;
import ca.renbevik.xlseat.UI.FontableTextView;

public class InfoFragment extends Fragment implements XLSeat.IUIListener_XLSeat
{
    private MainActivity mMainActivity;
    private PackageInfo mPackageInfo;
    private FontableTextView mTVInfoRight;

    /**
     * "N/A" is shown until a software info reply arrives; reset() restores it.
     */
    private String mLinkSoftwareVersion = "N/A";
    /**
     * -1 means unknown, and updateInfoBarText shows "N/A" for any negative value.
     */
    private int mLinkHardwareVersion = -1;
    /**
     * Both flags start true, so once connected and before any hardware reply updateBar reports the
     * hardware as bricked. Upgrade stays enabled in that state.
     */
    private boolean mIsValidHardware = true;
    private boolean mIsBrickedHardware = true;
    private boolean mIsConnected = false;

    private Button m_btInfo_link_bar_btUpgrade;
    private Button m_btInfo_link_bar_btLog;
    private Button m_btInfo_link_bar_btDiagnostic;
    private LinearLayout m_infoLayout;

    private View m_diagnosticView;

    private ReceiveLogsDialog receiveLogDialog;

    /**
     * Interval in milliseconds, used both for the first post and for every repost.
     */
    private final int DiagnosticRunnableDelay=500;
    private final Runnable diagnosticRunnable = new Runnable()
    {
        public void run()
        {
            // The runnable reposts itself until onDestroyView, so polling continues even with no
            // service or a hidden view. A command is sent only while the diagnostic view is visible.
            if(BluetoothConnectionService.getInstance()!=null)
            {
                // m_diagnosticView is assigned in onCreateView before the first post, which only
                // runs 500 ms later.
                if(m_diagnosticView.getVisibility()==View.VISIBLE)
                {
                    // Each visible tick queues one Comm_Diagnostic command with an empty payload.
                    BluetoothConnectionService.getInstance().ProtocolHandler().addCommand(new Command(E_LINK_COMMAND.Comm_Diagnostic,new byte[0]));
                }
            }
            diagnosticHandler.postDelayed(this, DiagnosticRunnableDelay);
        }
    };
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment,
     * and the runnable runs on that thread.
     */
    private Handler diagnosticHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        mMainActivity = (MainActivity)getActivity();

        try
        {
            // If the lookup fails, the stack trace is printed and mPackageInfo stays null.
            mPackageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        mTVInfoRight = (FontableTextView) v.findViewById(R.id.tvRightInfo);

        // All three rows reuse the same ids (tvMainText, tvSubText), so each lookup is scoped to
        // its own row view.
        View vSupport = v.findViewById(R.id.supportView);
        View vWebsite = v.findViewById(R.id.websiteView);
        View vTechnical = v.findViewById(R.id.technicalView);

        m_btInfo_link_bar_btUpgrade = (Button) v.findViewById(R.id.info_link_bar_btUpgrade);

        FontableTextView tvMainTextSupport = (FontableTextView) vSupport.findViewById(R.id.tvMainText);
        FontableTextView tvSubTextSupport = (FontableTextView) vSupport.findViewById(R.id.tvSubText);

        tvMainTextSupport.setText(R.string.TechTitle);
        tvSubTextSupport.setText(R.string.TechInfo);

        FontableTextView tvMainTextWebsite = (FontableTextView) vWebsite.findViewById(R.id.tvMainText);
        FontableTextView tvSubTextWebsite = (FontableTextView) vWebsite.findViewById(R.id.tvSubText);

        tvMainTextWebsite.setText(R.string.WebTitle);
        tvSubTextWebsite.setText(R.string.WebInfo);

        FontableTextView tvMainTextTechnical = (FontableTextView) vTechnical.findViewById(R.id.tvMainText);
        FontableTextView tvSubTextTechnical = (FontableTextView) vTechnical.findViewById(R.id.tvSubText);

        tvMainTextTechnical.setText(R.string.XLSeatTitle);
        tvSubTextTechnical.setText(R.string.XLSeatInfo);

        m_btInfo_link_bar_btUpgrade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // m_pwd keeps the open password dialog so that the warning dialog's callbacks and
                // closeBootloaderModals can dismiss it.
                m_pwd = PasswordRequiredDialog.show(getActivity(), new PasswordRequiredDialog.IListener()
                {
                    @Override
                    public void onAccept(final String password)
                    {
                        // Takes the first bootloader file whose password equals the entered one,
                        // or null when none does.
                        final BootloaderAppFileItem bootloaderAppFileItem = ObjQuery.firstOrDefault(Bootloader.getAllBootloaderFIles(), new ObjQuery.IPredicate<BootloaderAppFileItem>()
                        {
                            @Override
                            public boolean predicate(BootloaderAppFileItem bootloaderAppFileItem)
                            {
                                // An empty password never matches a file's own password.
                                return !password.equals("") && bootloaderAppFileItem.getPassword().equals(password);
                            }
                        });

                        if(bootloaderAppFileItem == null)
                            Toast.makeText(mMainActivity.getApplicationContext(), R.string.NoAvailableFile, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Nothing is uploaded until the user accepts this warning; m_bwd keeps
                            // it so that onPause can dismiss it.
                            m_bwd=BigWarningDialog.show(mMainActivity, new BigWarningDialog.IListener()
                            {
                                @Override
                                public void onInitializeArgs(Bundle args)
                                {
                                    // The installed version is read when the dialog initialises,
                                    // so it reflects the latest software info reply.
                                    args.putString("InstalledVersion",mLinkSoftwareVersion);
                                    args.putString("NextVersion",bootloaderAppFileItem.getSoftwareVersion());
                                }

                                @Override
                                public void onAccept()
                                {
                                    // Accepting closes the password dialog as well, so both
                                    // references end up null.
                                    if(m_pwd!=null) {
                                        m_pwd.dismiss();
                                        m_pwd = null;
                                    }

                                    // The upload is skipped silently when no service instance
                                    // exists.
                                    if (BluetoothConnectionService.getInstance() != null)
                                        BluetoothConnectionService.getInstance().upload(bootloaderAppFileItem);

                                    m_bwd=null;
                                }

                                @Override
                                public void onCancel()
                                {
                                    if(m_pwd!=null) {
                                        m_pwd.dismiss();
                                        m_pwd = null;
                                    }
                                    m_bwd=null;
                                }
                            }, BigWarningDialog.EWindowType.WARNING_FORCEUPDATE_BOOTLOADER, null, true, getString(R.string.General_UpdateXLSeat));
                        }
                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
            }
        });

        // The info layout and the diagnostic view are shown as alternatives, and the diagnostic
        // poll only sends commands while the diagnostic view is visible.
        m_infoLayout = (LinearLayout) v.findViewById(R.id.infoLayout);
        m_diagnosticView=v.findViewById(R.id.infoDiagnostic);
        m_diagnosticView.findViewById(R.id.btnQuit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_diagnosticView.setVisibility(View.GONE);
                m_infoLayout.setVisibility(View.VISIBLE);
            }
        });

        m_btInfo_link_bar_btDiagnostic = (Button) v.findViewById(R.id.info_link_bar_btDiagnostic);
        m_btInfo_link_bar_btDiagnostic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_diagnosticView.setVisibility(View.VISIBLE);
                m_infoLayout.setVisibility(View.GONE);
            }
        });

        m_btInfo_link_bar_btLog= (Button) v.findViewById(R.id.info_link_bar_btLog);

        m_btInfo_link_bar_btLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getFragmentManager();

                receiveLogDialog = new ReceiveLogsDialog();
                Bundle args = new Bundle();

                // The dialog spans the full width and half the screen height, starting a quarter
                // of the way down. For a height of 1920 this gives y = 480 and a height of 960.
                Display display = ((WindowManager)MainActivity.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int width = size.x;
                int height = size.y;

                // The cycles value is passed as an empty string here.
                args.putString("CyclesValue", "");
                args.putString("LinkVersionValue", mLinkSoftwareVersion);
                args.putInt(getString(R.string.ARGS_POS_X), 0);
                args.putInt(getString(R.string.ARGS_POS_Y), Math.round(height * 0.25f));
                args.putInt(getString(R.string.ARGS_WIDTH), width);
                args.putInt(getString(R.string.ARGS_HEIGHT), Math.round(height * 0.5f));
                args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

                receiveLogDialog.setArguments(args);

                receiveLogDialog.show(fm, "dialog");

                // The listener is attached after show(); only non-empty messages are displayed,
                // through runOnUiThread.
                receiveLogDialog.setOnDismissDialogEventListener(new ReceiveLogsDialog.OnDismissDialogEventListener()
                {
                    @Override
                    public void onEvent(final String Message)
                    {
                        if(Message != null && Message.length() > 0)
                        {
                            MainActivity.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    UiUtil.showMessage(Message);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Fills the text with the defaults before any protocol reply.
        updateInfoBarText();

        // First request goes out after DiagnosticRunnableDelay. The loop then keeps itself alive
        // until onDestroyView removes it.
        StartDiagnosticTask();

        return v;
    }

    /**
     * Each call posts another chain of this runnable; removeCallbacks in onDestroyView removes
     * every pending post of it.
     */
    public void StartDiagnosticTask() {
        diagnosticHandler.postDelayed(diagnosticRunnable, DiagnosticRunnableDelay);
    }

    @Override
    public void onDestroyView()
    {
        // Removed before super so that no tick runs against a destroyed view.
        diagnosticHandler.removeCallbacks(diagnosticRunnable);
        super.onDestroyView();
    }

    /**
     * References to the open upgrade dialogs, null when none is showing.
     */
    private PasswordRequiredDialog m_pwd = null;
    private BigWarningDialog m_bwd = null;

    public void closeBootloaderModals()
    {
        if(m_pwd!=null) {
            m_pwd.dismiss();
            m_pwd=null;
        }

        if(m_bwd!=null) {
            m_bwd.dismiss();
            m_bwd=null;
        }
    }

    @Override
    public void onPause()
    {
        // Closes any open upgrade dialogs before unbinding, so no upgrade can be accepted while
        // paused.
        closeBootloaderModals();

        BluetoothConnectionService.getInstance().unbindProtocolListener(this);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BluetoothConnectionService.getInstance().bindProtocolListener(this);
    }

    /**
     * Any hardware info reply clears the bricked flag. Validity then depends only on isXLSeat.
     */
    @Override
    public void onReceive_HardwareInfo(boolean isXLSeat, int rawHardwareRevision, int hardwareVersion)
    {
        mLinkHardwareVersion = hardwareVersion;
        mIsValidHardware = isXLSeat;
        mIsBrickedHardware = false;
        updateBar();
    }

    @Override
    public void onReceive_SoftwareInfo(String softwareVersion)
    {
        mLinkSoftwareVersion = softwareVersion;
        updateInfoBarText();
        updateBar();
    }

    @Override
    public void onReceive_DiagnosticData(DiagnosticData diagnosticData)
    {
        // A reply may arrive after the view is gone, so the text is only set while
        // m_diagnosticView exists.
        if(m_diagnosticView!=null)
        {
            ((TextView)m_diagnosticView.findViewById(R.id.tvRawData)).setText(diagnosticData.toString());
        }
    }

    /**
     * Builds three label/value lines: app version, seat software version and seat hardware
     * version.
     */
    private void updateInfoBarText()
    {
        final String AppVersionText = getString(R.string.InfoFragment_AppVersion);
        // Reads versionName from the package info fetched in onCreateView.
        final String AppVersionValue = mPackageInfo.versionName;

        final String XLSeatSoftwareText = "\n" + getString(R.string.InfoFragment_XLSeatSoftware);
        final String XLSeatSoftwareValue = mLinkSoftwareVersion;

        final String XLSeatHardwareText = "\n" + getString(R.string.InfoFragment_XLSeatHardware);
        final String XLSeatHardwareValue = (mLinkHardwareVersion >= 0) ? String.valueOf(mLinkHardwareVersion) : "N/A";

        StringBuilder stringBuilder = StringHelper.Concatenate(AppVersionText, AppVersionValue, XLSeatSoftwareText, XLSeatSoftwareValue, XLSeatHardwareText, XLSeatHardwareValue);

        mTVInfoRight.setText(stringBuilder);
    }

    @Override
    public void onConnect(IProtocolBase instance)
    {
        // A new connection clears any versions and flags left over from an earlier link.
        mIsConnected = true;
        reset();
        updateBar();
    }

    @Override
    public void onConnectError(IProtocolBase instance, Exception e)
    {
        // A connection error or a new attempt keeps the last known versions; only onConnect and
        // onDisconnect call reset().
        mIsConnected = false;
        updateBar();
    }

    @Override
    public void onConnecting(IProtocolBase instance, int retryNb)
    {
        mIsConnected = false;
        updateBar();
    }

    @Override
    public void onDisconnect(IProtocolBase instance)
    {
        mIsConnected = false;
        reset();
        updateBar();
    }

    /**
     * Restores the pre-reply defaults: unknown versions, and hardware assumed valid but bricked.
     */
    private void reset()
    {
        mLinkHardwareVersion    = -1;
        mLinkSoftwareVersion    = "N/A";
        mIsValidHardware        = true;
        mIsBrickedHardware      = true;
    }

    /**
     * Worked cases. Connected with no hardware reply: upgrade and log are enabled, the bar is red
     * and the status reads bricked. After a reply with isXLSeat false: both buttons are disabled,
     * the bar is red and the status reads invalid. Disconnected: both buttons are disabled, the
     * bar is normal and the text is empty.
     */
    public void updateBar()
    {
        m_btInfo_link_bar_btUpgrade.setEnabled(mIsConnected && (mIsValidHardware || mIsBrickedHardware));
        m_btInfo_link_bar_btLog.setEnabled(mIsConnected && mIsValidHardware);

        if(mIsConnected && (!mIsValidHardware || mIsBrickedHardware))
        {
            mMainActivity.changeBarColorToRed();
        }
        else
        {
            mMainActivity.changeBarColorToNormal();
        }

        // Invalid hardware takes precedence over bricked in the status text.
        if(mIsConnected && !mIsValidHardware)
        {
            mMainActivity.changeLeftStatusBarText(getString(R.string.HardwareIsInvalid));
        }
        else if(mIsConnected && mIsBrickedHardware)
        {
            mMainActivity.changeLeftStatusBarText(getString(R.string.HardwareIsBricked));
        }
        else
        {
            mMainActivity.changeLeftStatusBarText("");
        }

        updateInfoBarText();
    }
}
