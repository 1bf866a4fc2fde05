/*
 * Checks two things under Robolectric. The Fontable views take their font from the font attribute
 * and, when changeFontOnTouch is set, switch fonts while touched. PresetInfoActionProvider's
 * button text and enabled state reach the button in its action view. font reads the typeface's
 * family through its shadow, and touch feeds a synthetic event straight to onTouchEvent.
 */
package ca.renbevik.xlseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ca.renbevik.xlseat.UI.FontableButton;
import ca.renbevik.xlseat.UI.FontableCheckedTextView;
import ca.renbevik.xlseat.UI.FontableTextView;
import ca.renbevik.xlseat.UI.PresetInfoActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Fontable views' fonts and touch, and the preset action provider's button. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private static String font(TextView view)
    {
        // The family name includes the assets path: a font attribute of NEURPOLI.TTF gives
        // "fonts/NEURPOLI.TTF".
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }

    private static void touch(View view, int action)
    {
        // Calls onTouchEvent directly with an event at 0,0, bypassing dispatch, so only the view's
        // own handling is tested.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void fontableViewsTakeTheirFontAndSwitchItWhilePressed()
    {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet touching = Robolectric.buildAttributeSet().addAttribute(R.attr.font, "NEURPOLI.TTF")
                .addAttribute(R.attr.changeFontOnTouch, "true").build();
        AttributeSet still = Robolectric.buildAttributeSet().addAttribute(R.attr.font, "NEURPOLI.TTF").build();
        // The last button has no changeFontOnTouch and is the control case whose font never
        // changes.
        TextView[] views = {new FontableTextView(context, touching), new FontableButton(context, touching),
                new FontableCheckedTextView(context, touching), new FontableButton(context, still)};
        for (TextView view : views)
        {
            assertEquals("fonts/NEURPOLI.TTF", font(view));
            touch(view, MotionEvent.ACTION_DOWN);
            // Pressing switches to DejaVuSans, and release switches to DejaVuSans-ExtraLight, not
            // back to the attribute's font.
            assertEquals(view == views[3] ? "fonts/NEURPOLI.TTF" : "fonts/DejaVuSans.ttf", font(view));
            touch(view, MotionEvent.ACTION_UP);
            assertEquals(view == views[3] ? "fonts/NEURPOLI.TTF" : "fonts/DejaVuSans-ExtraLight.ttf", font(view));
        }

        // A disabled button ignores the press: its font stays at the ExtraLight set by the last
        // release.
        views[1].setEnabled(false);
        touch(views[1], MotionEvent.ACTION_DOWN);
        assertEquals("fonts/DejaVuSans-ExtraLight.ttf", font(views[1]));
    }

    @Test
    public void thePresetActionProviderChangesItsButton()
    {
        PresetInfoActionProvider provider = new PresetInfoActionProvider(RuntimeEnvironment.getApplication());
        // Before onCreateActionView the text change is dropped, and the text stays empty.
        provider.ChangeButtonText("Ignored");
        assertEquals("", provider.getButtonText());

        View layout = provider.onCreateActionView(null);
        // Creating the view gives the default text "Info", and later calls change the button in
        // the returned layout.
        assertEquals("Info", provider.getButtonText());
        provider.ChangeButtonText("Presets");
        provider.SetButtonEnabled(false);
        FontableButton button = layout.findViewById(R.id.btnPresetGoInfo);
        assertEquals("Presets", button.getText().toString());
        assertFalse(button.isEnabled());
    }
}
