/*
 * Tests ShowActivity's three paths. When no control centre is running, it starts CTService, and
 * after a delay the panel window reaches screen height. When the service already runs, the panel
 * opens at once and no new service starts. Without overlay permission, MainActivity opens instead.
 * The panel's state is read from CTService's private windowParams and screenHeight fields through
 * Probe.field.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The show entry: opens the control-centre panel over whatever is on screen. */
public class ShowActivityTest extends AppTest {

    /**
     * Each test starts with overlay permission and nine installed apps.
     */
    @Before
    public void phone() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);
    }

    /**
     * The overlay window's height, which equals screenHeight once the panel is open.
     */
    private static int windowHeight(CTService ct) throws Exception {
        return ((WindowManager.LayoutParams) Probe.field(ct, "windowParams")).height;
    }

    private static int screenHeight(CTService ct) throws Exception {
        return (Integer) Probe.field(ct, "screenHeight");
    }

    @Test
    public void startsTheControlCentreThenOpensItsPanel() throws Exception {
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CTService.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds CTService
        // from the captured intent.
        CTService ct = Robolectric.buildService(CTService.class, start).create().startCommand(0, 1).get();
        idle();
        assertNotEquals(screenHeight(ct), windowHeight(ct));

        // Advancing the main looper by 500 ms runs the activity's delayed step; before it, the
        // window height differs from the screen height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(show.isFinishing());
        assertEquals(screenHeight(ct), windowHeight(ct));
    }

    @Test
    public void runningControlCentreOpensAtOnceAndNoPermissionOpensMain() throws Exception {
        // With CTService already created, the activity finishes and opens the panel without
        // starting a service and without the clock being advanced.
        ServiceController<CTService> ct = Robolectric.buildService(CTService.class).create().startCommand(0, 1);
        idle();
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        idle();
        assertTrue(show.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screenHeight(ct.get()), windowHeight(ct.get()));

        // After the service is destroyed and overlay permission is revoked, the activity starts
        // MainActivity and no service.
        ct.destroy();
        ShadowSettings.setCanDrawOverlays(false);
        show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
