/*
 * Drives each tile of the control-centre overlay through Robolectric and checks the system side
 * effects along with the tile's own selected state and hint line. The tiles cover Wi-Fi, hotspot,
 * Bluetooth, airplane mode, do-not-disturb, rotation, lock, torch, night mode, screen timeout and
 * capture. Before each test, phone() resets the hotspot state, registers a receiver component for
 * the hotspot actions, and starts the control centre the way the controller does. A test opens the
 * panel, clicks through the inherited helpers (which run the main looper), and asserts.
 * State-change broadcasts that Android would send are sent by hand through system(), because a tap
 * only records the request.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.NightModeSettingsActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadow.api.Shadow;

/**
 * The class-level shadow replaces WifiManager in every test here, so the hotspot tile's AP-state
 * query reads HotspotShadow.apState.
 */
@Config(shadows = CTServiceTilesTest.HotspotShadow.class)
public class CTServiceTilesTest extends ControlCentreTest {

    /** Robolectric keeps no hotspot state: this gives the hidden AP-state call one. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        /**
         * Static so tests can set it directly; because static state outlives a test, phone() puts
         * it back to disabled each time.
         */
        static int apState = WifiManager.WIFI_AP_STATE_DISABLED;

        /**
         * Returns whatever the test last stored, so the app sees the hotspot as on or off without
         * a real access point.
         */
        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    /**
     * hotspotSwitches counts only broadcasts whose component is this one.
     */
    private static final ComponentName HOTSPOT_SWITCH = new ComponentName("com.example.hotspot", "com.example.hotspot.Switch");

    private WifiManager wifi;

    @Before
    public void phone() {
        // Reset before the service starts, so a test that left the hotspot enabled does not change
        // what the next one sees at start-up.
        HotspotShadow.apState = WifiManager.WIFI_AP_STATE_DISABLED;
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The app that switches the hotspot for it on Android 8 and later.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(HOTSPOT_SWITCH);
        // One filter carries both the turn-on and turn-off actions, so a package-manager query for
        // either action finds HOTSPOT_SWITCH.
        IntentFilter filter = new IntentFilter(app.getString(R.string.intent_action_turnon));
        filter.addAction(app.getString(R.string.intent_action_turnoff));
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(HOTSPOT_SWITCH, filter);
        // Comes last, so the service is created with the receiver registered and the hotspot
        // reported off.
        startFromController();
    }

    /**
     * Counts recorded broadcasts whose action equals the given string and whose component is
     * HOTSPOT_SWITCH. The shadow keeps every broadcast of the test, so counts are cumulative; that
     * is why the hotspot test expects 2 after its second request.
     */
    private int hotspotSwitches(int stringId) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (app.getString(stringId).equals(sent.getAction()) && HOTSPOT_SWITCH.equals(sent.getComponent())) count++;
        }
        return count;
    }

    /**
     * Plays Android announcing a state change, then runs the main looper for 100 ms so receivers
     * have handled it before the next assertion.
     */
    private void system(Intent broadcast) {
        app.sendBroadcast(broadcast);
        pass(100);
    }

    @Test
    public void wifiTileSwitchesWifiAndTurnsTheHotspotOffFirst() {
        open();
        // Wi-Fi is enabled by default here, so the tile starts selected.
        assertTrue(view(R.id.rl_wifi).isSelected());

        click(R.id.rl_wifi);
        assertFalse(wifi.isWifiEnabled());
        // The click only asks WifiManager to switch; the tile changes after the state-changed
        // broadcast, so selection and hint are checked after it.
        system(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertFalse(view(R.id.rl_wifi).isSelected());
        assertHint(R.string.state_wifi_is_disabled);

        // With the hotspot reported on, a tap shows a confirmation message and leaves Wi-Fi off
        // until OK is tapped.
        HotspotShadow.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        click(R.id.rl_wifi);
        assertEquals(app.getString(R.string.turn_on_wifi_off_mobile_hotspot), text(R.id.txt_message));
        assertFalse(wifi.isWifiEnabled());
        // OK sends exactly one turn-off request to the hotspot switch, enables Wi-Fi and removes
        // the message, so txt_message is no longer found under the root.
        click(R.id.txt_ok);
        assertEquals(1, hotspotSwitches(R.string.intent_action_turnoff));
        assertTrue(wifi.isWifiEnabled());
        assertNull(view(R.id.txt_message));
    }

    @Test
    public void hotspotTileAsksForLocationAndTurnsWifiOffFirst() {
        // Wi-Fi is off, so the hotspot tap goes to the permission request instead of the Wi-Fi
        // confirmation.
        wifi.setWifiEnabled(false);
        open();
        click(R.id.rl_mobile_hotspot);
        // The tap closes the panel and opens the permission screen; after the grant, one turn-on
        // request reaches the switch.
        assertClosed();
        allowRequestedPermission();
        assertEquals(1, hotspotSwitches(R.string.intent_action_turnon));
        HotspotShadow.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        // The AP-state broadcast uses its literal action string; the tile reads the new state back
        // from HotspotShadow.apState.
        system(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        assertTrue(view(R.id.rl_mobile_hotspot).isSelected());
        assertHint(R.string.state_mobile_hotspot_is_enabled);
        // The granted request is done: a later grant for another tile does not switch again.
        send("PERMISSON_GRANTED");
        assertEquals(1, hotspotSwitches(R.string.intent_action_turnon));

        HotspotShadow.apState = WifiManager.WIFI_AP_STATE_DISABLED;
        // Second round: with Wi-Fi on, the tile first asks to turn Wi-Fi off. Confirming disables
        // Wi-Fi and sends another turn-on, making the cumulative count 2.
        wifi.setWifiEnabled(true);
        open();
        click(R.id.rl_mobile_hotspot);
        assertEquals(app.getString(R.string.turn_on_mobile_hotspot_turn_off_wifi), text(R.id.txt_message));
        click(R.id.txt_ok);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(2, hotspotSwitches(R.string.intent_action_turnon));
    }

    @Test
    public void bluetoothTileAsksForEachPermissionThenSwitches() {
        // First tap: one permission, then switch on after the grant. Second tap: BLUETOOTH_ADMIN,
        // then switch off. Third tap: switches at once with the panel still open.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        open();
        click(R.id.rl_bluetooth);
        assertClosed();
        allowRequestedPermission();
        assertTrue(adapter.isEnabled());
        // The adapter's state broadcast is sent by hand so the tile reads STATE_ON and becomes
        // selected.
        system(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(view(R.id.rl_bluetooth).isSelected());
        assertHint(R.string.state_bluetooth_is_on);

        open();
        click(R.id.rl_bluetooth);
        // peekNextStartedActivity leaves the intent queued, so allowRequestedPermission still
        // consumes this same intent.
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(app).peekNextStartedActivity().getStringExtra("PERMISSION"));
        allowRequestedPermission();
        assertFalse(adapter.isEnabled());

        open();
        // Both permissions are granted by now, so no permission screen opens and the adapter is on
        // right after the click.
        click(R.id.rl_bluetooth);
        assertTrue(adapter.isEnabled());
        assertTrue(view(R.id.rl_bluetooth).isSelected());
    }

    @Test
    public void airplaneTileOpensItsSettings() {
        // The tile mirrors airplane mode; tapping opens the system setting and closes the panel
        // rather than changing the mode.
        ShadowSettings.setAirplaneMode(true);
        open();
        assertTrue(view(R.id.rl_airmode).isSelected());
        click(R.id.rl_airmode);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());
        assertClosed();
    }

    @Test
    public void doNotDisturbTileCyclesTheFiltersOnceAllowed() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open();
        // Without notification-policy access, the tap sends the user to the access settings
        // instead of changing the filter.
        click(R.id.rl_vibration);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
        assertClosed();

        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        // Starting from ALL, each tap moves to the next filter: PRIORITY, ALARMS, NONE, then ALL
        // again. Each step shows the hint at the same index, and the tile is selected for the
        // first three steps (i < 3) but not once the cycle is back at ALL.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        open();
        int[] filters = {NotificationManager.INTERRUPTION_FILTER_PRIORITY, NotificationManager.INTERRUPTION_FILTER_ALARMS,
                NotificationManager.INTERRUPTION_FILTER_NONE, NotificationManager.INTERRUPTION_FILTER_ALL};
        int[] hints = {R.string.call_message_alarm, R.string.state_alarm_only, R.string.state_silent, R.string.state_sound};
        for (int i = 0; i < filters.length; i++) {
            click(R.id.rl_vibration);
            assertEquals(filters[i], manager.getCurrentInterruptionFilter());
            assertHint(hints[i]);
            assertEquals(i < 3, view(R.id.rl_vibration).isSelected());
        }
    }

    @Test
    public void rotationTileWritesAutoRotateOrAsksForTheRight() throws Exception {
        // Automatic brightness is stored first, so the test can check that writing the rotation
        // setting leaves it unchanged.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        open();
        click(R.id.rl_rotation);
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The rotation tile's selected state sits on img_rotation, not on the row.
        assertTrue(view(R.id.img_rotation).isSelected());
        assertHint(R.string.state_screen_rotation_on);
        click(R.id.rl_rotation);
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertHint(R.string.state_screen_rotation_off);

        ShadowAppOpsManager ops = Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED for OP_WRITE_SETTINGS makes the write refused: the value stays 0, and the
        // tile opens ACTION_MANAGE_WRITE_SETTINGS and closes the panel.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(R.id.rl_rotation);
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextActivity().getAction());
        assertClosed();
    }

    @Test
    public void lockTileStartsTheLockScreenApp() {
        PackageInfo lock = new PackageInfo();
        lock.packageName = app.getString(R.string.package_turn_off_screen);
        // Installing a package named by package_turn_off_screen makes the lock app present; the
        // tap then starts its LockScreenActivity by class name.
        shadowOf(app.getPackageManager()).installPackage(lock);
        open();
        click(R.id.rl_look);
        assertEquals("com.example.turnoffscreen.LockScreenActivity", nextActivity().getComponent().getClassName());
        assertClosed();
    }

    @Test
    public void flashlightTileAsksForTheCameraThenSwitchesTheTorch() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // One camera with id "0", its characteristics an empty shadow instance; the torch state is
        // read back from the camera shadow under that id.
        shadowOf(cameras).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        open();
        click(R.id.rl_flashlight);
        assertClosed();
        allowRequestedPermission();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The flashlight's selected state sits on img_flashlight.
        assertTrue(view(R.id.img_flashlight).isSelected());
        assertHint(R.string.state_turn_on_flash_light);

        open();
        click(R.id.rl_flashlight);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertHint(R.string.state_turn_off_flash_light);
    }

    @Test
    public void nightModeTileDimsAndRestoresTheScreen() throws Exception {
        // Brightness 150 is stored so the test can check it comes back once night mode is off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 150);
        open();
        click(R.id.rl_night_mode);
        // The tile announces night mode by broadcast; the last .ACTION_NIGHT_MODE extra is
        // expected to be -2 here.
        assertEquals(-2, lastNightModeCommand());
        // The service is built from the intent the tile started, so the test can create it now and
        // destroy it after it stops itself.
        ServiceController<NightModeService> night = Robolectric.buildService(NightModeService.class, shadowOf(app).getNextStartedService()).create();
        // While on, the brightness setting reads 0 and the slider has max 220 with progress 40;
        // after switching off, max is 255 and progress is the stored 150 again.
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(view(R.id.rl_night_mode).isSelected());
        assertEquals(220, service.brightnessSeek.getMax());
        assertEquals(40, service.brightnessSeek.getProgress());
        assertHint(R.string.state_turn_on_night_mode);

        // Counts broadcasts so far, so the one sent by the next tap can be read by index.
        int sent = shadowOf(app).getBroadcastIntents().size();
        click(R.id.rl_night_mode);
        // -1 switches the service off; it stops itself, and nightModeOn, brightness and the slider
        // are checked after destroy.
        assertEquals(-1, shadowOf(app).getBroadcastIntents().get(sent).getIntExtra(".ACTION_NIGHT_MODE", 0));
        assertTrue(shadowOf(night.get()).isStoppedBySelf());
        night.destroy();
        assertFalse(CTService.nightModeOn);
        assertEquals(150, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertFalse(view(R.id.rl_night_mode).isSelected());
        assertEquals(255, service.brightnessSeek.getMax());
        assertEquals(150, service.brightnessSeek.getProgress());
        assertHint(R.string.state_turn_off_night_mode);

        // A long press, after 1500 ms of looper time, opens NightModeSettingsActivity.
        view(R.id.rl_night_mode).performLongClick();
        pass(1500);
        assertEquals(NightModeSettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void screenTimeoutTileChoosesFromItsSubPanel() throws Exception {
        // 30000 ms shows as "30 seconds" on the tile's second line; the test also checks 60000 as
        // "1 minute" and the 10-minute option as "10 minutes".
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        open();
        assertEquals(app.getString(R.string.screen_timeout) + "\n30 seconds", text(R.id.txt_screen_timeout));
        // The tap hides mainView and shows a sub-panel with the current option, txt_30s, selected.
        click(R.id.rl_screen_timeout);
        assertEquals(View.INVISIBLE, service.mainView.getVisibility());
        assertTrue(view(R.id.txt_30s).isSelected());

        // Choosing writes the setting, removes the sub-panel (txt_30s is no longer found) and
        // shows mainView again.
        click(R.id.txt_1m);
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertNull(view(R.id.txt_30s));
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
        assertEquals(app.getString(R.string.screen_timeout) + "\n1 minute", text(R.id.txt_screen_timeout));
        click(R.id.rl_screen_timeout);
        // Reopening the sub-panel shows the new choice selected.
        assertTrue(view(R.id.txt_1m).isSelected());
        click(R.id.txt_10m);
        assertEquals(app.getString(R.string.screen_timeout) + "\n10 minutes", text(R.id.txt_screen_timeout));
    }

    @Test
    public void recordAndScreenshotTilesStartTheirCaptureScreens() {
        open();
        // Recording starts RecordingScreenActivity with the SCREEN_RECORDER extra and leaves the
        // tile selected.
        click(R.id.rl_record_screen);
        Intent record = nextActivity();
        assertEquals(RecordingScreenActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("CT_START_RECORD_SCREEN", record.getStringExtra("SCREEN_RECORDER"));
        assertTrue(view(R.id.rl_record_screen).isSelected());

        click(R.id.rl_screen_shot);
        // The screenshot tap closes the panel, then starts ScreenShotActivity with CTService's
        // simple name under ScreenShotActivity's simple name as the key.
        assertClosed();
        Intent shot = nextActivity();
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());
        assertEquals(CTService.class.getSimpleName(), shot.getStringExtra(ScreenShotActivity.class.getSimpleName()));
    }
}
