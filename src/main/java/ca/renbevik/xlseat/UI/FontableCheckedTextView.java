/*
 * Gives a checked text view a font from layout XML. If changeFontOnTouch is true, it shows the
 * Medium_Font resource while pressed and Light_Font afterwards, following the same constructor and
 * touch flow as FontableButton, with fonts loaded through UiUtil.
 */
package ca.renbevik.xlseat.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

import ca.renbevik.xlseat.R;

@SuppressLint("AppCompatCustomView")
public class FontableCheckedTextView extends CheckedTextView
{
    private boolean ChangeOnTouch = false;

    /**
     * No attributes are read here, so neither the custom font nor the touch swap applies.
     */
    public FontableCheckedTextView(Context context)
    {
        super(context);
    }

    public FontableCheckedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableCheckedTextView_changeFontOnTouch, false);
        DefaultPref.recycle();
        // A missing or empty font attribute makes UiUtil return without changing the typeface.
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView_font);
    }

    public FontableCheckedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableCheckedTextView_changeFontOnTouch, false);
        DefaultPref.recycle();
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView, R.styleable.ca_renbevik_xlseat_FontableCheckedTextView_font);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if(ChangeOnTouch && isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Medium_Font));
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Unlike FontableButton, ACTION_OUTSIDE is not handled here, so only release and
                // cancel restore Light_Font.
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Light_Font));
            }
        }
        // The superclass still receives every event, so click handling is unchanged by the font
        // swap.
        return super.onTouchEvent(event);
    }
}
