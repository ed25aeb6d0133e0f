/*
 * Tests AService, the floating button, started the way ControllerService starts it. prepare() sets
 * up the overlay permission, nine installed apps and default settings. launch() builds
 * ControllerService, takes the AService intent it queued, creates and starts that service, and
 * keeps its first overlay window as root. Tests then move the looper clock with later(), dispatch
 * touches to root, click tiles in the top, device and favourite panels, and send commands through
 * the app's ACTION broadcast. The collapsed state is read from the window's LayoutParams and the
 * panels' visibility, and assertCollapsed() groups those checks.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.AFloatButtonActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.PermissionActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RateActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating button, started by ControllerService the way the main screen starts it, driven by
 * touches on its overlay window, clicks on its tiles and the broadcasts its senders send.
 */
@org.robolectric.annotation.Config(instrumentedPackages = "com.rendavo.ioscontrolcenterassistivetouch.services")
public class AServiceTest extends AppTest {

    /**
     * Kept so a test can destroy the service and check what it leaves behind.
     */
    private ServiceController<AService> running;
    private AService service;
    /**
     * The button's overlay window, or null when the service added none.
     */
    private View root;

    /** A phone with apps, the overlay permission and the settings the main screen writes on first start. */
    private AssistiveTouchSettings prepare() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Keeps the rate prompt from starting an activity in tests that count started activities;
        // the rate test turns it back on.
        PrefsHelper.put("OPEN_RATE_ME", false);
        // Writing system settings is denied by default, and only the tests that need it allow it.
        allowWriteSettings(false);
        installApps(9);
        new AssistiveTouchSettings().initialize(app);
        // Returns the stored defaults, so a test can change tiles and save them before launch()
        // creates the service.
        return AssistiveTouchSettings.load(app);
    }

    /** The controller starts the button, as the main screen's switch does. */
    private void launch() {
        Robolectric.buildService(ControllerService.class).create();
        Intent intent = startedService(AService.class);
        assertNotNull(intent);
        // Runs onStartCommand with flags 0 and start id 1 on the intent the controller queued.
        running = Robolectric.buildService(AService.class, intent).create().startCommand(0, 1);
        service = running.get();
        // Lets delayed work from creation run before the windows are read.
        later(300);
        // Stays null when the service added no window, as in the refused-overlay test.
        root = windowViews().isEmpty() ? null : windowViews().get(0);
    }

    private void start() throws Exception {
        prepare();
        launch();
    }

    private Intent startedService(Class<?> type) {
        // Drains the started-service queue and skips services of other types. It returns null when
        // none matches, which shows the controller started nothing.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<Intent> startedActivities() {
        List<Intent> list = new ArrayList<>();
        // Empties the queue, so each call sees only the activities started since the previous
        // call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) list.add(i);
        return list;
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and meta state is 0. root receives the
        // event as if the window manager had dispatched it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private void send(String command) {
        // The command travels as the ".ACTION" extra of an action named by the package string plus
        // ".ACTION".
        app.sendBroadcast(new Intent(app.getString(R.string.package_app) + ".ACTION").putExtra(".ACTION", command));
        // Delivers the broadcast to the service's receiver before the test goes on.
        idle();
    }

    private void openMenu() {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A 50 ms press, then a 300 ms wait after release, lets the touch be handled as a single
        // tap, which opens the menu.
        later(50);
        touch(MotionEvent.ACTION_UP, 20, 20);
        later(300);
    }

    private View top(int id) {
        return service.centerTopView.findViewById(id);
    }

    private View device(int id) {
        return service.centerDeviceView.findViewById(id);
    }

    private void assertCollapsed() {
        // Lets any pending collapse work run before the window is read.
        later(100);
        // The collapsed window is the button size times 1.15, truncated. For example, a size of
        // 100 gives 115.
        int size = (int) (AssistiveTouchSettings.load(app).getButtonSize() * 1.15);
        assertEquals(size, window().width);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(View.GONE, service.centerTopView.getVisibility());
        assertEquals(View.GONE, service.centerDeviceView.getVisibility());
        assertEquals(View.GONE, service.centerFavoriteView.getVisibility());
    }

    @Test
    public void controllerStartsTheButtonOnlyWhenItsSwitchIsOn() throws Exception {
        start();
        assertTrue(AService.running);
        assertEquals(1, windowViews().size());
        // 2038 is the value of TYPE_APPLICATION_OVERLAY.
        assertEquals(2038, window().type);
        assertEquals((int) (AssistiveTouchSettings.load(app).getButtonSize() * 1.15), window().width);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(View.GONE, service.centerTopView.getVisibility());

        // Switched off on the main screen: the controller leaves it, and the restart alarm that
        // its last stop set starts an instance that draws nothing.
        running.destroy();
        assertTrue(windowViews().isEmpty());
        VisibilityState state = new VisibilityState().load();
        state.setAssistiveTouchVisible(false);
        state.save();
        Robolectric.buildService(ControllerService.class).create();
        // With the switch off, the controller queues no AService start.
        assertNull(startedService(AService.class));
        // Firing the restart alarm queues a start, but the new instance neither runs nor draws.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Robolectric.buildService(AService.class, startedService(AService.class)).create();
        assertFalse(AService.running);
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void dragMovesTheButtonWithinTheScreen() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 60, 90);
        touch(MotionEvent.ACTION_MOVE, 110, 210);
        // The window follows the finger's offset from the down point: (110 - 10, 210 - 10) gives
        // (100, 200).
        assertEquals(100, window().x);
        assertEquals(200, window().y);
        touch(MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(MotionEvent.ACTION_UP, 5000, 5000);
        // A move far off screen is clamped, so the window's right and bottom edges sit on the
        // screen's edges.
        assertEquals(service.displayWidth - window().width, window().x);
        assertEquals(service.screenHeight - window().height, window().y);
        later(300);
        // a drag is no tap: the menu stays shut
        assertEquals(View.GONE, service.centerTopView.getVisibility());
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void tapDoubleTapAndHoldRunTheSavedActionsAndTheButtonFadesWhenIdle() throws Exception {
        start();
        // The button rests at alpha 0.6 and goes fully opaque while pressed.
        assertEquals(0.6f, service.floatButton.getAlpha(), 0.001);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(1f, service.floatButton.getAlpha(), 0.001);
        touch(MotionEvent.ACTION_UP, 20, 20);
        later(300);
        // single tap: the menu opens full screen
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window().width);
        assertEquals(View.VISIBLE, service.centerTopView.getVisibility());
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send("ACTION_SWIPE_DOWN");
        assertCollapsed();
        later(500);
        // Half a second after collapsing, the button fades back to 0.6.
        assertEquals(0.6f, service.floatButton.getAlpha(), 0.001);

        // double tap: home
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        later(100);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        later(300);
        List<Intent> started = startedActivities();
        assertEquals(1, started.size());
        assertTrue(started.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.GONE, service.centerTopView.getVisibility());

        // hold: a finger held still sends moves all along; the lock screen runs once
        later(500);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // Twenty-five moves of 1 px, 20 ms apart, over 500 ms. A 1 px shift is not a drag, so the
        // press still counts as a hold.
        for (int t = 0; t < 500; t += 20) {
            later(20);
            touch(MotionEvent.ACTION_MOVE, 21, 20);
        }
        touch(MotionEvent.ACTION_UP, 21, 20);
        later(300);
        started = startedActivities();
        assertEquals(1, started.size());
        // The hold action leads to the store page of the lock-screen app, because that package is
        // not installed here.
        assertEquals("market://details?id=" + app.getString(R.string.package_turn_off_screen), started.get(0).getDataString());
        assertEquals(View.GONE, service.centerTopView.getVisibility());
    }

    @Test
    public void menuOpensDeviceAndFavouritePanelsAndClosesOnTapOutsideHomeOrSwipeDown() throws Exception {
        start();
        openMenu();
        assertEquals("Device", ((TextView) top(R.id.textView9)).getText().toString());
        // ct9 swaps the top panel for the device panel, and ct55 swaps back.
        top(R.id.ct9).performClick();
        assertEquals(View.GONE, service.centerTopView.getVisibility());
        assertEquals(View.VISIBLE, service.centerDeviceView.getVisibility());
        device(R.id.ct55).performClick();
        assertEquals(View.VISIBLE, service.centerTopView.getVisibility());
        assertEquals(View.GONE, service.centerDeviceView.getVisibility());

        // ct6 opens the favourites. Its first slot holds one of the apps installApps created, and
        // ct555 returns to the top panel.
        top(R.id.ct6).performClick();
        View favourites = service.centerFavoriteView;
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(View.GONE, service.centerTopView.getVisibility());
        View app1 = favourites.findViewById(R.id.ct111);
        assertEquals(View.VISIBLE, app1.getVisibility());
        assertTrue(((TextView) app1.findViewById(R.id.textView1)).getText().toString().startsWith("App "));
        favourites.findViewById(R.id.ct555).performClick();
        assertEquals(View.VISIBLE, service.centerTopView.getVisibility());
        assertEquals(View.GONE, favourites.getVisibility());

        // a tap beside the panel, in its full-screen window
        touch(MotionEvent.ACTION_DOWN, 3, 3);
        touch(MotionEvent.ACTION_UP, 3, 3);
        idle();
        assertCollapsed();

        openMenu();
        // The home key's close-system-dialogs broadcast also collapses the open menu.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertCollapsed();

        openMenu();
        send("ACTION_SWIPE_DOWN");
        assertCollapsed();
    }

    private ControlItem item(List<ControlItem> items, int id) {
        for (ControlItem item : items) if (item.getControlId() == id) return item;
        return null;
    }

    private String label(View tile, int textId) {
        return ((TextView) tile.findViewById(textId)).getText().toString();
    }

    @Test
    public void shadeHomeControlCentreAndAppTilesRunAndCloseTheMenu() throws Exception {
        start();
        // The shade is opened by reflection on StatusBarManager, which keeps no state here.
        openMenu();
        // Only the collapse is checked after ct2, because the shade leaves nothing to read.
        top(R.id.ct2).performClick();
        assertCollapsed();

        openMenu();
        top(R.id.ct8).performClick();
        assertTrue(startedActivities().get(0).hasCategory(Intent.CATEGORY_HOME));
        assertCollapsed();

        openMenu();
        // ct7 asks the control centre to show itself on the same ACTION extra, then collapses the
        // menu.
        top(R.id.ct7).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("SHOW_CONTROL_CENTER", sent.get(sent.size() - 1).getStringExtra(".ACTION"));
        assertCollapsed();

        openMenu();
        top(R.id.ct6).performClick();
        service.centerFavoriteView.findViewById(R.id.ct111).performClick();
        // The package saved for the first favourite slot is the one whose activity starts.
        String app1 = item(AssistiveTouchSettings.load(app).getFavoriteItemStructures(), R.id.ct111).getAction().getPackageName();
        assertEquals(app1, startedActivities().get(0).getComponent().getPackageName());
        assertCollapsed();
    }

    @Test
    public void muteTileOpensPolicyAccessThenTogglesDoNotDisturb() throws Exception {
        AssistiveTouchSettings settings = prepare();
        // ct3 is given the mute action before launch, so the menu is built with it.
        item(settings.getItemStructures(), R.id.ct3).setAction(new TouchAction("VOLUME_MUTE"));
        settings.save();
        launch();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        openMenu();
        top(R.id.ct3).performClick();
        // Without policy access, the tile opens the access settings screen and collapses the menu
        // instead of muting.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedActivities().get(0).getAction());
        assertCollapsed();

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        openMenu();
        top(R.id.ct3).performClick();
        // Each toggle is followed by 600 ms, so any delayed label update runs before the label is
        // read.
        later(600);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals("Unmute", label(top(R.id.ct3), R.id.textView3));
        top(R.id.ct3).performClick();
        later(600);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals("Mute", label(top(R.id.ct3), R.id.textView3));
    }

    @Test
    public void volumeTilesStepMusicVolumeAndShowTheBarForAMoment() throws Exception {
        start();
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one step below the maximum, two presses stop at the maximum, showing that the
        // volume never goes past it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct66).performClick();
        device(R.id.ct66).performClick();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // While the volume is changing, the bar replaces imageView55, and it is hidden again
        // within a second.
        assertEquals(View.VISIBLE, device(R.id.volumn_view_device).getVisibility());
        assertEquals(View.GONE, device(R.id.imageView55).getVisibility());
        later(1000);
        assertEquals(View.GONE, device(R.id.volumn_view_device).getVisibility());
        assertEquals(View.VISIBLE, device(R.id.imageView55).getVisibility());

        // From 1, two presses stop at 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        device(R.id.ct44).performClick();
        device(R.id.ct44).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, device(R.id.volumn_view_device).getVisibility());
    }

    @Test
    public void rotationTileAsksForWriteSettingsThenTogglesAutoRotate() throws Exception {
        start();
        openMenu();
        top(R.id.ct9).performClick();
        View tile = device(R.id.ct33);
        tile.performClick();
        idle();
        // Without write-settings access, the tile opens the permission screen, collapses the menu
        // and leaves auto-rotate at 1.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, startedActivities().get(0).getAction());
        assertCollapsed(); // DeviceHelper's ACTION_SWIPE_DOWN
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

        allowWriteSettings(true);
        openMenu();
        top(R.id.ct9).performClick();
        tile.performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        // Turning rotation off shows a lock icon in a child with id 112.
        assertEquals(R.drawable.ic_lock_on, icon(children(tile, 112).get(0)));
        tile.performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        // Toggling back leaves a single child with id 112, now with the unlocked icon, rather than
        // adding a second one.
        assertEquals(1, children(tile, 112).size());
        assertEquals(R.drawable.ic_lock_off, icon(children(tile, 112).get(0)));
    }

    /** The "modify system settings" switch of the app's settings page. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the denied state; MODE_ALLOWED grants the access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<View> children(View tile, int id) {
        List<View> found = new ArrayList<>();
        // Only direct children are checked, by id, so a duplicated label or icon shows up as a
        // count above 1.
        for (int i = 0; i < ((ViewGroup) tile).getChildCount(); i++)
            if (((ViewGroup) tile).getChildAt(i).getId() == id) found.add(((ViewGroup) tile).getChildAt(i));
        return found;
    }

    private static int icon(View image) {
        // The drawable resource id the image was created from, which lets icons be compared by
        // resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void timeoutTileStepsTheScreenTimeoutAndItsLabel() throws Exception {
        prepare();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        allowWriteSettings(true);
        launch();
        // Child 111 of the timeout tile is its label, built when the service is created from the
        // 30000 ms already stored.
        TextView label = device(R.id.ct11).findViewById(111);
        assertEquals("30s", label.getText().toString());
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct11).performClick();
        // One click steps 30 s to 60 s and relabels the tile "1m".
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("1m", label.getText().toString());
    }

    @Test
    public void brightnessTileCyclesThreeManualLevels() throws Exception {
        prepare();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
        allowWriteSettings(true);
        launch();
        openMenu();
        top(R.id.ct9).performClick();
        View tile = device(R.id.ct22);
        // From 50, the clicks cycle through 100, 200 and back to 50, each with its own sun icon,
        // and leave brightness in manual mode.
        int[] levels = {100, 200, 50};
        int[] icons = {R.drawable.ic_sun2, R.drawable.ic_sun3, R.drawable.ic_sun1};
        for (int i = 0; i < 3; i++) {
            tile.performClick();
            assertEquals(levels[i], Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            assertEquals(icons[i], icon(tile.findViewById(R.id.imageView2)));
        }
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void flashlightTileAsksForTheCameraThenTogglesTheTorch() throws Exception {
        start();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Registers camera "0", so the shadow camera manager has a torch to toggle.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct88).performClick();
        // Without CAMERA, the tile asks through PermissionActivity and names the permission in its
        // "PERMISSION" extra.
        Intent ask = startedActivities().get(0);
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.CAMERA, ask.getStringExtra("PERMISSION"));
        assertCollapsed();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct88).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        device(R.id.ct88).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // No toast means the torch toggled without an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockTileOpensTheLockAppOrItsStorePage() throws Exception {
        start();
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct99).performClick();
        assertEquals("market://details?id=com.example.turnoffscreen", startedActivities().get(0).getDataString());
        assertCollapsed();

        PackageInfo lockApp = new PackageInfo();
        lockApp.packageName = app.getString(R.string.package_turn_off_screen);
        // Once the lock app is installed, the tile launches its activity in place of the store
        // page.
        shadowOf(app.getPackageManager()).installPackage(lockApp);
        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct99).performClick();
        assertEquals("com.example.turnoffscreen.LockScreenActivity", startedActivities().get(0).getComponent().getClassName());
        assertCollapsed();
    }

    @Test
    public void screenshotAndRecorderTilesOpenTheirCaptureScreens() throws Exception {
        start();
        openMenu();
        top(R.id.ct1).performClick();
        assertCollapsed();
        Intent shot = startedActivities().get(0);
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());

        openMenu();
        top(R.id.ct9).performClick();
        device(R.id.ct77).performClick();
        assertCollapsed();
        Intent record = startedActivities().get(0);
        assertEquals(RecordingScreenActivity.class.getName(), record.getComponent().getClassName());
        // The recorder screen is told which caller started it through the "SCREEN_RECORDER" extra.
        assertEquals("A_START_RECORD_SCREEN", record.getStringExtra("SCREEN_RECORDER"));
    }

    @Test
    public void settingsCommandsRedrawWhatTheyName() throws Exception {
        start();
        AssistiveTouchSettings settings = AssistiveTouchSettings.load(app);
        settings.getBackground().setBackgroundColor("ff0000");
        // Opacity 0x80 combined with color "ff0000" should produce 0x80ff0000 in ARGB.
        settings.getBackground().setBackgroundOpacity(0x80);
        item(settings.getItemStructures(), R.id.ct3).setAction(new TouchAction("LOCKSCREEN"));
        item(settings.getFavoriteItemStructures(), R.id.ct111).setAction(null);
        settings.setButtonSize(100);
        // All changes are saved at once. Each command below redraws only what it names, as the
        // still hidden ct3 after BACKGROUND shows.
        settings.save();

        send("BACKGROUND");
        View panel = service.centerDeviceView.findViewById(R.id.ct_background);
        // The first state drawable of the panel's state list holds the background colour.
        GradientDrawable shape = (GradientDrawable) ((StateListDrawable) panel.getBackground()).getStateDrawable(0);
        assertEquals(0x80ff0000, shape.getColor().getDefaultColor());
        assertEquals(View.GONE, top(R.id.ct3).getVisibility());

        send("BUTTON");
        assertEquals(View.VISIBLE, top(R.id.ct3).getVisibility());
        assertEquals("Lock Screen", label(top(R.id.ct3), R.id.textView3));

        assertEquals(View.VISIBLE, service.centerFavoriteView.findViewById(R.id.ct111).getVisibility());
        send("FAVORITE");
        assertEquals(View.GONE, service.centerFavoriteView.findViewById(R.id.ct111).getVisibility());

        send("FLOAT_BUTTON");
        later(300);
        // FLOAT_BUTTON resizes both parts: the button to 100 and its window to 100 × 1.15, which
        // is 115.
        assertEquals((int) (100 * 1.15), window().width);
        assertEquals(100, service.floatButton.getLayoutParams().width);

        settings.setSingleTap(new TouchAction("CONTROL_CENTER"));
        settings.save();
        // SAVED_DATA reloads the tap actions, so a single tap now asks for the control centre and
        // leaves the menu shut.
        send("SAVED_DATA");
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        later(300);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("SHOW_CONTROL_CENTER", sent.get(sent.size() - 1).getStringExtra(".ACTION"));
        assertEquals(View.GONE, service.centerTopView.getVisibility());
    }

    @Test
    public void reloadedMenuLeavesNoStaleTimeoutLabelOrLockIcon() throws Exception {
        AssistiveTouchSettings settings = prepare();
        item(settings.getItemStructures(), R.id.ct3).setAction(new TouchAction("SCREEN_TIMEOUT"));
        item(settings.getItemStructures(), R.id.ct4).setAction(new TouchAction("ROTATE_SCREEN"));
        settings.save();
        launch();
        send("BUTTON");
        // The timeout action adds a label child with id 111, and the rotation action adds an icon
        // child with id 112.
        assertEquals(1, children(top(R.id.ct3), 111).size());
        assertEquals(1, children(top(R.id.ct4), 112).size());

        item(settings.getItemStructures(), R.id.ct3).setAction(new TouchAction("HOME"));
        item(settings.getItemStructures(), R.id.ct4).setAction(new TouchAction("HOME"));
        settings.save();
        send("BUTTON");
        // After reloading with HOME, neither child is left behind.
        assertEquals(0, children(top(R.id.ct3), 111).size());
        assertEquals(0, children(top(R.id.ct4), 112).size());
    }

    @Test
    public void showOrHideCommandAndItsNotificationToggleTheButton() throws Exception {
        start();
        // The controller starts the control centre too; its notification keeps its own action.
        Robolectric.buildService(CTService.class).create();
        // Posted at start, in its "hide" form.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification posted at start offers to hide the button.
        assertEquals("Tap to hide", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.actions[0].actionIntent.send();
        idle();
        // Hidden means a zero-width window and a GONE root, with the notification switched to its
        // "show" form.
        assertEquals(0, window().width);
        assertEquals(View.GONE, root.getVisibility());
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tap to show", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Show", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        idle();
        // Showing the button again returns it to the collapsed state, not to an open menu.
        assertEquals(View.VISIBLE, root.getVisibility());
        assertCollapsed();
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tap to hide", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(0, window().width);
    }

    @Test
    public void ratePromptOpensOnTheSecondMenuOpen() throws Exception {
        start();
        // Turned on after start, so the prompt logic runs on menu opens: the first open starts
        // nothing, and the second starts RateActivity.
        PrefsHelper.put("OPEN_RATE_ME", true);
        openMenu();
        send("ACTION_SWIPE_DOWN");
        later(1200);
        assertTrue(startedActivities().isEmpty());
        openMenu();
        later(1200);
        assertEquals(RateActivity.class.getName(), startedActivities().get(0).getComponent().getClassName());
    }

    @Test
    public void floatButtonScreenSaveReachesTheButton() throws Exception {
        start();
        AFloatButtonActivity screen = Robolectric.buildActivity(AFloatButtonActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(50); // size 50 + 50
        // Saving on the settings screen reaches the running service. After the broadcast and 300
        // ms, both the button and its window have the new size.
        screen.findViewById(R.id.txt_save).performClick();
        idle();
        later(300);
        assertEquals(100, service.floatButton.getLayoutParams().width);
        assertEquals((int) (100 * 1.15), window().width);
    }

    @Test
    public void menuOpensWithNoScreenTimeoutTile() throws Exception {
        AssistiveTouchSettings settings = prepare();
        // Replaces the device timeout tile's action with HOME. The menu must still open when that
        // tile does not show a timeout.
        item(settings.getDeviceItemStructures(), R.id.ct11).setAction(new TouchAction("HOME"));
        settings.save();
        launch();
        openMenu();
        assertEquals(View.VISIBLE, service.centerTopView.getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NoOverlayPermission.class)
    public void refusedOverlayStopsTheServiceWithoutCrashing() throws Exception {
        start();
        // With overlay permission refused, the service adds no window, stops itself, and is not
        // running after destroy.
        assertNull(root);
        assertTrue(shadowOf(service).isStoppedBySelf());
        running.destroy();
        assertFalse(AService.running);
    }
}
