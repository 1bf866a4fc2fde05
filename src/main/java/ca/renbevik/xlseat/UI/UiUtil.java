/*
 * Loads typefaces from the fonts folder of the app's assets and applies them to views, keeping
 * each loaded typeface in a shared cache keyed by name. The XML-based overload reads the font name
 * from a styled attribute and passes it to the string overload, which calls getFont.
 */
package ca.renbevik.xlseat.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

class UiUtil
{
    private final static String TAG = "UiUtil";

    /**
     * Soft references let the garbage collector free cached typefaces under memory pressure;
     * getFont then reloads the asset and replaces the entry.
     */
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<>();

    public static void setCustomFont(View view, Context context, AttributeSet attrs,
                                     int[] attributeSet, int position)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, attributeSet);
        String customFont = typedArray.getString(position);
        setCustomFont(view, context, customFont);
        typedArray.recycle();
    }

    public static boolean setCustomFont(View tv, Context context, String customFont)
    {
        if (TextUtils.isEmpty(customFont))
            return false;
        try
        {
            Typeface typeface = getFont(context, customFont);
            if(tv instanceof TextView)
                ((TextView)tv).setTypeface(typeface);
            else
                ((Button)tv).setTypeface(typeface);
        }
        catch (Exception e)
        {
            // Any exception, such as a missing asset, is reported as false and leaves the typeface
            // unchanged.
            return false;
        }
        return true;
    }

    private static Typeface getFont(Context context, String name)
    {
        // The lock makes lookup, load and put one step, so two threads asking for the same name do
        // not both load it.
        synchronized (fontCache)
        {
            if (fontCache.get(name) != null)
            {
                SoftReference<Typeface> ref = fontCache.get(name);
                if (ref.get() != null)
                {
                    return ref.get();
                }
            }
            // For example, a name of a.ttf is read from fonts/a.ttf in the assets.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            fontCache.put(name, new SoftReference<>(typeface));

            return typeface;
        }
    }
}
