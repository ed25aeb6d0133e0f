/*
 * Checks ControllerService's foreground notification and its show/hide action against the state
 * stored through VisibilityState. The test stores "hidden" before creating the service, then taps
 * the notification action twice. After each tap it reads the stored state, the notification's text
 * and action title, and the queue of started or stopped services.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.provider.Settings;

import com.rendavo.ioscontrolcenterassistivetouch.*;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** The controller: its notification with the show/hide action, and the main screen's switches. */
public class ControllerServiceTest extends AppTest {

    private ControllerService controller;

    /**
     * Consumes the next started intent, or with false the next stopped one, and returns its short
     * class name such as ".services.CTService", or null once that queue is empty.
     */
    private String nextService(boolean started) {
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private Notification notification() {
        return shadowOf(controller).getLastForegroundNotification();
    }

    private void assertNotificationSays(int text, int action) {
        assertEquals(app.getString(text), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(action), notification().actions[0].title.toString());
    }

    @Test
    public void notificationFollowsTheStoredStateAndItsActionShowsOrHidesTheOverlays() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        VisibilityState hidden = new VisibilityState().load();
        hidden.setVisible(false);
        hidden.save();
        controller = Robolectric.buildService(ControllerService.class).create().get();
        // The controller posts notification id 3 on channel "1", whose importance is checked as
        // LOW.
        assertEquals(3, shadowOf(controller).getLastForegroundNotificationId());
        assertEquals("1", notification().getChannelId());
        // a channel that shows it, so its show/hide action can be tapped
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class).getNotificationChannel("1").getImportance());
        assertNotificationSays(R.string.tap_to_show, R.string.show);
        // Even with "hidden" stored, creating the controller starts CTService and then AService,
        // in that order.
        assertEquals(".services.CTService", nextService(true));
        assertEquals(".services.AService", nextService(true));

        // Show: both overlays (not running, as hidden) are started again
        notification().actions[0].actionIntent.send();
        idle();
        assertTrue(new VisibilityState().load().isVisible());
        assertNotificationSays(R.string.tap_to_hide, R.string.hide);
        assertEquals(".services.CTService", nextService(true));
        assertEquals(".services.AService", nextService(true));
        // Creating CTService directly sets CTService.running, so the hide tap below finds a
        // running control centre to stop.
        Robolectric.buildService(CTService.class).create();
        assertTrue(CTService.running);

        // Hide: the running control centre is stopped
        while (nextService(false) != null) ;
        notification().actions[0].actionIntent.send();
        idle();
        assertFalse(new VisibilityState().load().isVisible());
        assertNotificationSays(R.string.tap_to_show, R.string.show);
        assertEquals(".services.CTService", nextService(false));
    }

}
