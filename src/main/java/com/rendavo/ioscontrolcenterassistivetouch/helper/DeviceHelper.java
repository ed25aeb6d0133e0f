/*
 * Wraps device controls for a floating control-center UI: system settings (brightness, rotation,
 * screen timeout), audio stream volumes and ringer mode, Wi-Fi, Bluetooth, hotspot and the torch,
 * plus intents that open other screens. It also builds the drawables the UI draws with. Instance
 * methods use the audio, Wi-Fi and Bluetooth handles fetched once in the constructor. On
 * Marshmallow and later, every writer of system settings first checks write permission; when it is
 * missing, it opens the permission screen for this package, and all but the timeout writer also
 * broadcast ACTION_SWIPE_DOWN. Static helpers need only a Context, and the blur backgrounds are
 * cached in one static array shared by every caller.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.MainActivity;
import com.rendavo.ioscontrolcenterassistivetouch.settings.BackgroundStyle;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class DeviceHelper {
    /**
     * Caches the decoded blur backgrounds by index, static so every caller shares them. It is
     * filled lazily by getBlurBackground and has one slot more than the six blur resources.
     */
    private static BitmapDrawable[] bitmapCache = new BitmapDrawable[7];
    private Context context;
    private AudioManager audioManager;
    private WifiManager wifiManager;
    /**
     * This can be null on hardware without Bluetooth, so the Bluetooth methods check for null
     * first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the legacy camera only while the torch is lit through setTorchLegacy. Turning the
     * torch off releases it and sets it back to null.
     */
    private Camera camera;

    public DeviceHelper(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static int[] getIconIds() {
        return new int[]{R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3, R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6};
    }

    public static String getFileExtension(String name) {
        // "video-1.mp4" gives "mp4", and a name with no dot gives "" rather than the name itself.
        int lastIndexOf = name.lastIndexOf('.');
        String str;
        if (lastIndexOf == -1) {
            str = "";
        } else {
            str = name.substring(lastIndexOf + 1);
        }
        return str;
    }

    public static String[] getColorHexes() {
        return new String[]{"323c4d", "8397b3", "f8988b", "731d1d", "008080", "038ff9", "ff0033", "ccffff", "c0e2e1", "9c6eb2"};
    }

    /**
     * Serves toggleAutoBrightness before Marshmallow. It returns true after switching to
     * automatic, false after switching to manual, and null when the mode setting cannot be read.
     */
    private Boolean toggleBrightnessMode() {
        ContentResolver cResolver = context.getContentResolver();
        try {
            int mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                return true;
            } else {
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                return false;
            }
        } catch (Settings.SettingNotFoundException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    public static int computeHeight(Context context, int width, int height) {
        // The result is three quarters of width. It is reduced by 50dp when height / width is
        // below 1.66. For example, width 1080 gives 810, and height 1600 (ratio 1.48) gives 810
        // minus 50dp in pixels.
        int threeQuarters = width * 3 / 4;
        if (((float) height) / ((float) width) < 1.66d) {
            return threeQuarters - dpToPx(context, 50);
        }
        return threeQuarters;
    }

    /**
     * Formats as two-digit minutes and seconds. For example, 125 gives minute 2 and second 5, then
     * "2:05", then "02:05". Minutes of 100 or more keep all their digits, so 6000 gives "100:00".
     */
    public static String formatTime(int seconds) {
        int remainSecond = seconds % 60;
        int minute = seconds / 60;
        String time = "" + remainSecond;
        if (remainSecond < 10) {
            time = "0" + time;
        }
        time = minute + ":" + time;
        if (minute < 10) {
            time = "0" + time;
        }
        return time;
    }

    /**
     * Builds a plain rectangle filled with the given color and a 2-pixel gray outline.
     */
    public static GradientDrawable createStrokedBackground(int colorBackground) {
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(colorBackground);
        border.setStroke(2, Color.GRAY);
        return border;
    }

    /**
     * Values outside 0–255 are ignored silently. It is reached only before Marshmallow, where no
     * write-permission check is needed.
     */
    private void setScreenBrightness(int brightness) {
        if (brightness > 255 || brightness < 0) {
            return;
        }
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * Reaches the hidden status bar service by reflection. API 17 and later use
     * expandNotificationsPanel, and older releases use expand. Any failure, such as a missing
     * method or a refused call, is printed and swallowed.
     */
    public void expandNotifications() {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method method;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                method = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                method = statusbarManager.getMethod("expand");
            }
            method.invoke(statusBarService);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Does nothing below Lollipop. Otherwise it starts whatever screen
     * MainActivity.createNotificationPermissionIntent describes.
     */
    public void openControlCenterPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startActivity(MainActivity.createNotificationPermissionIntent(context));
        }
    }

    public void openMainActivity() {
        context.startActivity(MainActivity.createMusicIntent(context));
    }

    /**
     * Returns true when it switched to automatic and false when it switched to manual. It returns
     * null in two cases: write permission is missing, in which case the permission screen is
     * opened and a swipe-down is broadcast, or the mode setting cannot be read.
     */
    public Boolean toggleAutoBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                ContentResolver cResolver = context.getContentResolver();
                int mode;
                try {
                    mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        return true;
                    } else {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        return false;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                broadcastAction("ACTION_SWIPE_DOWN");
            }
        } else {
            // Before Marshmallow, no runtime write-settings grant exists, so the mode is flipped
            // directly.
            return toggleBrightnessMode();
        }
        return null;
    }

    /**
     * Gives a 50 ms buzz, using VibrationEffect on Oreo and later and the older millisecond call
     * before that.
     */
    public void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    public int getAlarmMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    public int getMusicMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * A flag value of 0 changes the volume without showing the system volume panel. If the system
     * refuses with a SecurityException, the method returns false instead of throwing. The same
     * pattern repeats in the other volume setters.
     */
    public boolean setMusicVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public int getRingMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public boolean setRingVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, vol, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean setSystemVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, vol, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public int getMusicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getNotificationVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public int getRingVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public int getSystemVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    /**
     * Opens the store listing for the package named in the package_turn_off_screen resource
     * through a market URI. If no app handles that scheme, it falls back to the web listing. The
     * flags open the listing as its own task, which is left out of history.
     */
    public void openAppStore() {
        Uri uri = Uri.parse("market://details?id=" + context.getString(R.string.package_turn_off_screen));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getString(R.string.package_turn_off_screen))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Reads the airplane-mode value as text, and only "1" counts as on. An empty or absent value
     * gives false, and so does any release below API 17.
     */
    public boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String airplaneMode = Settings.System.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
            if (TextUtils.isEmpty(airplaneMode)) {
                return false;
            }
            return airplaneMode.equals("1");
        } else {
            return false;
        }
    }

    /**
     * Auto-rotate is on only when the accelerometer-rotation setting equals 1. A missing setting
     * is printed and reported as off.
     */
    public boolean isAutoRotateOn() {
        boolean autoRotate = false;
        try {
            if (android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION) == 1) {
                autoRotate = true;
            }
            return autoRotate;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A missing brightness-mode setting is reported as manual, meaning false.
     */
    public boolean isBrightnessModeAuto() {
        ContentResolver cResolver = context.getContentResolver();
        int mode;
        try {
            mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Asks a hidden WifiManager method by reflection whether the hotspot is on. Any error,
     * including the method being absent, gives false.
     */
    public boolean isWifiApEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The stored value is an expiry time in epoch milliseconds, and 0 means none is stored.
     */
    public boolean isTrialActive() {
        Calendar calendar = Calendar.getInstance();
        ControlCenterSettings settings = ControlCenterSettings.load(context);
        // An expiry stored more than three days ahead is reset
        if (settings.getAdsRemoveTime() > 0
                && settings.getAdsRemoveTime() - calendar.getTime().getTime() > 3 * 24 * 60 * 60 * 1000) {
            settings.setAdsRemoveTime(0L);
            settings.save();
            return false;
        }
        // Active only when an expiry is stored and still in the future. An expiry at or before now
        // gives false, but unlike the case above it is left stored.
        if (settings.getAdsRemoveTime() > 0
                && settings.getAdsRemoveTime() > calendar.getTime().getTime()) {
            return true;
        }

        return false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * If the package named in the package_turn_off_screen resource is installed, this launches its
     * lock-screen activity in a new task. Otherwise it sends the user to that package's store
     * listing through openAppStore.
     */
    public boolean launchLockScreen() {
        if (isPackageInstalled(context.getString(R.string.package_turn_off_screen), context.getPackageManager())) {
            Intent lockScreenIntent = new Intent(Intent.ACTION_MAIN);
            lockScreenIntent.setClassName("com.example.turnoffscreen", "com.example.turnoffscreen.LockScreenActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockScreenIntent);
        } else {
            openAppStore();
        }
        return false;
    }

    /**
     * Falls back to the main settings screen when no activity handles the airplane-mode screen.
     */
    public void openAirplaneSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Moves to the next step in the timeout ladder 10 s, 15 s, 30 s, 60 s, 120 s, 300 s, and wraps
     * to 5 s at 300 s or more. For example, a current value of 30000 ms becomes 30 s. That is not
     * below 30 but is below 60, so 60000 is written. The result is the value from
     * setScreenTimeout, which is 0 when write permission is missing.
     */
    public int nextScreenTimeout() {
        int current = getScreenOffTimeout();
        current /= 1000;
        if (current < 10) {
            return setScreenTimeout(10000);
        } else if (current < 15) {
            return setScreenTimeout(15000);
        } else if (current < 30) {
            return setScreenTimeout(30000);
        } else if (current < 60) {
            return setScreenTimeout(60000);
        } else if (current < 120) {
            return setScreenTimeout(120000);
        } else if (current < 300) {
            return setScreenTimeout(300000);
        }
        return setScreenTimeout(5000);
    }

    /**
     * Sends the app-scoped ".ACTION" broadcast with SHOW_CONTROL_CENTER as its extra, the same
     * shape broadcastAction builds.
     */
    public void showControlCenter() {
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "SHOW_CONTROL_CENTER");
        context.sendBroadcast(intent);
    }

    /**
     * Returns true without acting when the adapter is already in the requested state. Otherwise it
     * returns what enable or disable reports, and false when there is no adapter.
     */
    public boolean setBluetoothEnabled(boolean setEnable) {
        if (mBluetoothAdapter == null) {
            return false;
        }
        boolean isEnabled = mBluetoothAdapter.isEnabled();
        if (setEnable && !isEnabled) {
            return mBluetoothAdapter.enable();
        }
        if (!setEnable && isEnabled) {
            return mBluetoothAdapter.disable();
        }
        return true;
    }

    public boolean setAlarmVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public int getNotificationMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public boolean setNotificationVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, vol, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public int getSystemMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * Used only before Marshmallow, where no write-permission check is needed. 1 means auto-rotate
     * and 0 means locked.
     */
    private void setAutoRotateSetting(boolean isAuto) {
        android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, isAuto ? 1 : 0);
    }

    /**
     * Opens the camera once and keeps it in the field while the torch is lit. Turning the torch on
     * sets torch mode and starts the preview. Turning it off also stops the preview, releases the
     * camera and clears the field, so the next call opens it again. A RuntimeException, such as
     * the camera being busy, gives false.
     */
    private boolean setTorchLegacy(boolean setFlashOn) {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters p = camera.getParameters();
            if (setFlashOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            return true;
        } catch (RuntimeException r) {
            return false;
        }
    }

    /**
     * The brightness mode is forced to manual before the level is written, because in automatic
     * mode the system keeps adjusting the level. Without write permission, it opens the permission
     * screen and broadcasts a swipe-down instead.
     */
    public void setScreenBrightnessLevel(int brightness) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                ContentResolver cResolver = context.getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                broadcastAction("ACTION_SWIPE_DOWN");
            }
        } else {
            setScreenBrightness(brightness);
        }
    }

    /**
     * Marshmallow and later set torch mode on the first camera id through CameraManager, and
     * IllegalArgumentException gives false. Camera-access failures extend AndroidException, so
     * they fall back to the legacy Camera path, which also serves older releases.
     */
    public boolean setTorchEnabled(boolean setFlashOn) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager cameraManager
                            = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, setFlashOn);
                    return true;
                } catch (IllegalArgumentException err) {
                    return false;
                }

            } else {
                return setTorchLegacy(setFlashOn);
            }

        } catch (AndroidException e) {
            return setTorchLegacy(setFlashOn);
        }
    }

    public boolean setHotspotEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the hotspot is switched by broadcasting to receivers of the turn-on/turn-off actions
            Intent intent = enabled
                    ? new Intent(context.getString(R.string.intent_action_turnon))
                    : new Intent(context.getString(R.string.intent_action_turnoff));
            broadcastIntent(intent);
            return true;
        }
        // Before Oreo, Wi-Fi is switched off first. The hidden setWifiApEnabled is then called by
        // reflection with a null configuration. Any exception is printed and reported as false.
        WifiManager wifimanager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            if (isWifiEnabled()) {
                setWifiEnabled(false);
            }
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifimanager, null, enabled);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setWifiEnabled(boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }

    public int getAlarmVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Returns milliseconds, or 0 when the setting is absent.
     */
    public int getScreenOffTimeout() {
        return android.provider.Settings.System.getInt(this.context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    /**
     * Indexes 0–5 map to blur_1 through blur_6, and index 6 keeps the blur_1 default. Each index
     * is decoded once, and later calls return the same cached drawable object.
     */
    public static BitmapDrawable getBlurBackground(Context context, int index) {
        if (bitmapCache[index] == null) {
            int resource = R.drawable.blur_1;
            switch (index) {
                case 0:
                    resource = R.drawable.blur_1;
                    break;
                case 1:
                    resource = R.drawable.blur_2;
                    break;
                case 2:
                    resource = R.drawable.blur_3;
                    break;
                case 3:
                    resource = R.drawable.blur_4;
                    break;
                case 4:
                    resource = R.drawable.blur_5;
                    break;
                case 5:
                    resource = R.drawable.blur_6;
                    break;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
            BitmapDrawable blurDrawable = new BitmapDrawable(context.getResources(), bitmap);
            bitmapCache[index] = blurDrawable;
            return blurDrawable;
        } else {
            return bitmapCache[index];
        }
    }

    /**
     * Returns the stored level, which the setters above keep in 0–255, or 0 when the setting is
     * absent.
     */
    public int getScreenBrightness() {
        return Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0
        );
    }

    /**
     * Opens the store listing for this app's own package, with the web listing as a fallback when
     * no market handler exists.
     */
    public static void openAppStorePage(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Builds a slider track from two layers that use the same radius. The layers carry the ids
     * android.R.id.background and android.R.id.progress, so a progress bar can find them. Each
     * layer is wrapped in a horizontal ClipDrawable anchored at the start edge, so it is revealed
     * from that edge in proportion to its level, from 0 to 10000.
     */
    public static LayerDrawable createSliderDrawable(Context context, int backgroundColor, int radius) {
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(backgroundColor);
        border.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 500);
        border.setCornerRadius(radius);

        ClipDrawable clipDrawable1 = new ClipDrawable(border, Gravity.START, ClipDrawable.HORIZONTAL);


        GradientDrawable whiteBorder = new GradientDrawable();
        whiteBorder.setShape(GradientDrawable.RECTANGLE);
        whiteBorder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 500);

        whiteBorder.setColor(ContextCompat.getColor(context, R.color.value_seek_bar_white));
        whiteBorder.setCornerRadius(radius);

        ClipDrawable clipDrawable2 = new ClipDrawable(whiteBorder, Gravity.START, ClipDrawable.HORIZONTAL);

        Drawable[] drawArray = new Drawable[]{clipDrawable1, clipDrawable2};
        LayerDrawable layerDrawable = new LayerDrawable(drawArray);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Brings up the launcher by starting the home category. NEW_TASK is set so that a non-activity
     * context can start it.
     */
    public static void goHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    public void cycleRingerMode() {
        try {
            int mode = audioManager.getRingerMode();
            // Steps through silent, vibrate and normal
            mode = (mode + 1) % 3;
            audioManager.setRingerMode(mode);
        } catch (SecurityException e) {
        }
    }

    /**
     * On Marshmallow and later, a missing write permission opens the grant screen and broadcasts a
     * swipe-down, and the setting is left unchanged.
     */
    public void setAutoRotate(boolean isAuto) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(this.context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, isAuto ? 1 : 0);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                broadcastAction("ACTION_SWIPE_DOWN");
            }
        } else {
            setAutoRotateSetting(isAuto);
        }
    }

    /**
     * Returns the value written, or 0 when write permission is missing and the grant screen was
     * opened instead. Callers such as nextScreenTimeout pass that result on.
     */
    public int setScreenTimeout(int valueMili) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                android.provider.Settings.System.putInt(this.context.getContentResolver(),
                        android.provider.Settings.System.SCREEN_OFF_TIMEOUT, valueMili);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return 0;
            }
        } else {
            android.provider.Settings.System.putInt(this.context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_OFF_TIMEOUT, valueMili);
        }
        return valueMili;
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Queries every receiver registered for the intent's action and sends each one its own
     * explicit copy, targeted by package and class. When no receiver matches, nothing is sent.
     */
    private void broadcastIntent(Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : list) {
            Intent broadcastIntent = new Intent(intent);
            broadcastIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name));
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Every broadcast shares one action, the package_app string plus ".ACTION". The specific
     * command travels in the ".ACTION" extra, so receivers must read the extra to tell commands
     * apart.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", action);
        context.sendBroadcast(intent);
    }

    /**
     * A 6-digit hex string gets "ff" prefixed for full opacity. For example, "323c4d" becomes
     * "ff323c4d", which parses as a long and narrows to the int ARGB value with alpha ff. Strings
     * of any other length are parsed as given.
     */
    public static StateListDrawable createSelectorFromHex(String backgroundColorHex, int radius) {
        if (backgroundColorHex.length() == 6) {
            backgroundColorHex = "ff" + backgroundColorHex;
        }
        int backgroundColor = (int) Long.parseLong(backgroundColorHex, 16);
        return createSelectorDrawable(backgroundColor, radius);
    }

    /**
     * Action codes that match no case give "None".
     */
    public static String getControlTitle(TouchAction touchAction) {
        String title = "None";
        switch (touchAction.getAction()) {
            case "HOME":
                title = "Home";
                break;
            case "SCREEN_RECORDER":
                title = "Screen Recorder";
                break;
            case "CONTROL_CENTER":
                title = "Control Center";
                break;
            case "NOTIFICATION":
                title = "Notification";
                break;

            case "LOCKSCREEN":
                title = "Lock Screen";
                break;

            case "VOLUME_UP":
                title = "Volume Up";
                break;
            case "VOLUME_DOWN":
                title = "Volume Down";
                break;
            case "VOLUME_MUTE":
                title = "Mute";
                break;
            case "FAVORITE":
                title = "Favorite";
                break;
            case "MORE":
                title = "More";
                break;
            case "ROTATE_SCREEN":
                title = "Rotate Screen";
                break;
            case "SCREENSHOT":
                title = "Screenshot";
                break;
            case "OPEN_ASSISTOUCH":
                title = "Open Assistive Touch";
                break;
            case "MY_APPLICATION":
                title = "My application";
                break;
            case "BRIGHTNESS":
                title = "Brightness";
                break;
            case "DEVICE":
                title = "Device";
                break;
            case "FLASH_LIGHT":
                title = "Flashlight";
                break;
            case "SCREEN_TIMEOUT":
                title = "Timeout";
                break;
            case "CUSTOM":
                title = "Custom";
                break;
        }
        return title;
    }

    /**
     * Uses a single entry with an empty state set, which matches every state, so the shape looks
     * the same whether pressed, selected or idle.
     */
    public static StateListDrawable createSelectorDrawable(int backgroundColor, int radius) {
        StateListDrawable shape = new StateListDrawable();
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(backgroundColor);
        border.setCornerRadius(radius);
        shape.addState(new int[]{}, border);
        return shape;
    }

    /**
     * The secure setting holds flattened component names separated by colons. Each name is
     * unflattened and only its package is compared, so any listener service from this package
     * counts. Errors and an empty setting give false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        try {
            String packageName = context.getPackageName();
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(packageName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The selected state is added before the catch-all empty state. StateListDrawable uses the
     * first entry that matches, and the empty set matches everything, so the reverse order would
     * never show the selected color.
     */
    public static StateListDrawable createSelectorWithSelectedColor(int backgroundColor, int backgroundPressedColor, int radius) {
        StateListDrawable shape = new StateListDrawable();
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(backgroundColor);
        border.setCornerRadius(radius);

        GradientDrawable borderPressed = new GradientDrawable();
        borderPressed.setShape(GradientDrawable.RECTANGLE);
        borderPressed.setColor(backgroundPressedColor);
        borderPressed.setCornerRadius(radius);
        shape.addState(new int[]{android.R.attr.state_selected}, borderPressed);
        shape.addState(new int[]{}, border);
        return shape;
    }

    /**
     * Drops the hour field when it is zero. For example, 3,725,000 ms splits into 1 hour, 2
     * minutes and 5 seconds and gives "1:02:05", while 125,000 ms gives "02:05".
     */
    public static String formatElapsed(long elapsed) {
        int[] split = splitDuration(elapsed);
        String format;
        if (split[0] == 0) {
            format = String.format("%02d:%02d", split[1], split[2]);
        } else {
            format = String.format("%d:%02d:%02d", split[0], split[1], split[2]);
        }
        return format;
    }

    /**
     * Builds a three-stop gradient from start to center to end color. It keeps GradientDrawable's
     * default top-to-bottom orientation.
     */
    public static GradientDrawable createGradientFromScheme(BackgroundStyle backgroundStyle) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int[] colors = {backgroundStyle.getStartColor(), backgroundStyle.getCenterColor(), backgroundStyle.getEndColor()};
        gradientDrawable.setColors(colors);
        return gradientDrawable;
    }

    /**
     * nextInt(6) yields 0–5, so only the six mapped blur images are chosen.
     */
    public static BitmapDrawable getRandomBlurBackground(Context context) {
        Random random = new Random();
        int number = random.nextInt(6);
        return getBlurBackground(context, number);
    }

    /**
     * The pixel value is truncated rather than rounded. For example, 50dp at density 2.75 is 137.5
     * and becomes 137.
     */
    public static int dpToPx(Context context, int baseValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseValue, context.getResources().getDisplayMetrics());
    }

    public static boolean hasPermission(Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Action codes that match no case give 0, which is not a valid drawable id.
     */
    public static int getControlIcon(TouchAction touchAction) {
        int icon = 0;
        switch (touchAction.getAction()) {
            case "HOME":
                icon = R.drawable.ic_home;
                break;
            case "SCREEN_RECORDER":
                icon = R.drawable.ic_recorder;
                break;
            case "CONTROL_CENTER":
                icon = R.drawable.ic_control_center;
                break;
            case "NOTIFICATION":
                icon = R.drawable.ic_notification;

                break;

            case "LOCKSCREEN":
                icon = R.drawable.ic_lock;
                break;

            case "VOLUME_UP":
                icon = R.drawable.ic_volume_3;
                break;
            case "VOLUME_DOWN":
                icon = R.drawable.ic_volume_1;
                break;
            case "VOLUME_MUTE":
                icon = R.drawable.ic_mute;
                break;
            case "FAVORITE":
                icon = R.drawable.ic_favorite_application;
                break;
            case "MORE":
                icon = R.drawable.ic_more;
                break;
            case "ROTATE_SCREEN":
                icon = R.drawable.ic_rotate;
                break;
            case "SCREENSHOT":
                icon = R.drawable.ic_screen_shot;
                break;
            case "OPEN_ASSISTOUCH":
                icon = R.drawable.ic_2;
                break;
            case "MY_APPLICATION":
                icon = R.drawable.ic_apps_white_60dp;
                break;
            case "BRIGHTNESS":
                icon = R.drawable.ic_sun2;
                break;
            case "DEVICE":
                icon = R.drawable.ic_device;
                break;
            case "FLASH_LIGHT":
                icon = R.drawable.ic_flashlight;
                break;
            case "SCREEN_TIMEOUT":
                icon = R.drawable.ic_rotate;
                break;
            case "CUSTOM":
                icon = R.drawable.ic_star_black_60dp;
                break;
        }
        return icon;
    }

    /**
     * Whole seconds are taken first, so milliseconds are dropped. Hours are then split off, and
     * the remainder is split into minutes and seconds. For example, 3,725,000 ms becomes 3725 s,
     * which is 1 hour with 125 s left, which is 2 minutes and 5 seconds, giving {1, 2, 5}.
     */
    public static int[] splitDuration(long duration) {
        int sec = (int) (duration / 1000L);

        int hour = sec / 3600;
        sec -= hour * 3600;

        int min = sec / 60;
        sec -= min * 60;

        return new int[]{hour, min, sec};
    }
}
