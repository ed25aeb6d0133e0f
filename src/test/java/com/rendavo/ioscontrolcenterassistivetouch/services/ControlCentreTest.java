package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.PermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The control centre as the app runs it: started by the controller, drawn as an overlay. */
abstract class ControlCentreTest extends AppTest {

    CTService service;
    ServiceController<CTService> controller;

    /** Starts the controller the way the main screen does, then the control centre it asks for. */
    CTService startFromController() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(ControllerService.class).create();
        return service = startNext();
    }

    /** Creates the CTService that the app asked Android to start. */
    CTService startNext() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(CTService.class.getName()));
        controller = Robolectric.buildService(CTService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        while (shadowOf(app).getNextStartedService() != null) ;
        pass(1000);
        return service;
    }

    /** The overlay window's root view, as WindowManager holds it. */
    View root() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view == service.rootView) return view;
        }
        throw new AssertionError("no control centre window");
    }

    WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) root().getLayoutParams();
    }

    <T extends View> T view(int id) {
        return root().findViewById(id);
    }

    int setting(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The hint line at the top of the panel. */
    String hint() {
        return text(123);
    }

    void assertHint(int stringId) {
        assertEquals(app.getString(stringId), hint());
    }

    void click(int id) {
        view(id).performClick();
        pass(1500);
    }

    /** The level of the last command sent to the night-mode overlay. */
    int lastNightModeCommand() {
        int value = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith(".ACTION_NIGHT_MODE")) value = sent.getIntExtra(".ACTION_NIGHT_MODE", 0);
        }
        return value;
    }

    /** Sends a command as the app's screens send it. */
    void send(String command) {
        Intent intent = new Intent(app.getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", command);
        app.sendBroadcast(intent);
        pass(1500);
    }

    static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on the screen: down at the first raw y, through the others, up at the last. */
    void drag(float... rawY) {
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, rawY[0], 0));
        for (int i = 1; i < rawY.length; i++) {
            root().dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 160, rawY[i], 0));
        }
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * rawY.length, MotionEvent.ACTION_UP, 160, rawY[rawY.length - 1], 0));
        pass(1500);
    }

    void open() {
        send("SHOW_CONTROL_CENTER");
        assertOpen();
    }

    void assertOpen() {
        assertEquals(service.screenHeight, window().height);
        assertEquals(service.openY, service.panel.getY(), 1);
    }

    void assertClosed() {
        assertEquals(service.config.getHomeBarHeight(), window().height);
        assertEquals(service.screenHeight - service.config.getHomeBarHeight(), service.panel.getY(), 1);
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The permission screen the tile opened; the user allows, Android answers the screen. */
    void allowRequestedPermission() {
        Intent intent = nextActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        String permission = intent.getStringExtra("PERMISSION");
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        screen.onRequestPermissionsResult(10111, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        pass(1500);
    }
}
