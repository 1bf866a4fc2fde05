/*
 * Combines the XML font and touch-time font swap of the other Fontable views with a checked flag
 * of its own. setChecked stores the flag and calls refreshDrawableState, which leads the framework
 * to call onCreateDrawableState. There the checked flag is merged in as the pressed state, so
 * state-based drawables draw a checked view as if it were pressed.
 */
package ca.renbevik.xlseat.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.TextView;

import ca.renbevik.xlseat.R;

public class FontableTextView extends TextView implements Checkable
{
    //Drawable state used while checked (pressed state)
    private static final int[] STATE_CHECKED = {android.R.attr.state_pressed};

    //Whether to switch font while the view is touched
    private boolean ChangeOnTouch = false;

    //Checked boolean
    private boolean checked = false;

    /**
     * Without attributes, ChangeOnTouch stays false and no custom font is set.
     */
    public FontableTextView(Context context)
    {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableTextView);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableTextView_changeFontOnTouch, false);
        DefaultPref.recycle();
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableTextView, R.styleable.ca_renbevik_xlseat_FontableTextView_font);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableTextView);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableTextView_changeFontOnTouch, false);
        DefaultPref.recycle();
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableTextView, R.styleable.ca_renbevik_xlseat_FontableTextView_font);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if(ChangeOnTouch && isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Medium_Font));
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Light_Font is restored on release or cancel whatever the checked flag is; the
                // checked state shows only through drawables, not the font.
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Light_Font));
            }
        }
        return super.onTouchEvent(event);
    }


    /*
    Checkable implementations
     */
    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Without this call the drawables would keep showing the old state until something else
        // refreshed them.
        refreshDrawableState();
    }

    @Override
    public void toggle()
    {
        // Goes through setChecked so that toggling also refreshes the drawable state.
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Asks for one extra slot because mergeDrawableStates writes into the returned array and
        // needs room for the single entry in STATE_CHECKED.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // When unchecked the extra slot stays unused, so pressed-state drawables appear only
        // during a real press.
        if (checked)
            mergeDrawableStates(drawableState, STATE_CHECKED);
        return drawableState;
    }
}
