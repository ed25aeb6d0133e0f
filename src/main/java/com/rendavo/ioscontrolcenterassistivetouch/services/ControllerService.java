/*
 * Keeps an ongoing foreground notification and starts or stops CTService and AService to match the
 * saved VisibilityState. onCreate loads that state, posts the notification (on API 26 and later it
 * first creates the channel), starts the enabled overlays and registers a receiver for
 * ACTION_CONTROLLER broadcasts. The receiver reads the ".ACTION_CONTROLLER" extra to choose a
 * case. One case toggles visibility from the notification button. The other re-syncs the overlays
 * with the saved settings. onDestroy schedules a restart through AlarmManager one second later,
 * then unregisters the receiver and stops both overlays.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

public class ControllerService extends JobIntentService {

    /**
     * Created and registered in onCreate and unregistered in onDestroy; the field keeps that same
     * instance so it can be unregistered.
     */
    BroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding yields no interface; the service is driven by start intents
        // and broadcasts.
        return null;
    }

    /**
     * Builds the ongoing notification and enters the foreground with it. Calling this again with
     * the same id replaces the posted notification, which is how the receiver updates the text and
     * button after a toggle.
     */
    private void showNotification(boolean visible) {
        Intent hideIntent = new Intent();
        hideIntent.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION_CONTROLLER");
        hideIntent.putExtra(".ACTION_CONTROLLER", "SHOW_OR_HIDE_NOTIFICATION");
        // Request code 123123 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls. Its
        // broadcast carries SHOW_OR_HIDE_NOTIFICATION, which the receiver from createReceiver
        // handles.
        PendingIntent showOrHideIntent = PendingIntent.getBroadcast(this, 123123, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String tapToShow = getString(R.string.tap_to_show);
        String tapToHide = getString(R.string.tap_to_hide);

        // Channel id "1" must match the channel created in createNotificationChannel.
        Notification noti = new NotificationCompat.Builder(this, "1")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(visible ? tapToHide : tapToShow)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(new NotificationCompat.Action(visible ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp, visible ? getString(R.string.hide) : getString(R.string.show), showOrHideIntent))
                .build();
        // Id 3 is the notification's id for later replacement; startForeground needs a nonzero id.
        startForeground(3, noti);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns 0, the value of Service.START_STICKY_COMPATIBILITY, without calling the
        // JobIntentService implementation, so start intents are not passed on to onHandleWork this
        // way.
        return 0;
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();
        // Visibility is read here only to build the first notification; the receiver reloads the
        // state on each broadcast.
        boolean visible = new VisibilityState().load().isVisible();
        // From API 26 the channel is created before the notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(visible);
        } else {
            showNotification(visible);
        }


        // Starts only the overlays whose saved flags are on; disabled ones are left alone.
        startServices();

        receiver = createReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION_CONTROLLER");
        // The filter matches the action the notification button sends, and RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts out.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {

        // Schedule a restart of this service one second from now
        Intent restartServiceIntent = new Intent(this,
                ControllerService.class);
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets this pending intent be used once; request code 1 keeps it apart from
        // the notification's PendingIntent.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null) {
            // ELAPSED_REALTIME counts from boot, so clock changes do not move the restart, and it
            // does not wake the device; the restart is due 1000 ms after this call.
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    restartServicePendingIntent);
        }
        // A broadcast with a bare action string; nothing in this class listens for it.
        sendBroadcast(new Intent("YouWillNeverKillMe"));

        // Must match the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
        stopServices();
        super.onDestroy();
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The case is carried in this extra, since the intent action is already fixed by
                // the filter.
                String action = intent.getStringExtra(".ACTION_CONTROLLER");

                // Broadcasts on this action without the extra are ignored.
                if (action == null)
                    return;
                switch (action) {
                    case "SHOW_OR_HIDE_NOTIFICATION": {
                        // Flips and saves the master visibility, then reposts the notification so
                        // its text and button reflect the new value.
                        VisibilityState state = new VisibilityState().load();
                        state.setVisible(!state.isVisible());
                        state.save();
                        showNotification(state.isVisible());
                        // Only overlays enabled in settings are touched. A running one is stopped;
                        // one that is not running is started, after a stopService that does
                        // nothing when it is absent.
                        if (state.isControlCenterVisible()) {
                            Intent ctIntent = new Intent(ControllerService.this, CTService.class);
                            if (CTService.running) {
                                stopService(ctIntent);
                            } else {
                                stopService(ctIntent);
                                startService(ctIntent);
                            }
                        }
                        if (state.isAssistiveTouchVisible()) {
                            Intent aIntent = new Intent(ControllerService.this, AService.class);
                            if (AService.running) {
                                stopService(aIntent);
                            } else {
                                stopService(aIntent);
                                startService(aIntent);
                            }
                        }
                    }
                    break;
                    // Makes each overlay match its saved flag; startService on an overlay that is
                    // already running does not create a second instance.
                    case ".ACTION_CONTROLLER_SETTINGS": {
                        VisibilityState state = new VisibilityState().load();
                        Intent ctIntent = new Intent(ControllerService.this, CTService.class);
                        if (state.isControlCenterVisible()) {
                            startService(ctIntent);
                        } else {
                            stopService(ctIntent);
                        }
                        Intent aIntent = new Intent(ControllerService.this, AService.class);
                        if (state.isAssistiveTouchVisible()) {
                            startService(aIntent);
                        } else {
                            stopService(aIntent);
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * Creates channel "1" with IMPORTANCE_LOW (shown, without sound), using the package name as its
     * visible name, then posts the notification. Re-creating an existing channel id does not change
     * its importance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(boolean visible) {

        String channelName = getPackageName();
        int notifLevel = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel("1", channelName, notifLevel);
        channel.setLightColor(Color.BLUE);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
        // hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        showNotification(visible);
    }

    private void startServices() {
        VisibilityState state = new VisibilityState().load();
        if (state.isControlCenterVisible()) {
            startService(new Intent(this, CTService.class));
        }
        if (state.isAssistiveTouchVisible()) {
            startService(new Intent(this, AService.class));
        }
    }

    /**
     * Stops both overlays whatever the settings say; stopService on a service that is not running
     * does nothing.
     */
    private void stopServices() {
        stopService(new Intent(this, CTService.class));
        stopService(new Intent(this, AService.class));
    }
}
