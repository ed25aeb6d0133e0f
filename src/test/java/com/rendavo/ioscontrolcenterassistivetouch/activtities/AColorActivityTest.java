/*
 * Tests AColorActivity, which sets the floating menu's background colour and opacity. Each test
 * edits the screen while an AService overlay exists, then reads both the saved
 * AssistiveTouchSettings and the live menu's fill. One test saves a swatch at half opacity; the
 * other cancels and then uses the more-colour picker, and checks the reset link.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.BackgroundConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AColorActivityTest extends ScreenTest {

    AColorActivity open() {
        return Robolectric.buildActivity(AColorActivity.class).setup().get();
    }

    int menuBackground() {
        // Reads the fill colour of the menu background view inside the overlay whose root holds
        // img_your_button.
        return fill(overlay(R.id.img_your_button).findViewById(R.id.ct_background).getBackground());
    }

    @Test
    public void savedOpacityAndSwatchRepaintFloatingMenu() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        AColorActivity screen = open();
        ((SeekBar) screen.findViewById(R.id.seekBar4)).setProgress(0x80);
        click(screen, R.id.view3);
        click(screen, R.id.txt_save);

        BackgroundConfig saved = AssistiveTouchSettings.load(app).getBackground();
        assertEquals("f8988b", saved.getBackgroundColor());
        assertEquals(0x80, saved.getBackgroundOpacity());
        // Opacity 0x80 becomes the alpha byte in front of the saved f8988b, so the menu draws
        // 0x80f8988b.
        assertEquals(0x80f8988b, menuBackground());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreColourPickedCancelledAndReset() throws Exception {
        firstRun();
        Robolectric.buildService(AService.class).create();
        AColorActivity screen = open();
        click(screen, R.id.txt_more_color);
        cancelPicker();
        assertEquals("4e4e4e", screen.settings.getBackground().getBackgroundColor());
        click(screen, R.id.txt_more_color);
        pick(0xffff0000);
        click(screen, R.id.txt_save);
        assertEquals("ff0000", AssistiveTouchSettings.load(app).getBackground().getBackgroundColor());
        assertEquals(0xffff0000, menuBackground());

        screen = open();
        ((SeekBar) screen.findViewById(R.id.seekBar4)).setProgress(10);
        click(screen, R.id.txt_reset);
        // Reset brings back the grey default and full opacity 255, even though the seek bar had
        // been moved to 10, and it saves without a save click.
        assertEquals(0xff4e4e4e, menuBackground());
        assertEquals(255, AssistiveTouchSettings.load(app).getBackground().getBackgroundOpacity());
    }
}
