/*
 * Turns night mode on from its settings screen, builds the NightModeService that the switch
 * requested, and checks that the temperature and intensity sliders save their values and recolour
 * the overlay at once. The tint's colour bytes follow the saved temperature colour and its alpha
 * byte follows the intensity: intensity 200 puts 0xc8 in front of fa700b. A second tap on the
 * switch makes the service stop itself.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.NightModeService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NightModeSettingsActivityTest extends ScreenTest {

    @Test
    public void switchRunsOverlayAndTemperatureAndIntensityRecolourIt() throws Exception {
        firstRun();
        Robolectric.buildService(CTService.class).create();
        NightModeSettingsActivity screen = Robolectric.buildActivity(NightModeSettingsActivity.class).setup().get();
        click(screen, R.id.switch_turn_on);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NightModeService.class.getName(), start.getComponent().getClassName());
        ServiceController<NightModeService> night = Robolectric.buildService(NightModeService.class, start).create().startCommand(0, 1);
        idle();

        ((SeekBar) screen.findViewById(R.id.seekBar_temperature)).setProgress(11);
        idle();
        assertEquals("fa700b", ControlCenterSettings.load(app).getNightMode().getColor());
        assertEquals(0x28fa700b, tint());
        ((SeekBar) screen.findViewById(R.id.seekBar_intensity)).setProgress(200);
        idle();
        assertEquals(200, ControlCenterSettings.load(app).getNightMode().getIntensity());
        assertEquals(0xc8fa700b, tint());

        // The stop is checked as the service stopping itself, not as a stop request sent from the
        // screen.
        click(screen, R.id.switch_turn_on);
        assertTrue(shadowOf(night.get()).isStoppedBySelf());
    }

    /**
     * Returns the ARGB colour of overlay(0)'s background, which must be a plain colour drawable.
     */
    int tint() {
        return ((ColorDrawable) overlay(0).getBackground()).getColor();
    }
}
