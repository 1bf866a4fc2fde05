package ca.renbevik.xlseat.UI;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws its text with the Typeface it is given, such as one loaded from the
 * assets, instead of a font family looked up by name.
 */
public class CustomTypefaceSpan extends TypefaceSpan
{
    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface)
    {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        paint.setTypeface(mTypeface);
    }
}
