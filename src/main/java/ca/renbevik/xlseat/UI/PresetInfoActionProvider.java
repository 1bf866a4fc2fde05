/*
 * Supplies an action bar view inflated from a layout holding a FontableButton, and lets callers
 * change that button's text and enabled state afterwards.
 */
package ca.renbevik.xlseat.UI;

import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import ca.renbevik.xlseat.R;

public class PresetInfoActionProvider extends ActionProvider
{

    private final Context mContext;
    private FontableButton mButton;

    public PresetInfoActionProvider(Context context)
    {
        super(context);
        mContext = context;
    }

    @Override
    public View onCreateActionView()
    {
        //Nothing
        return null;
    }

    /*
        Set up the button layout and style
     */
    @Override
    public View onCreateActionView(MenuItem forItem)
    {
        // Inflate the action view to be shown on the action bar.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.actionbar_btn_preset, null);
        // Each inflation replaces mButton, so the methods below act on the most recently created
        // view.
        mButton = (FontableButton) layout.findViewById(R.id.btnPresetGoInfo);
        mButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        return layout;
    }

    /**
     * Until onCreateActionView has run, mButton is null: this call does nothing, getButtonText
     * returns an empty string and SetButtonEnabled is ignored.
     */
    public void ChangeButtonText(String NewText) {
        if(mButton != null) {
            mButton.setText(NewText);
        }
    }

    public String getButtonText() {
        return mButton != null ? mButton.getText().toString() : "";
    }

    public void SetButtonEnabled(boolean value) {
        if(mButton != null)
            mButton.setEnabled(value);
    }
}
