/*
 * Starts the app the way the launcher does and checks what AssistiveTouchSettings saves. launch()
 * runs SplashActivity, advances six seconds of main-looper time, then builds the MainActivity it
 * started. One test customises the first floating-menu slot and launches again to see the choice
 * kept; the other checks the favourites filled on a phone with three extra apps.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

public class SplashActivityTest extends AppTest {

    /**
     * Robolectric records started activities without running them, so the splash's started intent
     * is replayed into a built MainActivity.
     */
    private void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash must have started the main screen within these six seconds of looper time, or
        // getNextStartedActivity returns null on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
    }

    @Test
    public void customisedMenuSurvivesASecondStart() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);
        launch();

        ACustomizeMenuActivity menu = Robolectric.buildActivity(ACustomizeMenuActivity.class,
                ACustomizeMenuActivity.createIntent(app)).setup().get();
        menu.findViewById(R.id.ct1).performClick();
        // Assigns Volume Up to slot ct1 and saves; the first item structure then carries the
        // VOLUME_UP action.
        Probe.pickRow(ShadowDialog.getLatestDialog(), "Volume Up");
        menu.findViewById(R.id.txt_save).performClick();
        assertEquals("VOLUME_UP", AssistiveTouchSettings.load(app).getItemStructures().get(0).getAction().getAction());

        // The second launch checks that the first start's defaults are not written again over the
        // saved menu.
        launch();
        AssistiveTouchSettings loaded = AssistiveTouchSettings.load(app);
        assertEquals(R.id.ct1, loaded.getItemStructures().get(0).getControlId());
        assertEquals("VOLUME_UP", loaded.getItemStructures().get(0).getAction().getAction());
    }

    @Test
    public void firstStartOnAPhoneWithFewAppsSavesTheFloatingButtonSettings() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApps(3);
        launch();

        // four launchable apps with this one: ct111 takes the first, ct666 (the sixth) stays empty
        AssistiveTouchSettings saved = AssistiveTouchSettings.load(app);
        assertEquals("com.example.app1", saved.getFavoriteItemStructures().get(3).getAction().getPackageName());
        assertNull(saved.getFavoriteItemStructures().get(6).getAction());
    }
}
