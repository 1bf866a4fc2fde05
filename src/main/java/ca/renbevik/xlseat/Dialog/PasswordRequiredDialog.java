/*
 * Shows a password prompt as a dialog fragment laid out as a full-width strip near the top of the
 * screen. show() stores the listener, measures the display, and puts position, size and dim amount
 * into the arguments; onCreateDialog reads them back to size the window. The keyboard action and
 * the OK button share the same accept path: read the field, notify the listener if present, then
 * dismiss.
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
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ca.renbevik.xlseat.MainActivity;
import ca.renbevik.xlseat.R;

/**
 * Single-field password prompt. The text goes to IListener.onAccept, and a framework cancel goes
 * to IListener.onCancel. The listener is set by show(), and is null in an instance the framework
 * recreates.
 */
public class PasswordRequiredDialog extends DialogFragment {

    //=============================================================================
    // Fields / Properties
    //=============================================================================

    private IListener mListener;

    //=============================================================================
    // Attributes
    //=============================================================================

    static public final String ARGUMENT_HEIGHT = "Height";
    static public final String ARGUMENT_WIDTH = "Width";
    static public final String ARGUMENT_POS_X = "PosX";
    static public final String ARGUMENT_POS_Y = "PosY";
    static public final String ARGUMENT_DIM_AMOUNT = "DimAmount";
    /**
     * onCreateDialog reads this key, but show() never puts it, so dialogs opened through show()
     * use the default TYPE_TEXT_VARIATION_PASSWORD.
     */
    static public final String ARGUMENT_INPUT_TYPE = "InputType";

    /**
     * Both views are assigned in onCreateDialog and read by the listeners created there.
     */
    private EditText m_etPassword;
    private Button m_btnOK;

    //=============================================================================
    // Interfaces
    //=============================================================================

    public interface IListener {
        void onAccept(String password);
        void onCancel();
    }

    //=============================================================================
    // Methods
    //=============================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Set Arguments
        Bundle args = getArguments();

        // Setup Activity
        MainActivity act = (MainActivity)getActivity();
        LayoutInflater inflater = act.getLayoutInflater();
        View password_required_dialog_layout = inflater.inflate(R.layout.password_required_dialog_layout, null);

        m_etPassword = (EditText) password_required_dialog_layout.findViewById(R.id.etPassword);
        m_btnOK = (Button) password_required_dialog_layout.findViewById(R.id.password_required_dialog_btnOK);

        final int input_type = args.getInt(ARGUMENT_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Only the numeric password variation changes the field; any other value keeps the input
        // type set in the layout.
        if (InputType.TYPE_NUMBER_VARIATION_PASSWORD == input_type) {
            m_etPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Set the button label, and the type of keyboard we want, etc..
        m_etPassword.setImeActionLabel(getString(R.string.General_Accept), KeyEvent.KEYCODE_ENTER);
        // Show a Go button on the keyboard.
        m_etPassword.setImeOptions(EditorInfo.IME_ACTION_GO);


        // Whenever the Go button is pressed (either the keyboard one or our own)
        // we want the "actionid" as well as the Enter key aka KeyEvent.KEYCODE_ENTER
        m_etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This path consumes the event, calls the listener and closes the dialog, as the OK
                // button does.
                if ((actionId == EditorInfo.IME_ACTION_GO)
                        || (actionId == KeyEvent.KEYCODE_ENTER)) {

                    if (mListener != null)
                        mListener.onAccept(m_etPassword.getEditableText().toString());
                    dismiss();

                    return true;
                }
                // Returning false for any other action leaves the event to the default handling.
                return false;
            }
        });

        m_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onAccept(m_etPassword.getEditableText().toString());
                dismiss();
            }
        });

        // Uses a plain Dialog with the inflated layout rather than a builder, so the OK button is
        // the only button shown.
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(password_required_dialog_layout);

        // Set Background
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // x and y are absolute offsets from the top-left corner because of the TOP|LEFT gravity;
        // show() gives (0, 20).
        layoutParams.x =        args.getInt(ARGUMENT_POS_X);
        layoutParams.y =        args.getInt(ARGUMENT_POS_Y);
        layoutParams.width =    args.getInt(ARGUMENT_WIDTH);
        layoutParams.height =   args.getInt(ARGUMENT_HEIGHT);
        layoutParams.gravity =  Gravity.TOP | Gravity.LEFT;
        layoutParams.dimAmount = args.getFloat(ARGUMENT_DIM_AMOUNT);

        // Lets the window extend beyond the screen decor instead of being shrunk to fit.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }

    /**
     * The framework calls onCancel for a back-key cancel or a tap outside, but not for dismiss(),
     * so the accept paths never reach the listener's onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog){
        if (mListener != null)
            mListener.onCancel();
        super.onCancel(dialog);
    }

    /**
     * The window type and listener are not kept in the arguments; a recreated instance keeps its
     * size and position but has no listener.
     */
    static public PasswordRequiredDialog show(Activity act, IListener cbIntf) {
        FragmentManager fm = act.getFragmentManager();

        PasswordRequiredDialog dialog = new PasswordRequiredDialog();
        dialog.mListener = cbIntf;

        Bundle args = new Bundle();

        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        args.putString("PasswordRequired", "");
        args.putInt(ARGUMENT_POS_X, 0);
        args.putInt(ARGUMENT_POS_Y, 20);

        // Full display width at x=0. On a 1280x800 display the window is 1280 wide and
        // Math.round(800*0.25)=200 tall, starting 20 px from the top.
        args.putInt(ARGUMENT_WIDTH, width);
        // Use a quarter of the screen height
        args.putInt(ARGUMENT_HEIGHT, Math.round(height * 0.25f));
        args.putFloat(ARGUMENT_DIM_AMOUNT, 0.75f);

        // Set Arguments
        dialog.setArguments(args);

        // Show
        dialog.show(fm, "dialog");

        // Returned right after the show transaction is queued, before onCreateDialog has run.
        return dialog;

    }

}
