/*
 * Runs NightModeService on its own and reads its tint window from the shadowed WindowManager. The
 * first test stores a colour and an intensity, starts the service, changes the tint with two kinds
 * of broadcast, then stops it with -1. The second test uses NoOverlayPermission so adding the
 * window throws, and checks that the service broadcasts NIGHT_MODE_NOT_START and can still be
 * switched off.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.view.*;

import com.rendavo.ioscontrolcenterassistivetouch.*;
import com.rendavo.ioscontrolcenterassistivetouch.settings.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The night-mode tint over the screen and the broadcasts of its two settings screens. */
public class NightModeServiceTest extends AppTest {

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private int tint() {
        // The tint is the first window's ColorDrawable colour, packed as ARGB in one int.
        return ((ColorDrawable) windows().get(0).getBackground()).getColor();
    }

    private void send(Intent intent) {
        // Uses the app's package string plus ".ACTION_NIGHT_MODE" as the action, then idles so the
        // receiver has run.
        app.sendBroadcast(intent.setAction(app.getString(R.string.package_app) + ".ACTION_NIGHT_MODE"));
        idle();
    }

    @Test
    public void tintIsRecolouredAndStoppedByItsBroadcasts() {
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.getNightMode().setColor("fb902e");
        // Intensity becomes the alpha byte and the stored colour the RGB bytes: 0x80 with "fb902e"
        // gives 0x80fb902e.
        settings.getNightMode().setIntensity(0x80);
        settings.save();
        ServiceController<NightModeService> night = Robolectric.buildService(NightModeService.class).create().startCommand(0, 1);
        assertTrue(CTService.nightModeOn);
        assertEquals(1, windows().size());
        assertEquals(0x80fb902e, tint());
        // The tint window has FLAG_NOT_TOUCHABLE, so touches go through to what lies beneath.
        assertTrue((((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // the control centre's brightness slider: a new intensity
        send(new Intent().putExtra(".ACTION_NIGHT_MODE", 0x0a));
        // An int extra replaces only the alpha: 0x0a keeps the colour and gives 0x0afb902e.
        assertEquals(0x0afb902e, tint());
        // the settings screen's temperature: a new colour with its intensity
        NightMode warmer = new NightMode();
        warmer.setColor("ff6a00");
        warmer.setIntensity(0xc8);
        // A NightMode under NIGHT_MODE_VALUE replaces both parts: "ff6a00" at 0xc8 gives
        // 0xc8ff6a00.
        send(new Intent().putExtra("NIGHT_MODE_VALUE", warmer));
        assertEquals(0xc8ff6a00, tint());

        // switched off
        send(new Intent().putExtra(".ACTION_NIGHT_MODE", -1));
        assertTrue(shadowOf(night.get()).isStoppedBySelf());
        // The test destroys the service itself after stopSelf is recorded; the empty window list
        // and the cleared flag are checked after that.
        night.destroy();
        assertTrue(windows().isEmpty());
        assertFalse(CTService.nightModeOn);
    }

    @Test
    @Config(shadows = NoOverlayPermission.class)
    public void refusedTintTellsTheControlCentreAndStopsWithoutCrashing() {
        ServiceController<NightModeService> night = Robolectric.buildService(NightModeService.class).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent carries the refusal under the ".ACTION" extra.
        assertEquals("NIGHT_MODE_NOT_START", sent.get(sent.size() - 1).getStringExtra(".ACTION"));
        // the control centre then switches night mode off
        send(new Intent().putExtra(".ACTION_NIGHT_MODE", -1));
        assertTrue(shadowOf(night.get()).isStoppedBySelf());
        night.destroy();
        assertFalse(CTService.nightModeOn);
    }
}
