/*
 * Applies a font named in layout XML to a button and, when the changeFontOnTouch attribute is
 * true, swaps its typeface while a finger is down. The constructors read both attributes once.
 * onTouchEvent then switches between the Medium_Font and Light_Font string resources as a touch
 * starts and ends. All font loading goes through UiUtil's shared cache.
 */
package ca.renbevik.xlseat.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import ca.renbevik.xlseat.R;

/*
  Button with a custom font that can switch font while it is touched
*/
@SuppressLint("AppCompatCustomView")
public class FontableButton extends Button
{
    //Whether to switch font while the button is touched
    private boolean ChangeOnTouch = false;

    /**
     * Built from code with no attributes, so ChangeOnTouch stays false and the default typeface is
     * kept.
     */
    public FontableButton(Context context)
    {
        super(context);
    }

    public FontableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The styled array is recycled right after reading the flag, because UiUtil.setCustomFont
        // obtains its own array to read the font attribute.
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableButton);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableButton_changeFontOnTouch, false);
        DefaultPref.recycle();
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableButton, R.styleable.ca_renbevik_xlseat_FontableButton_font);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray DefaultPref = context.obtainStyledAttributes(attrs, R.styleable.ca_renbevik_xlseat_FontableButton);
        ChangeOnTouch = DefaultPref.getBoolean(R.styleable.ca_renbevik_xlseat_FontableButton_changeFontOnTouch, false);
        DefaultPref.recycle();
        UiUtil.setCustomFont(this, context, attrs, R.styleable.ca_renbevik_xlseat_FontableButton, R.styleable.ca_renbevik_xlseat_FontableButton_font);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Disabled buttons keep their current font, but the event still reaches the superclass
        // below.
        if(ChangeOnTouch && isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Medium_Font));
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                    event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                // Release, cancel and outside touches all restore the light font, so after any
                // touch the button shows Light_Font rather than whatever font the XML named.
                UiUtil.setCustomFont(this, getContext(), getResources().getString(R.string.Light_Font));
            }
        }
        // Returning the superclass result leaves click handling and pressed state unaffected by
        // the font swap.
        return super.onTouchEvent(event);
    }
}
