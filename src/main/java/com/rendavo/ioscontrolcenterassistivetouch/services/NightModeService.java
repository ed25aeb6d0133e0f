/*
 * Shows a full-screen, non-touchable tinted overlay whose ARGB color is built from the saved
 * NightMode's intensity and color, and updates it from ACTION_NIGHT_MODE broadcasts. onCreate sets
 * the shared CTService.nightModeOn flag, loads the settings, adds the overlay and registers the
 * receiver. onDestroy removes the overlay, clears the flag and unregisters the receiver. While the
 * flag is off the receiver ignores broadcasts. Otherwise its integer extra selects a new
 * intensity, a stop, or a full NightMode replacement.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.NightMode;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;

public class NightModeService extends Service {

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    RelativeLayout nightView;
    BroadcastReceiver receiver;
    /**
     * The current settings. The intensity branch combines a new alpha with this object's color,
     * and the color branch replaces the object.
     */
    NightMode nightMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // rebuilds the overlay.
        return Service.START_STICKY;
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!CTService.nightModeOn)
                    return;
                // 0, which is also the default when the extra is missing, means a color update; -1
                // means stop; any other value is the new alpha.
                int value = intent.getIntExtra(".ACTION_NIGHT_MODE", 0);
                if (value != 0) {
                    // Update intensity
                    if (value == -1) {
                        stopSelf();
                    } else {
                        // Example: value 200 gives "c8". With a color string of "000000" the text
                        // "c8000000" parses to 0xC8000000, and the int cast keeps those 32 bits as
                        // an ARGB color with alpha 200.
                        String intensity = Integer.toHexString(value);
                        String color = intensity + nightMode.getColor();
                        ColorDrawable background = new ColorDrawable((int) Long.parseLong(color, 16));
                        nightView.setBackground(background);
                        nightView.invalidate();
                    }
                } else {
                    // Update color
                    nightMode = (NightMode) intent.getSerializableExtra("NIGHT_MODE_VALUE");
                    String intensity = Integer.toHexString(nightMode.getIntensity());
                    String color = intensity + nightMode.getColor();
                    ColorDrawable background = new ColorDrawable((int) Long.parseLong(color, 16));
                    nightView.setBackground(background);
                    nightView.invalidate();
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the receiver accepts updates from now until onDestroy clears the flag.
        CTService.nightModeOn = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ControlCenterSettings settings = SettingsLoader.loadControlCenter(this);
        nightMode = settings.getNightMode();
        nightView = new RelativeLayout(this);
        // The intensity's hex digits become the alpha in front of the color's digits. The text is
        // parsed as a long because values with alpha 0x80 or more exceed the int range.
        String intensity = Integer.toHexString(nightMode.getIntensity());
        String color = intensity + nightMode.getColor();

        ColorDrawable background = new ColorDrawable((int) Long.parseLong(color, 16));
        nightView.setBackground(background);

        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let all input pass to the apps underneath. API
        // 26 and later require TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        else
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            windowManager.addView(nightView, layoutParams);
        } catch (WindowManager.BadTokenException e) {
            // The service keeps running and still registers its receiver; the broadcast tells
            // listeners that no overlay is shown.
            sendNotStartedBroadcast();
        }
        receiver = createReceiver();
        IntentFilter filter = new IntentFilter();
        // Senders must build the same action from the package_app string plus
        // ".ACTION_NIGHT_MODE".
        filter.addAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void sendNotStartedBroadcast() {
        Intent doneIntent = new Intent();
        doneIntent.setAction(getString(R.string.package_app) + ".ACTION");
        doneIntent.putExtra(".ACTION", "NIGHT_MODE_NOT_START");
        sendBroadcast(doneIntent);
    }

    @Override
    public void onDestroy() {
        // A refused addView in onCreate leaves the view without a parent, and nothing to remove.
        if (nightView.getParent() != null)
            windowManager.removeView(nightView);
        CTService.nightModeOn = false;
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
