/*
 * Drives the main screen through clicks on its views, with overlay permission granted and nine
 * test apps installed unless a test changes that. Service starts and stops are read from the
 * shadow application's queues: runStartedServices builds each requested service once and keeps it
 * in a map so that tests can read its live settings, and asked drains a queue to see whether a
 * given service was requested. Most checks cover both sides of a setting: the value saved in
 * ControlCenterSettings, AssistiveTouchSettings or VisibilityState, and the copy held by the
 * running service. Because the queues are consumed as they are read, tests drain them before the
 * action they want to observe.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.rendavo.ioscontrolcenterassistivetouch.activtities.Probe.field;
import static com.rendavo.ioscontrolcenterassistivetouch.activtities.Probe.pickRow;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.ControllerService;
import com.rendavo.ioscontrolcenterassistivetouch.services.NightModeService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The main screen: its switches, rows and dialogs, driven by clicks on its real views. */
public class MainActivityTest extends AppTest {

    /**
     * Keyed by service class, so a service asked to start twice is built only once, and the first
     * instance stays the one the tests inspect.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    @Before
    public void phone() throws Exception {
        // Set before each test so the screen can start its overlays without asking;
        // overlayPermissionAskedThenControllerStarts turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);
    }

    private MainActivity main(Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** Creates each service the app asked to start, as Android would. */
    private void runStartedServices() throws Exception {
        // Loops until the started-service queue is empty. Each intent's component class is loaded
        // and checked to be a Service subclass before it is built.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1, as on a first start.
            if (!services.containsKey(c)) services.put(c, Robolectric.buildService(c, i).create().startCommand(0, 1).get());
        }
        idle();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void masterSwitchRunsControllerAndAsksWhenNothingIsSelected() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        runStartedServices();
        assertTrue(services.containsKey(ControllerService.class));
        Switch master = main.findViewById(R.id.switch_turn_on);

        // Turning the master switch off saves the overlay state as hidden and asks for the
        // controller to stop.
        master.performClick();
        assertFalse(new VisibilityState().load().isVisible());
        assertTrue(asked(false, ControllerService.class));

        master.performClick();
        assertTrue(new VisibilityState().load().isVisible());
        assertTrue(asked(true, ControllerService.class));

        // both overlays off, then the master switch off and on: the "nothing selected" dialog; OK turns both back on
        main.findViewById(R.id.switch_ct_turn_on).performClick();
        main.findViewById(R.id.switch_a_turn_on).performClick();
        master.performClick();
        master.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_turn_on_but_all_is_not_selected),
                ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
        // These calls are not asserted; they only empty both queues of the requests made while
        // toggling, so the checks after OK see only what the OK button asked for.
        asked(true, ControllerService.class);
        asked(false, ControllerService.class);
        dialog.findViewById(R.id.txt_ok).performClick();
        assertFalse(dialog.isShowing());
        VisibilityState state = new VisibilityState().load();
        assertTrue(state.isControlCenterVisible() && state.isAssistiveTouchVisible());
        assertTrue(asked(false, ControllerService.class));
        assertTrue(asked(true, ControllerService.class));
    }

    /** Whether the app asked since the last call to start (or stop) the service, of those asked. */
    private boolean asked(boolean start, Class<?> service) {
        // Reads every pending intent from the chosen queue, so a call also discards requests for
        // other services; found stays true once any intent matches.
        boolean found = false;
        for (Intent i; (i = start ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            found |= i.getComponent().getClassName().equals(service.getName());
        return found;
    }

    @Test
    public void overlaySwitchesSaveAndControllerFollows() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        runStartedServices();
        assertTrue(CTService.running && AService.running);

        // Turning the control centre overlay off must stop CTService, with no start request for it
        // alongside.
        main.findViewById(R.id.switch_ct_turn_on).performClick();
        idle();
        assertFalse(new VisibilityState().load().isControlCenterVisible());
        assertTrue(asked(false, CTService.class));
        assertFalse(asked(true, CTService.class));
        main.findViewById(R.id.switch_ct_turn_on).performClick();
        idle();
        assertTrue(new VisibilityState().load().isControlCenterVisible());
        assertTrue(asked(true, CTService.class));

        main.findViewById(R.id.switch_a_turn_on).performClick();
        idle();
        assertFalse(new VisibilityState().load().isAssistiveTouchVisible());
        assertTrue(asked(false, AService.class));
        assertFalse(asked(true, AService.class));
        main.findViewById(R.id.switch_a_turn_on).performClick();
        idle();
        assertTrue(asked(true, AService.class));
    }

    @Test
    public void homeIndicatorAndVibrationSaveAndReachControlCentre() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        runStartedServices();
        CTService ct = (CTService) services.get(CTService.class);
        // Starting values are read first, because each click only has to invert them, whatever the
        // defaults are.
        boolean bar = ControlCenterSettings.load(app).isShowHomeBar();
        boolean vibration = ControlCenterSettings.load(app).isVibrationWhenClickHomeButton();

        main.findViewById(R.id.switch_home_indicator).performClick();
        main.findViewById(R.id.switch_vibration).performClick();
        idle();
        assertEquals(!bar, ControlCenterSettings.load(app).isShowHomeBar());
        assertEquals(!vibration, ControlCenterSettings.load(app).isVibrationWhenClickHomeButton());
        // The running service's own settings object must change too, which shows the screen passes
        // new values to the service and does not only save them.
        ControlCenterSettings config = (ControlCenterSettings) field(ct, "config");
        assertEquals(!bar, config.isShowHomeBar());
        assertEquals(!vibration, config.isVibrationWhenClickHomeButton());
    }

    @Test
    public void nightModeSwitchStartsServiceAndSecondTapStopsIt() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        while (shadowOf(app).getNextStartedService() != null) ;
        Switch night = main.findViewById(R.id.switch_night_mode);

        night.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NightModeService.class.getName(), start.getComponent().getClassName());
        NightModeService service = Robolectric.buildService(NightModeService.class, start).create().get();
        // The static flag on CTService is expected to be true once the night mode service has been
        // created.
        assertTrue(CTService.nightModeOn);

        night.performClick();
        idle();
        // The second tap must make the service stop itself and leave the switch off.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(night.isChecked());
    }

    @Test
    public void overlayPermissionAskedThenControllerStarts() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivity.createHomeIntent(app)).setup();
        MainActivity main = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.please_grant_draw_overlay_permission),
                ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
        // Without the permission nothing is started, not even the controller.
        assertNull(shadowOf(app).getNextStartedService());

        dialog.findViewById(R.id.txt_ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());

        // back from the settings with the permission: the controller starts
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming stands for coming back from the settings screen; one second of main
        // looper time lets delayed work run before the start is checked.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // asked again without it, Cancel turns the master switch off
        ShadowSettings.setCanDrawOverlays(false);
        // The same return path, this time without the permission, so the dialog is shown again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txt_cancel).performClick();
        assertFalse(((Switch) main.findViewById(R.id.switch_turn_on)).isChecked());
        assertFalse(new VisibilityState().load().isVisible());
    }

    @Test
    public void musicRowPicksSavesAndReachesControlCentre() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        runStartedServices();

        main.findViewById(R.id.rl_music_application).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The list must hold at least the nine installed test apps.
        assertTrue(((RecyclerView) picker.findViewById(R.id.rcv_favorite_app)).getAdapter().getItemCount() >= 9);
        pickRow(picker, "App 3");

        assertFalse(picker.isShowing());
        // assertSame requires the exact drawable instance the package manager returned for App 3.
        assertSame(app.getPackageManager().getApplicationIcon("com.example.app3"),
                ((ImageView) main.findViewById(R.id.img_music_application_selected)).getDrawable());
        assertEquals("com.example.app3", ControlCenterSettings.load(app).getMediaApplication());
        ControlCenterSettings config = (ControlCenterSettings) field(services.get(CTService.class), "config");
        assertEquals("com.example.app3", config.getMediaApplication());
    }

    @Test
    public void notificationAccessPromptWhenMusicAppSetAndAccessOff() throws Exception {
        main(MainActivity.createHomeIntent(app));
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        // The first launch only makes sure settings exist; the media app is then saved directly,
        // so the second launch starts with a music app set and no notification access.
        settings.setMediaApplication("com.example.app2");
        settings.save();

        MainActivity main = main(MainActivity.createHomeIntent(app));
        // The prompt is checked only after one second of main looper time, so it may be posted
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enable_notification_access),
                ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
        while (nextActivity() != null) ;
        dialog.findViewById(R.id.txt_ok).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapRowsSaveThePickShowItAndReachFloatingButton() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        runStartedServices();
        int[][] rows = {{R.id.rl_single_tap, R.id.txt_des_single_tap}, {R.id.rl_double_tap, R.id.txt_des_double_tap},
                {R.id.rl_3d_touch, R.id.txt_des_3d_touch}};
        String[] picks = {"Screenshot", "Mute", "Control Center"};
        // The saved action names differ from the labels shown; for example, "Mute" is saved as
        // VOLUME_MUTE.
        String[] actions = {"SCREENSHOT", "VOLUME_MUTE", "CONTROL_CENTER"};
        for (int i = 0; i < 3; i++) {
            main.findViewById(rows[i][0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The action picker always offers eight entries, unlike the app picker, whose length
            // follows the installed apps.
            assertEquals(8, ((RecyclerView) dialog.findViewById(R.id.rcv_favorite_app)).getAdapter().getItemCount());
            pickRow(dialog, picks[i]);
            assertFalse(dialog.isShowing());
            assertEquals(picks[i], ((TextView) main.findViewById(rows[i][1])).getText().toString());
        }
        AssistiveTouchSettings saved = AssistiveTouchSettings.load(app);
        AssistiveTouchSettings config = (AssistiveTouchSettings) field(services.get(AService.class), "config");
        // Checked on both the saved settings and the AService copy, so a pick must also reach the
        // running floating button.
        for (AssistiveTouchSettings s : new AssistiveTouchSettings[]{saved, config}) {
            assertEquals(actions[0], s.getSingleTap().getAction());
            assertEquals(actions[1], s.getDoubleTap().getAction());
            assertEquals(actions[2], s.get3DTouch().getAction());
        }
    }

    @Test
    public void qrRowOpensTheAppWhenInstalledElseItsStorePage() throws Exception {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        String qr = main.getString(R.string.package_qr_code);
        main.findViewById(R.id.rl_qr_code).performClick();
        // With no app of that package installed, the tap opens its store page through a market
        // details link.
        assertEquals("market://details?id=" + qr, nextActivity().getDataString());

        // Installing the package with an activity filtered for MAIN and LAUNCHER gives the package
        // manager a launch intent for it, so the next tap opens that activity instead.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = qr;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(qr, qr + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        main.findViewById(R.id.rl_qr_code).performClick();
        assertEquals(launcher, nextActivity().getComponent());
    }

    @Test
    public void eachRowOpensItsScreen() {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        Object[][] rows = {
                {R.id.rl_recent, CTFavoriteApplicationActivity.class}, {R.id.rl_custom, CTApprearanceActivity.class},
                {R.id.rl_video, ListVideoActivity.class}, {R.id.rl_night_mode, NightModeSettingsActivity.class},
                {R.id.rl_screen_recorded, ScreenRecordedSettingActivity.class}, {R.id.rl_about, AuthorActivity.class},
                {R.id.img_premium, PremiumActivity.class}, {R.id.rl_float_button, AFloatButtonActivity.class},
                {R.id.rl_color, AColorActivity.class}, {R.id.rl_customize_menu, ACustomizeMenuActivity.class},
                {R.id.rl_favorite_application, AFavoriteActivity.class}};
        while (nextActivity() != null) ;
        // The queue was drained beforehand, so each row's click is paired with exactly one started
        // activity.
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            Intent next = nextActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
        AuthorActivity about = Robolectric.buildActivity(AuthorActivity.class, AuthorActivity.createIntent(app)).setup().get();
        // The about screen shows the version name, which the test build expects to be "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void musicAndNotificationActionsOpenPickerAndAccessSettings() {
        // The music intent opens the app picker dialog at once, and the notification permission
        // intent opens the system notification access settings.
        main(MainActivity.createMusicIntent(app));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rcv_favorite_app));

        main(MainActivity.createNotificationPermissionIntent(app));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void resumeReloadsSoMainDoesNotOverwriteASubScreensSave() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivity.createHomeIntent(app)).setup();
        MainActivity main = controller.get();
        // The sub screen is built from the intent the main screen actually started, while main is
        // paused and stopped as it would be behind it.
        main.findViewById(R.id.rl_screen_recorded).performClick();
        Intent sub = nextActivity();
        controller.pause().stop();
        ScreenRecordedSettingActivity recorded = Robolectric.buildActivity(ScreenRecordedSettingActivity.class, sub).setup().get();
        recorded.findViewById(R.id.rl_audio).performClick();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing the option at position 1 in the audio list turns sound off for screen
        // recording.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertFalse(ControlCenterSettings.load(app).getVideoSettings().isSoundEnabled());

        // If main kept its earlier copy of the settings, saving the home indicator change would
        // write sound back on; reloading on resume keeps the sub screen's value.
        controller.restart().resume();
        main.findViewById(R.id.switch_home_indicator).performClick();
        assertFalse(ControlCenterSettings.load(app).getVideoSettings().isSoundEnabled());
    }

    @Test
    public void afterAMusicPickAccessSettingsOpenOnlyWhenAccessIsOff() {
        MainActivity main = main(MainActivity.createHomeIntent(app));
        while (nextActivity() != null) ;
        // Listing this app's listener component in the secure setting makes notification access
        // count as on, so the pick opens nothing; emptying the setting makes the next pick open
        // the access settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.services.NotificationListener");
        main.findViewById(R.id.rl_music_application).performClick();
        pickRow(ShadowDialog.getLatestDialog(), "App 1");
        assertNull(nextActivity());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        main.findViewById(R.id.rl_music_application).performClick();
        pickRow(ShadowDialog.getLatestDialog(), "App 2");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextActivity().getAction());
    }
}
