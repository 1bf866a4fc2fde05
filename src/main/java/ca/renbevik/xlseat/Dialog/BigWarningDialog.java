/*
 * Builds a warning dialog fragment whose title, body and button text depend on one of three window
 * types. show() measures the display and status bar, lets the listener seed the argument bundle,
 * then stores geometry, modality, dim amount, type and accept-text override in the arguments.
 * onCreateDialog reads those arguments back to fill the layout and size the window. The static
 * span helpers use getTextIndexes to find every non-overlapping occurrence of a marker or phrase,
 * then attach image, typeface, bold, colour or size spans over those ranges. Button presses go to
 * the listener, if one is set, and then dismiss the dialog.
 */
package ca.renbevik.xlseat.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ca.renbevik.xlseat.Helper.StringHelper;
import ca.renbevik.xlseat.MainActivity;
import ca.renbevik.xlseat.R;
import ca.renbevik.xlseat.UI.CustomTypefaceSpan;
import ca.renbevik.xlseat.UI.FontableButton;
import ca.renbevik.xlseat.UI.FontableTextView;

import java.util.ArrayList;

/**
 * Every dialog built here is placed with TOP|LEFT gravity at pixel coordinates taken from its
 * arguments, so its position is absolute rather than centred.
 */
public class BigWarningDialog extends DialogFragment {

    //=============================================================================
    // Fields / Properties
    //=============================================================================

    private IListener mListener;
    /**
     * Both fields are set by show(). Only the window type is also kept in the arguments, so an
     * instance the framework recreates has its type back and a null listener.
     */
    private EWindowType mWindowType;

    //=============================================================================
    // Constants
    //=============================================================================

    static public final String NEWLINE = System.getProperty("line.separator");
    /**
     * Always two '\n' characters, unlike NEWLINE, which follows the platform line separator.
     */
    static public final String NEWLINEDOUBLE = "\n\n";

    /**
     * Marker text that DoTextFormatting covers with the ADAPT FOLIO drawable; the characters stay
     * in the string, but an ImageSpan draws the icon in their place.
     */
    static public final String TEXT_APP_PORTFOLIO_ICON = "(APP_FOLIO_ICON)";

    /**
     * Keys shared by show() and onCreateDialog; if the listener puts a key with the same name in
     * onInitializeArgs, show() overwrites it afterwards.
     */
    static public final String ARGUMENT_HEIGHT = "Height";
    static public final String ARGUMENT_WIDTH = "Width";
    static public final String ARGUMENT_POS_X = "PosX";
    static public final String ARGUMENT_POS_Y = "PosY";
    static public final String ARGUMENT_MODAL = "Modal";
    static public final String ARGUMENT_DIM_AMMOUNT = "DimAmmount";
    static public final String ARGUMENT_WINDOW_TYPE = "WindowType";
    /**
     * Read only for WARNING_FORCEUPDATE_BOOTLOADER. show() never puts these keys, so they reach
     * the bundle only through the listener's onInitializeArgs; otherwise getString returns null
     * for them.
     */
    static public final String ARGUMENT_DEPRECATED_INSTALLEDVERSION = "InstalledVersion";
    static public final String ARGUMENT_DEPRECATED_NEXTVERSION = "NextVersion";
    static public final String ARGUMENT_BUTTON_OVERRIDE_ACCEPTTEXT = "OverrideAcceptText";

    //=============================================================================
    // Enums
    //=============================================================================

    public enum EWindowType {
        WARNING_XLSEAT_DEPRECATED,
        WARNING_APP_NOT_PREVIOUSLY_BOOTED,
        WARNING_FORCEUPDATE_BOOTLOADER
    }

    //=============================================================================
    // Interfaces
    //=============================================================================

    public interface IListener {
        /**
         * Called synchronously by show() on the new bundle, before show() adds its own keys, so
         * the listener can supply extra arguments such as the version strings.
         */
        void onInitializeArgs(Bundle args);
        /**
         * onAccept and onCancel run before dismiss() when Accept or Decline is pressed; this class
         * does not override onCancel, so a back-key cancel reaches neither of them.
         */
        void onAccept();
        void onCancel();
    }

    //=============================================================================
    // Methods
    //=============================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set Activity
        final MainActivity activity = (MainActivity)getActivity();

        // Set Arguments
        Bundle args = getArguments();
        // Replaces the value that show() put in the field with the one from the arguments; for a
        // freshly shown dialog the two are the same.
        mWindowType = (EWindowType) args.getSerializable(ARGUMENT_WINDOW_TYPE);

        // Set inflater / Dialog
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because dialog.setContentView attaches the view further
        // down.
        View layout = inflater.inflate(R.layout.dialogfragment_big_warning_pop_up, null);

        FontableTextView tvTitle =      (FontableTextView)layout.findViewById(R.id.tvTitle);
        FontableTextView tvMainText =   (FontableTextView)layout.findViewById(R.id.tvMainText);
        FontableButton btnDecline =     (FontableButton)layout.findViewById(R.id.btnDecline);
        FontableButton btnAccept =      (FontableButton)layout.findViewById(R.id.btnAccept);

        // Each button checks for a null listener, so on a recreated instance a press still
        // dismisses the dialog.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( mListener != null) {
                    mListener.onCancel();
                }
                dismiss();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( mListener != null) {
                    mListener.onAccept();
                }
                dismiss();
            }
        });


        // Get Warning Type
        SpannableString title = null;
        SpannableString mainText = null;
        // Each branch only sets title and mainText and adjusts button text; a null mWindowType
        // matches no branch, so both text views then receive null.
        if (mWindowType == EWindowType.WARNING_XLSEAT_DEPRECATED){

            title = new SpannableString("( ! ) ASENTO VERSION DEPRECATED ( ! )");

            String updateButtonText = getString(R.string.General_UpdateXLSeat);

            mainText = new SpannableString(
                    StringHelper.Concatenate(   "The current version of the ASENTO software is deprecated or obsolete.",
                                                " Press \"", updateButtonText, "\" to install the updated version.",
                                                NEWLINE,
                                                NEWLINE,
                                                "",
                                                NEWLINEDOUBLE,
                                                "For additional information or assistance, please contact technical support: 1.800.555.0100.")
            );

            // The needle is the whole title, so getTextIndexes finds a single match at index 0 and
            // the entire title becomes bold.
            SetToBold(title, "( ! ) ASENTO VERSION DEPRECATED ( ! )");

            // Runs after SetToBold, so the title keeps its bold span and also gets any icon or
            // app-name spans; a span added later does not remove an earlier one.
            DoTextFormatting(activity, title);
            DoTextFormatting(activity, mainText);

            String btnUpdateXLSeatText = getString(R.string.General_UpdateXLSeat);
            SpannableString btnUpdateXLSeat = new SpannableString(btnUpdateXLSeatText);
            DoTextFormatting(activity, btnUpdateXLSeat);

        }
        else if (mWindowType == EWindowType.WARNING_APP_NOT_PREVIOUSLY_BOOTED){

            title = new SpannableString("THANK YOU FOR YOUR PURCHASE!");

            mainText = new SpannableString(
                    StringHelper.Concatenate(   "We appreciate your business and would like to welcome you to the ASENTO IT application.",
                                                NEWLINE,
                                                "To ensure proper use and ease of installation, please watch the short tutorial that explains the features of this software. We also suggest you use the ADAPT FOLIO app ",
                                                TEXT_APP_PORTFOLIO_ICON,
                                                " to retrieve your full color installation manual. Please take the time to read through each of the steps to ensure your installation goes as smoothly as possible.",
                                                NEWLINEDOUBLE,
                                                "If you have any questions or concern,",
                                                NEWLINE,
                                                "please contact our toll free tech support: 800.555.0100 or by email: support@vendor.example")
            );

            SetToBold(title, "THANK YOU FOR YOUR PURCHASE!");

            DoTextFormatting(activity, title);
            DoTextFormatting(activity, mainText);

            // Added after formatting; the URL spans for email addresses only respond to taps
            // because of the LinkMovementMethod set below.
            Linkify.addLinks(mainText, Linkify.EMAIL_ADDRESSES);


            // This branch forces Accept to be visible; the other branches leave the visibility the
            // layout was inflated with.
            btnAccept.setVisibility(View.VISIBLE);


            String btnStartXLSeatText = getString(R.string.Start_XLSeat);
            SpannableString btnStartXLSeat = new SpannableString(btnStartXLSeatText);
            DoTextFormatting(activity, btnStartXLSeat);

        }
        else if (mWindowType == EWindowType.WARNING_FORCEUPDATE_BOOTLOADER) {

            // These values come from the listener's onInitializeArgs, because show() does not set
            // them.
            String installedVersion = args.getString(ARGUMENT_DEPRECATED_INSTALLEDVERSION);
            String nextVersion = args.getString(ARGUMENT_DEPRECATED_NEXTVERSION);

            title = new SpannableString("( ! ) ADVANCED USER ONLY ( ! )");

            String updateText = getString(R.string.UpdateXLSeat);

            mainText = new SpannableString(
                    StringHelper.Concatenate(   "You are about to update the ASENTO from ",
                                                installedVersion, " to ",
                                                nextVersion,
                                                ". Press \"", updateText, "\" to install this version.",
                                                NEWLINE,
                                                NEWLINE)
            );

            SetToBold(title, "( ! ) ADVANCED USER ONLY ( ! )");

            DoTextFormatting(activity, title);
            DoTextFormatting(activity, mainText);

            String btnUpgradeXLSeatText = getString(R.string.XLSeat_Upgrade);
            SpannableString btnUpgradeXLSeat = new SpannableString(btnUpgradeXLSeatText);
            DoTextFormatting(activity, btnUpgradeXLSeat);
            // The override block further down always sets the accept button's text afterwards, so
            // this label is replaced before the dialog is drawn.
            btnAccept.setText(btnUpgradeXLSeat);
        }

        // The spans built above on title and mainText reach the views with the text.
        tvTitle.setText(title);
        tvMainText.setText(mainText);
        // Without this movement method the text view ignores taps on the linkified email spans.
        tvMainText.setMovementMethod(LinkMovementMethod.getInstance());

        // An empty override selects the default General_Accept label; any other value, null
        // included, is passed straight to setText.
        String acceptBtnTextOverride = args.getString(ARGUMENT_BUTTON_OVERRIDE_ACCEPTTEXT);
        if ("".equals(acceptBtnTextOverride)) {
            btnAccept.setText(activity.getString(R.string.General_Accept));
        }
        else {
            btnAccept.setText(acceptBtnTextOverride);
        }

        btnDecline.setText(activity.getString(R.string.General_Cancel));


        Dialog dialog = new Dialog(activity);
        // Removes the window's own title bar, since the layout supplies tvTitle.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // A tap outside never closes this dialog, whether it is modal or not.
        dialog.setCanceledOnTouchOutside(false);

        // Set Background
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();


        // Offsets are measured from the screen's top-left corner because of the TOP|LEFT gravity
        // set below; for example, show() puts x=50 and y=30.
        layoutParams.x =        args.getInt(ARGUMENT_POS_X);
        layoutParams.y =        args.getInt(ARGUMENT_POS_Y);
        layoutParams.width =    args.getInt(ARGUMENT_WIDTH);
        layoutParams.height =   args.getInt(ARGUMENT_HEIGHT);

        layoutParams.gravity =  Gravity.TOP | Gravity.LEFT;
        layoutParams.dimAmount = args.getFloat(ARGUMENT_DIM_AMMOUNT);

        // A modal dialog cannot be cancelled
        if (args.getBoolean(ARGUMENT_MODAL, false)) {
            // setCancelable on the fragment also stops the back key from closing the dialog; a
            // non-modal dialog can still be closed with back.
            setCancelable(false);
        }

        // Lets the window extend beyond the screen decor, so the system does not shrink the
        // computed size to fit.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }

    /**
     * listener must be non-null, because its onInitializeArgs is called without a check.
     * FragmentManager runs the show transaction later, so the returned fragment has not yet passed
     * through onCreateDialog.
     */
    static public BigWarningDialog show(Activity activity, IListener listener, EWindowType windowType, View view, boolean isModal, String btnAcceptTextOverride) {
        // Get fragment
        FragmentManager fm = activity.getFragmentManager();
        BigWarningDialog dialog = new BigWarningDialog();

        // Set properties
        dialog.mListener = listener;
        dialog.mWindowType = windowType;

        Bundle args = new Bundle();
        // Runs before show() puts its own keys, so any listener value stored under one of those
        // names is replaced.
        dialog.mListener.onInitializeArgs(args);

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Gets the display size in pixels, which is the basis for the window size computed below.
        display.getSize(size);

        int width = size.x;
        int height = size.y;


        // Get location
        int[] location = new int[2];

        if (view != null) {
            view.getLocationOnScreen(location);
        }


        args.putInt(ARGUMENT_POS_X, 50);
        args.putInt(ARGUMENT_POS_Y, 30);

        // Leaves a 50 px margin on each side: on a 1280x800 display with a 48 px status bar, the
        // width becomes 1180 and the height 800-60-48=692, placed at (50,30).
        width -= 100;
        args.putInt(ARGUMENT_WIDTH, width);

        height -= 60;
        height -= getStatusBarHeight(activity);
        args.putInt(ARGUMENT_HEIGHT, height);

        args.putBoolean(ARGUMENT_MODAL, isModal);
        // The enum is stored as a Serializable so onCreateDialog can cast it back with
        // getSerializable.
        args.putSerializable(ARGUMENT_WINDOW_TYPE, windowType);
        args.putFloat(ARGUMENT_DIM_AMMOUNT, 0.75f);

        args.putString(ARGUMENT_BUTTON_OVERRIDE_ACCEPTTEXT, btnAcceptTextOverride);

        // Set Arguments
        dialog.setArguments(args);

        // Show
        dialog.show(fm, "dialog");

        return dialog;
    }

    /**
     * Returns 0 when the platform has no "status_bar_height" dimen, because getIdentifier then
     * returns 0.
     */
    static public int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Formats the string in four passes, in this order: the large warning marker, the small
     * warning marker, the ADAPT FOLIO marker and the app name. Each match gets a span over its
     * exact character range; the text itself is not changed.
     */
    static public void DoTextFormatting(Activity activity, SpannableString text){
        String warningText = activity.getString(R.string.WarningIconToTextBig);
        ArrayList<Integer> warningIndexes = getTextIndexes(text, warningText);
        int numToReplace = warningIndexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            // ALIGN_BASELINE sits the icon on the text baseline; flag 0 means the span does not
            // grow when text is inserted at its edges.
            text.setSpan(new ImageSpan(activity, R.drawable.edit_intro_warning_white_icon, DynamicDrawableSpan.ALIGN_BASELINE), warningIndexes.get(i), warningIndexes.get(i) + warningText.length(), 0);
        }

        warningText = activity.getString(R.string.WarningIconToText);
        warningIndexes = getTextIndexes(text, warningText);
        numToReplace = warningIndexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            text.setSpan(new ImageSpan(activity, R.drawable.edit_intro_warning_small_yellow_icon, DynamicDrawableSpan.ALIGN_BASELINE), warningIndexes.get(i), warningIndexes.get(i) + warningText.length(), 0);
        }

        // Insert the ADAPT FOLIO icon
        ArrayList<Integer> adaptFolioIconIndexes = getTextIndexes(text, TEXT_APP_PORTFOLIO_ICON);
        numToReplace = adaptFolioIconIndexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            text.setSpan(new ImageSpan(activity, R.drawable.status_bar_adapt_folio_icon, DynamicDrawableSpan.ALIGN_BASELINE), adaptFolioIconIndexes.get(i), adaptFolioIconIndexes.get(i) + TEXT_APP_PORTFOLIO_ICON.length(), 0);
        }


        String appName = activity.getString(R.string.app_name);
        ArrayList<Integer> appNameIndexes = getTextIndexes(text, appName);
        numToReplace = appNameIndexes.size();

        Typeface appNameTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NEURPOLI.TTF");
        for (int i = 0; i < numToReplace; ++i) {
            // A new span object is created for every match, because a span instance can be
            // attached to only one range at a time.
            text.setSpan(new CustomTypefaceSpan("", appNameTypeface), appNameIndexes.get(i), appNameIndexes.get(i) + appName.length(), 0);
        }
    }

    /**
     * Bolds every occurrence of needle; if there is no match, the text is left unchanged.
     */
    static public void SetToBold(SpannableString text, String needle) {
        ArrayList<Integer> indexes = getTextIndexes(text, needle);

        int numToReplace = indexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            text.setSpan(new StyleSpan(Typeface.BOLD), indexes.get(i), indexes.get(i) + needle.length(), 0);
        }
    }

    /**
     * color is a packed ARGB int, applied to every occurrence of needle.
     */
    static public void ChangeColor(SpannableString text, String needle, int color) {
        ArrayList<Integer> indexes = getTextIndexes(text, needle);

        int numToReplace = indexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            text.setSpan(new ForegroundColorSpan(color), indexes.get(i), indexes.get(i) + needle.length(), 0);
        }
    }

    /**
     * sizeProportion scales the current text size, for example 1.5f draws each match at one and a
     * half times the normal size.
     */
    static public void ChangeSize(SpannableString text, String needle, float sizeProportion) {
        ArrayList<Integer> indexes = getTextIndexes(text, needle);

        int numToReplace = indexes.size();
        for (int i = 0; i < numToReplace; ++i) {
            text.setSpan(new RelativeSizeSpan(sizeProportion), indexes.get(i), indexes.get(i) + needle.length(), 0);
        }
    }

    /**
     * Returns the start index of each non-overlapping match in ascending order, or an empty list
     * if there is none; for example, "ab" in "abxab" gives [0, 3].
     */
    private static ArrayList<Integer> getTextIndexes(SpannableString text, String needle) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();

        int lastIndex = 0;
        int index = 0;
        while(index != -1) {
            index = text.toString().indexOf(needle, lastIndex);
            if (index != -1) {
                // Moving lastIndex past the whole match keeps matches from overlapping: "aa" in
                // "aaa" yields only [0].
                lastIndex = index + needle.length();
                indexes.add(index);
            }
        }
        return indexes;
    }
}
