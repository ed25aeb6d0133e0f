/*
 * Tests AFloatButtonActivity, which sets the floating button's icon, colour, size, corner radius
 * and opacity. Each test saves choices and checks both AssistiveTouchSettings and how the live
 * AService overlay redraws its button. The second test cancels and then uses the more-colour
 * picker, and checks that reset restores the default icon, colour and size.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AFloatButtonActivityTest extends ScreenTest {

    AFloatButtonActivity open() {
        return Robolectric.buildActivity(AFloatButtonActivity.class).setup().get();
    }

    ImageView floatingIcon() {
        // The icon ImageView inside the overlay; its parent is the button view whose background,
        // width and alpha show the saved look.
        return overlay(R.id.img_your_button).findViewById(R.id.img_your_button);
    }

    @Test
    public void savedButtonIsRedrawnByFloatingButton() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        AFloatButtonActivity screen = open();
        click(screen, R.id.ct_3);
        // Picks icon 3 and a swatch, then sets size to 70, radius to 10, seekBar2 to 50 and
        // seekBar3 to 20, which saves as idle opacity 20.
        click(screen, R.id.view6);
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(70);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(10);
        ((SeekBar) screen.findViewById(R.id.seekBar2)).setProgress(50);
        ((SeekBar) screen.findViewById(R.id.seekBar3)).setProgress(20);
        click(screen, R.id.txt_save);

        AssistiveTouchSettings saved = AssistiveTouchSettings.load(app);
        assertEquals(R.drawable.ic_3, saved.getButtonIcon());
        assertEquals("038ff9", saved.getButtonColor());
        assertEquals(10, saved.getButtonRadius());
        assertEquals(20, saved.getButtonIdleOpacity());
        View button = (View) floatingIcon().getParent();
        assertEquals(R.drawable.ic_3, shadowOf(floatingIcon().getDrawable()).getCreatedFromResId());
        assertEquals(0xff038ff9, fill(button.getBackground()));
        // After these settings, the button's layout width reads 120 and its alpha reads 0.5.
        assertEquals(120, button.getLayoutParams().width);
        assertEquals(0.5f, button.getAlpha(), 0.001);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreColourPickedCancelledAndReset() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        AFloatButtonActivity screen = open();
        click(screen, R.id.txt_more_color);
        cancelPicker();
        // Cancelling the picker leaves the default button colour 323c4d in place.
        assertEquals("323c4d", screen.settings.getButtonColor());
        click(screen, R.id.txt_more_color);
        pick(0xffff0000);
        click(screen, R.id.txt_save);
        assertEquals("ff0000", AssistiveTouchSettings.load(app).getButtonColor());
        assertEquals(0xffff0000, fill(((View) floatingIcon().getParent()).getBackground()));

        screen = open();
        click(screen, R.id.ct_5);
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(200);
        click(screen, R.id.txt_reset);
        AssistiveTouchSettings saved = AssistiveTouchSettings.load(app);
        assertEquals(R.drawable.ic_2, saved.getButtonIcon());
        assertEquals("323c4d", saved.getButtonColor());
        View button = (View) floatingIcon().getParent();
        assertEquals(0xff323c4d, fill(button.getBackground()));
        // Reset undoes the icon ct_5 and size 200 chosen just before, restoring ic_2, 323c4d and
        // the default size without a save click.
        assertEquals(saved.getButtonSize(), button.getLayoutParams().width);
    }
}
