/*
 * Checks the control centre service's life cycle and window: starting from its controller,
 * boot-time job scheduling, teardown, gestures on the bottom strip, commands, the foreground
 * notification and settings commands. Each test starts the service through the base class, then
 * reads the overlay window's layout parameters, its root view and the handle found among the
 * root's children. Settings follow the same order throughout: save first, then send the matching
 * command so the service reloads them. Timed steps are followed by pass before any result is read.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.CapsuleView;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class CTServiceStartTest extends ControlCentreTest {

    /**
     * Returns the first CapsuleView child of the root, or null when none is attached, as after the
     * home bar is switched off.
     */
    private CapsuleView handle() {
        ViewGroup root = (ViewGroup) root();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CapsuleView) return (CapsuleView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void controllerStartsAStripWithTheHandleAtTheBottom() {
        startFromController();

        // The static running flag is true once the service is started from the controller.
        assertTrue(CTService.running);
        WindowManager.LayoutParams window = window();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
        int bar = service.config.getHomeBarHeight();
        // The window is an overlay strip as tall as the home bar, placed at screenHeight - bar so
        // that its bottom meets the screen's bottom.
        assertEquals(bar, window.height);
        assertEquals(service.screenHeight - bar, window.y);
        assertEquals(View.VISIBLE, root().getVisibility());
        CapsuleView handle = handle();
        assertEquals(300, handle.getWidth());
        // The 300-wide handle is centred: on a 1080-wide screen its left edge is (1080 - 300) / 2
        // = 390.
        assertEquals((service.screenWidth - 300) / 2, handle.getLeft());
        assertClosed();
    }

    @Test
    public void bootCompletedStartsItAsAJobUnlessSwitchedOff() {
        VisibilityState off = new VisibilityState();
        off.setControlCenterVisible(false);
        off.save();
        // The boot broadcast is sent with the control centre switched off, yet one job with id 1
        // targeting CTService is still scheduled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).getId());
        assertEquals(CTService.class.getName(), jobs.get(0).getService().getClassName());
        // The job scheduler binds the job's service, which creates it.
        controller = Robolectric.buildService(CTService.class).create().bind();
        // When created and bound while switched off, the service neither sets running nor adds a
        // view to the window manager.
        assertFalse(CTService.running);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
        controller.destroy();

        // Saving a fresh VisibilityState with its defaults switches it back on before the service
        // is built again.
        new VisibilityState().save();
        service = Robolectric.buildService(CTService.class).create().bind().get();
        // the job scheduler gets the job engine's binder, through which it runs the job
        assertNotNull(service.onBind(new Intent()));
        // After 1000 ms of scheduled time the strip is up and the panel is closed.
        pass(1000);
        assertClosed();
    }

    private int receivers() {
        int count = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Counts receivers whose class is an anonymous class inside CTService or is
            // HomeKeyReceiver, so other registered receivers leave the total unchanged.
            if (receiver.getBroadcastReceiver().getClass().getName().matches(".*(CTService\\$\\d+|HomeKeyReceiver)")) count++;
        }
        return count;
    }

    @Test
    public void stoppingRemovesTheWindowAndItsReceiversAndAsksForARestart() {
        startFromController();
        View window = root();
        // Eight such receivers exist while running; destroy must unregister every one.
        assertEquals(8, receivers());
        controller.destroy();

        assertFalse(CTService.running);
        assertFalse(window.isAttachedToWindow());
        assertEquals(0, receivers());
        // The next scheduled alarm's PendingIntent names CTService, which is how the restart
        // request is checked.
        assertEquals(CTService.class.getName(), shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void draggingUpFromTheStripOpensAndDraggingDownCloses() {
        startFromController();
        int h = service.screenHeight;

        // Each value is a y position of the drag. It starts inside the strip and moves up well
        // past the bar to open fully, and the backdrop then reaches full alpha.
        drag(h - 5, h - 20, h - 60, h - 200, h - 300, h - 400);
        assertOpen();
        assertEquals(1, service.backdrop.getAlpha(), 0.01);

        // Dragging down towards the bottom closes the panel and fades the backdrop to 0.
        drag(h - 60, h - 40, h - 20, h - 10);
        assertClosed();
        assertEquals(0, service.backdrop.getAlpha(), 0.01);

        // Released before it passed the bar height: the strip stays a strip.
        drag(h - 5, h - 8, h - 9);
        assertClosed();
    }

    @Test
    public void commandsAndTheHomeKeyOpenAndClose() {
        startFromController();

        // DeviceHelper opens the panel from outside the service, and 1500 ms passes before the
        // check.
        new DeviceHelper(app).showControlCenter();
        pass(1500);
        assertOpen();

        send("ACTION_SWIPE_DOWN");
        assertClosed();

        send("ACTION_SHOW");
        assertOpen();
        // After ACTION_SHOW opens the panel, the handle sits below the bottom of the screen; after
        // the home-key close it is back at top 0.
        assertTrue(handle().getTop() > service.screenHeight);

        // The reason extra homekey marks this close-system-dialogs broadcast as a home press.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        pass(1500);
        assertClosed();
        assertEquals(0, handle().getTop());
    }

    @Test
    public void itsNotificationHidesAndShowsTheWindow() throws Exception {
        startFromController();
        // Posted at start, in its "hide" form, and its action hides the window.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tap_to_hide), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.actions[0].actionIntent.send();
        pass(1500);
        // When hidden, the window is zero wide, its root is gone and the notification now offers
        // to show it.
        assertEquals(0, window().width);
        assertEquals(View.GONE, root().getVisibility());
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tap_to_show), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posted to the channel the controller created.
        assertEquals("1", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("1"));

        notification.actions[0].actionIntent.send();
        pass(1500);
        // When shown again, the width is -1 (WindowManager.LayoutParams.MATCH_PARENT), the root is
        // visible and closed, and the hide text returns.
        assertEquals(-1, window().width);
        assertEquals(View.VISIBLE, root().getVisibility());
        assertClosed();
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tap_to_hide), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void settingsCommandsApplyWhatTheScreensSaved() {
        startFromController();
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.setShowHomeBar(false);
        settings.save();
        send("UPDATE_HOME_BAR");
        // With the home bar off the handle is removed; turning the bar back on brings back a
        // 300-wide handle.
        assertNull(handle());
        settings.setShowHomeBar(true);
        settings.save();
        send("UPDATE_HOME_BAR");
        assertEquals(300, handle().getWidth());

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A drag whose start and end are both screenHeight - 5 vibrates only after
        // UPDATE_VIBRATION, and then for 50 ms.
        drag(service.screenHeight - 5, service.screenHeight - 5);
        assertFalse(shadowOf(vibrator).isVibrating());
        settings.setVibrationWhenClickHomeButton(true);
        settings.save();
        send("UPDATE_VIBRATION");
        drag(service.screenHeight - 5, service.screenHeight - 5);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());

        // The appearance screen saved a wider bar and a plain backdrop colour.
        open();
        settings.setHomeBarWidth(200);
        settings.getBackground().setImageIos(false);
        settings.getBackground().setUseBackgroundColor(true);
        settings.getBackground().setGradient(false);
        settings.getBackground().setBackgroundColor(0xff123456);
        settings.save();
        // UPDATE_NEW_DATA closes the open panel, centres the 200-wide handle again and paints the
        // backdrop in the saved plain colour.
        send("UPDATE_NEW_DATA");
        assertClosed();
        assertEquals(200, handle().getWidth());
        assertEquals((service.screenWidth - 200) / 2, handle().getLeft());
        assertEquals(0xff123456, ((ColorDrawable) service.backdrop.getBackground()).getColor());
    }

    @Test
    @Config(shadows = NoOverlayPermission.class)
    public void refusedOverlayStopsTheServiceWithoutCrashing() {
        // Under the NoOverlayPermission shadow, creating the service makes it stop itself, and
        // destroying it leaves running false with no receivers counted.
        controller = Robolectric.buildService(CTService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(CTService.running);
        assertEquals(0, receivers());
    }
}
