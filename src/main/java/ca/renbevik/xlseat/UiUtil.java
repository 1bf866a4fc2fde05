/*
 * Applies typefaces from the app's assets to views and shows short toast messages. Fonts are
 * loaded from "fonts/<name>" and cached per name behind soft references, so views share one
 * Typeface until memory pressure clears it. Toasts go through MainActivity.getActivity() on its UI
 * thread, and each one cancels the one before, so an activity must exist first.
 */
package ca.renbevik.xlseat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.renbevik.xlseat.Helper.StringHelper;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UiUtil
{
	private static final String TAG = "UiUtil";

	/**
	 * Keyed by font file name; a cleared reference makes getFont load the asset again and
	 * overwrite the entry.
	 */
	private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<>();

	public static void setCustomFont(View v, Context context, AttributeSet attrs, final int[] attributeName, final int fontId)
	{
		final TypedArray ta = context.obtainStyledAttributes(attrs, attributeName);
		final String customFont = ta.getString(fontId);
		setCustomFont(v, context, customFont);
		ta.recycle();
	}


	public static boolean setCustomFont(View v, Context context, String customFont)
	{
		// Returns false for a null or empty name and when loading or applying the font fails. A
		// view that is not a TextView fails the Button cast, which is caught.
		if (TextUtils.isEmpty(customFont))
			return false;
		try
		{
			Typeface tf = getFont(context, customFont);
			if (v instanceof TextView)
				((TextView) v).setTypeface(tf);
			else
				((Button) v).setTypeface(tf);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	private static Typeface getFont(final Context context, final String name)
	{
		synchronized (fontCache)
		{
		    if (fontCache.get(name) != null)
		    {
			final SoftReference<Typeface> ref = fontCache.get(name);
			if (ref.get() != null) return ref.get();
		    }

		    final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
		    fontCache.put(name, new SoftReference<>(typeface));

		    return typeface;
		}
    }

	/**
	 * Last toast shown, kept so that the next message can cancel it first.
	 */
	private static Toast toastAddress = null; // Afficher et annuler les toastes

	public static void showMessage(Object... objects)
	{
		showMessage(StringHelper.Concatenate(objects).toString());
	}
	
	public static void showMessage(final String msg)
	{
		MainActivity.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (toastAddress != null) // Annuler les toastes
					toastAddress.cancel();
				toastAddress = Toast.makeText(MainActivity.getActivity(), msg, Toast.LENGTH_SHORT);
				toastAddress.show();
			}
		});
	}
}
