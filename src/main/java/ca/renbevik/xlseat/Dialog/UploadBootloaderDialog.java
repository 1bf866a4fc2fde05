/*
 * Shows a progress dialog for a bootloader upload that the user cannot close. show() measures the
 * display, then passes the geometry through the argument Bundle: full width, half the screen
 * height, starting a quarter of the way down. It returns the instance so the caller can drive
 * setTitle and updateProgressBar. Every dismissal, including one made from code after a finished
 * upload, calls the listener's onCancel.
 */
package ca.renbevik.xlseat.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.xlseat.MainActivity;
import ca.renbevik.xlseat.R;

public class UploadBootloaderDialog extends DialogFragment {
    /**
     * Bundle keys written by show() and read back in onCreateDialog.
     */
    public static final String ARGUMENT_POS_X = "PosX";
    public static final String ARGUMENT_POS_Y = "PosY";
    public static final String ARGUMENT_WIDTH = "Width";
    public static final String ARGUMENT_HEIGHT = "Height";
    public static final String ARGUMENT_DIM_AMOUNT = "DimAmount";

    private ProgressBar mPbProgress;
    private TextView tvTitle;
    /**
     * Set directly by show() rather than through the Bundle; stays null if the dialog is built any
     * other way, and onDismiss then does nothing.
     */
    private IListener mListener;

    public interface IListener {
        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        MainActivity activity = (MainActivity) getActivity();

        // Inflate the layout to use as dialog or embedded fragment
        LayoutInflater inflater = activity.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View mView = inflater.inflate(R.layout.dialogfragment_uploadbootloader, null);

        mPbProgress = (ProgressBar)mView.findViewById(R.id.uploadbootloader_prgBar);
        // A maximum of 100 matches updateProgressBar, which scales a fraction to a percentage.
        mPbProgress.setMax(100);

        tvTitle = (TextView)mView.findViewById(R.id.uploadbootloader_tvTitle);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mView);
        // Back presses and outside touches do not close the dialog, so only a dismiss() call from
        // code ends it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.x = args.getInt(ARGUMENT_POS_X);
        wmlp.y = args.getInt(ARGUMENT_POS_Y);
        wmlp.width = args.getInt(ARGUMENT_WIDTH);
        wmlp.height = args.getInt(ARGUMENT_HEIGHT);
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.flags  |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mListener != null)
            mListener.onCancel();
    }

    /**
     * tvTitle is assigned in onCreateDialog, so this must be called only after the dialog has been
     * created.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * Expects a fraction from 0 to 1. For example, 0.375 becomes 37 because the int cast
     * truncates.
     */
    public void updateProgressBar(double v) {
        mPbProgress.setProgress((int)(v * 100.0));
    }

    /**
     * Example on a 1080×1920 display: x 0, y 480, width 1080, height 960.
     */
    public static UploadBootloaderDialog show(Activity activity, IListener listener) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        UploadBootloaderDialog ubDialog = new UploadBootloaderDialog();
        ubDialog.mListener = listener;

        Bundle bundle = new Bundle();
        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        int width, height;
        display.getSize(p);
        width = p.x;
        height = p.y;

        bundle.putInt(ARGUMENT_POS_X, 0);
        bundle.putInt(ARGUMENT_POS_Y, Math.round(height * 0.25f));
        bundle.putInt(ARGUMENT_WIDTH, width);
        bundle.putInt(ARGUMENT_HEIGHT, Math.round(height * 0.50f));
        bundle.putFloat(ARGUMENT_DIM_AMOUNT, 0.75f);

        ubDialog.setArguments(bundle);
        ubDialog.show(fragmentManager, "dialog");

        return ubDialog;
    }
}
