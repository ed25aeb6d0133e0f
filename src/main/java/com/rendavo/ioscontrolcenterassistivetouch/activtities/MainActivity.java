/*
 * Main settings screen that seeds default layout sizes on first run, binds switches and rows to
 * the stored control-center, assistive-touch and visibility settings, and tells the running
 * overlay service about changes by broadcast. onCreate must set screenWidth and screenHeight
 * before saveScreenSize and setupDefaultSettings, and must run loadPreferences before bindViews,
 * which reads settingsStore. Most row clicks pass through one ad gate: they store an
 * AdCloseCallback in pendingAdCallback and run it at once, or after onAdClosed if an interstitial
 * was shown. The static lastAdShownTime spaces ads more than 20 seconds apart, and
 * loadInterstitialAd skips loading once a purchase or active trial is recorded. A billing history
 * query sets the stored purchase flag, and a registered receiver mirrors night-mode broadcasts
 * back into the night-mode switch.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.AppPickerDialog;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.ConfirmDialog;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.FavoriteDialog;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.OneButtonDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.ControllerService;
import com.rendavo.ioscontrolcenterassistivetouch.services.NightModeService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The first load starts before the listener is attached. A close event can only follow a
        // show, and a show needs a click after onCreate has returned, so no close is missed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadInterstitialAd();
        // The onAdClosed() override runs and clears any stored action, then loads the next
        // interstitial so a later click can use it.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (pendingAdCallback != null) {
                    pendingAdCallback.proceed();
                }
                pendingAdCallback = null;
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                // Nothing extra happens on load. showInterstitialIfReady checks isLoaded() when a
                // click asks for an ad, rather than reacting here.
                super.onAdLoaded();
            }
        });

        // These are raw pixels for the current orientation. saveScreenSize and
        // setupDefaultSettings both read these fields, so they must be filled before those calls.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Order matters here. setupDefaultSettings may write fresh stores and loadPreferences
        // reloads them. bindViews then dereferences settingsStore, so calling it before
        // loadPreferences could hit a null field.
        saveScreenSize();
        setupDefaultSettings();
        loadPreferences();

        // appUtils must exist before setupSwitches, which uses it to fetch the chosen media app's
        // icon.
        this.appUtils = new AppUtils(this);
        bindViews();
        setClickListeners();
        setupSwitches();

        // If the overlay permission is already held, this call starts ControllerService straight
        // away. Otherwise it may prompt the user.
        checkOverlayPermission();

        // MUSIC and NOTIFICATION_PERMISSION come from createMusicIntent and
        // createNotificationPermissionIntent. LOAD_ADS and any other action match no case, so the
        // screen opens normally.
        if (getIntent().getAction() != null) {
            String action = getIntent().getAction();
            switch (action) {
                case "MUSIC":
                    showMusicAppPicker();
                    break;
                case "NOTIFICATION_PERMISSION":
                    openNotificationSettings();
                    break;
            }
        }

        // One second after creation, a prompt appears if a media app is stored but notification
        // listener access is off. The isFinishing check keeps the dialog from being attached to an
        // activity that is already closing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Handler().postDelayed(() -> {
                ControlCenterSettings controlCenterSettings = SettingsLoader.loadControlCenter(this);
                if (!TextUtils.isEmpty(controlCenterSettings.getMediaApplication()) && !DeviceHelper.isNotificationListenerEnabled(this)) {
                    ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.music_player), getString(R.string.enable_notification_access));
                    dialog.setListener(new MainDialogListener(this, dialog));
                    if (!this.isFinishing())
                        dialog.show();
                }
            }, 1000);
        }

        // Billing is set up last. Its callback writes to settingsStore, which must already be
        // loaded by then.
        this.setupBilling();
    }

    /**
     * Shows the icon of the stored media app. It is filled in setupSwitches and refreshed whenever
     * showMusicAppPicker gets a selection.
     */
    ImageView musicAppIcon;

    /**
     * Shared pattern for every gated item: mark an ad as wanted and store the action. If no ad is
     * shown, run the action now and clear it. If one is shown, the listener's onAdClosed() override
     * in onCreate runs it later.
     */
    private void setClickListeners() {
        findViewById(R.id.rl_recent).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenCTFavoriteListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_custom).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenCTAppearanceListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_video).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenVideoListListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_night_mode).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenNightModeListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        // This row skips the ad gate. showMusicAppPicker calls showAdIfDue itself after a choice,
        // but that only shows an ad if pendingAdShow is still true from an earlier gated click.
        findViewById(R.id.rl_music_application).setOnClickListener(v -> showMusicAppPicker());

        findViewById(R.id.rl_screen_recorded).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenScreenRecordListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_about).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenAuthorListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.img_premium).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenPremiumListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_float_button).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenFloatButtonListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_color).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenColorListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_customize_menu).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenCustomizeMenuListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        findViewById(R.id.rl_favorite_application).setOnClickListener(v -> {
            pendingAdShow = true;
            pendingAdCallback = new OpenFavoriteListener(this);
            if (!showAdIfDue()) {
                pendingAdCallback.proceed();
                pendingAdCallback = null;
            }
        });

        // If the package is installed, its launcher intent is started. getLaunchIntentForPackage
        // returns null for a package with no launcher activity, and then nothing happens. If the
        // package is missing, its store page opens through a market: URI.
        findViewById(R.id.rl_qr_code).setOnClickListener(v -> {
            if (isPackageInstalled(getString(R.string.package_qr_code), getPackageManager())) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.package_qr_code));
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                openUrl("market://details?id=" + getString(R.string.package_qr_code));
            }
        });

        // All three tap rows follow one pattern. Each loads a fresh AssistiveTouchSettings, sets
        // one gesture, saves, updates the row's label and broadcasts SAVED_DATA. The gestureStore
        // field is not touched, so it only picks up the change at the next loadPreferences in
        // onResume.
        findViewById(R.id.rl_single_tap).setOnClickListener(v -> {
            FavoriteDialog dialog = new FavoriteDialog(MainActivity.this, true);
            dialog.setListener(favoriteItemSelected -> {
                AssistiveTouchSettings settings = AssistiveTouchSettings.load(MainActivity.this);
                settings.setSingleTap(favoriteItemSelected);
                settings.save();

                TextView txtDesSingleTap = findViewById(R.id.txt_des_single_tap);
                txtDesSingleTap.setText(DeviceHelper.getControlTitle(favoriteItemSelected));
                dialog.dismiss();
                broadcastSavedData();
            });
            dialog.show();
        });

        findViewById(R.id.rl_double_tap).setOnClickListener(v -> {
            FavoriteDialog dialog = new FavoriteDialog(MainActivity.this, true);
            dialog.setListener(favoriteItemSelected -> {
                AssistiveTouchSettings settings = AssistiveTouchSettings.load(MainActivity.this);
                settings.setDoubleTap(favoriteItemSelected);
                settings.save();

                TextView txtDesDoubleTap = findViewById(R.id.txt_des_double_tap);
                txtDesDoubleTap.setText(DeviceHelper.getControlTitle(favoriteItemSelected));
                dialog.dismiss();
                broadcastSavedData();
            });
            dialog.show();
        });

        findViewById(R.id.rl_3d_touch).setOnClickListener(v -> {
            FavoriteDialog dialog = new FavoriteDialog(MainActivity.this, true);
            dialog.setListener(favoriteItemSelected -> {
                AssistiveTouchSettings settings = AssistiveTouchSettings.load(MainActivity.this);
                settings.set3DTouch(favoriteItemSelected);
                settings.save();

                TextView txt3dTouch = findViewById(R.id.txt_des_3d_touch);
                txt3dTouch.setText(DeviceHelper.getControlTitle(favoriteItemSelected));
                dialog.dismiss();
                broadcastSavedData();
            });
            dialog.show();
        });
    }

    /**
     * It uses the same ".ACTION" extra key as sendActionBroadcast, with the value SAVED_DATA. The
     * difference is that the action string is written out literally here instead of being built
     * from R.string.package_app.
     */
    private void broadcastSavedData() {
        Intent intent = new Intent();
        intent.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
        intent.putExtra(".ACTION", "SAVED_DATA");
        sendBroadcast(intent);
    }

    /**
     * Kept in a field so that the setup callback can run the history query on the same connected
     * client.
     */
    private BillingClient billingClient;

    private void setupBilling() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires this call before build(). The purchases-updated listener
        // below is also mandatory, even though it does nothing.
        builder.enablePendingPurchases();
        builder.setListener((billingResult, purchases) -> {
            // purchase updates are not handled here
        });
        this.billingClient = builder.build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The history is queried whatever setup result arrived, and only the query's own
                // response code is checked, where 0 is the library's OK code. Any record whose SKU
                // matches sets and saves the purchase flag. Nothing here clears the flag, so a
                // missing record leaves an earlier true value in place. The premium icon is hidden
                // only at the next onResume.
                MainActivity.this.billingClient.queryPurchaseHistoryAsync("inapp", (queryResult, purchases) -> {
                    if (queryResult.getResponseCode() == 0 && purchases != null) {
                        for (PurchaseHistoryRecord purchase : purchases) {
                            if (purchase.getSku().equals("ct_a_a_1")) {
                                MainActivity.this.settingsStore.setPurchase(true);
                                MainActivity.this.settingsStore.save();
                            }
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Replaces both stores with freshly loaded copies, which discards any in-memory change not yet
     * saved. onResume calls it again, which picks up settings saved by other screens while this
     * one was hidden.
     */
    private void loadPreferences() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        this.settingsStore = SettingsLoader.loadControlCenter(this);
        this.gestureStore = SettingsLoader.loadAssistiveTouch(this);
    }

    /**
     * The initial checked states are set here, before setupSwitches attaches any listener, so
     * restoring them sends no broadcast and starts no service. Visibility switches read
     * VisibilityState, home bar and vibration read settingsStore, and night mode reads the static
     * CTService.nightModeOn.
     */
    private void bindViews() {
        this.turnOnSwitch = findViewById(R.id.switch_turn_on);
        this.controlCenterSwitch = findViewById(R.id.switch_ct_turn_on);
        this.assistiveTouchSwitch = findViewById(R.id.switch_a_turn_on);
        this.homeIndicatorSwitch = findViewById(R.id.switch_home_indicator);
        this.vibrationSwitch = findViewById(R.id.switch_vibration);
        this.nightModeSwitch = findViewById(R.id.switch_night_mode);
        this.musicAppIcon = findViewById(R.id.img_music_application_selected);

        VisibilityState visibilityState = new VisibilityState().load();
        turnOnSwitch.setChecked(visibilityState.isVisible());
        controlCenterSwitch.setChecked(visibilityState.isControlCenterVisible());
        assistiveTouchSwitch.setChecked(visibilityState.isAssistiveTouchVisible());

        homeIndicatorSwitch.setChecked(settingsStore.isShowHomeBar());
        vibrationSwitch.setChecked(settingsStore.isVibrationWhenClickHomeButton());

        nightModeSwitch.setChecked(CTService.nightModeOn);
    }

    Switch turnOnSwitch, controlCenterSwitch, assistiveTouchSwitch, homeIndicatorSwitch, vibrationSwitch, nightModeSwitch;
    SettingsLoader touchActionStore;
    /**
     * settingsStore is the instance that the switch listeners, the music picker and the billing
     * callback write to and save. It is replaced on every loadPreferences.
     */
    AssistiveTouchSettings gestureStore;
    ControlCenterSettings settingsStore;
    /**
     * Pixel size from getDefaultDisplay().getSize() in the orientation at creation time.
     */
    int screenWidth, screenHeight;
    private AppUtils appUtils;

    /**
     * Runs when the stored settings lack a min bottom or a button height, or when IS_FIRST, which
     * defaults to true, is still set. Portrait sizes come from the width and landscape sizes from
     * the height, so both use the shorter side. For example, 1080x2340 in either orientation gives
     * height 1080/4=270 and radius 1080/18=60. Integer division truncates, so a 700 side gives 175
     * and 38. Tablets get only the tablet height of 550 dp, converted to pixels.
     */
    private void setupDefaultSettings() {
        if (!isSetupDone() || (Boolean) PrefsHelper.get("IS_FIRST", true)) {
            VisibilityState visibilityState = new VisibilityState();
            visibilityState.reset();
            visibilityState.save();

            this.settingsStore = new ControlCenterSettings();
            this.settingsStore.initialize(this);
            this.gestureStore = new AssistiveTouchSettings();
            this.gestureStore.initialize(this);

            int buttonHeight, bottom, radius;
            PrefsHelper.put("IS_FIRST", false);
            if (getResources().getBoolean(R.bool.isTablet)) {
                settingsStore.setHeightButtonTablet(DeviceHelper.dpToPx(this, 550));
            } else if (screenHeight > screenWidth) {
                buttonHeight = screenWidth / 4;
                radius = screenWidth / 18;
                // computeHeight always receives the shorter side first and the longer side second.
                // The landscape branch swaps the arguments to keep that order.
                bottom = DeviceHelper.computeHeight(this, screenWidth, screenHeight);
                settingsStore.setButtonHeight(buttonHeight);
                settingsStore.setButtonRadius(radius);
                settingsStore.setMinBottom(bottom);
            } else {
                radius = screenHeight / 18;
                bottom = DeviceHelper.computeHeight(this, screenHeight, screenWidth);
                settingsStore.setButtonHeight(screenHeight / 4);
                settingsStore.setButtonRadius(radius);
                settingsStore.setMinBottom(bottom);
            }

            settingsStore.save();
            gestureStore.save();
        }
    }

    /**
     * Returns true only when the stored min bottom and the stored button height are both nonzero.
     * Either one being 0 counts as not set up.
     */
    private boolean isSetupDone() {
        ControlCenterSettings oldSettings = ControlCenterSettings.load(this);
        return !(oldSettings.getMinBottom() == 0 || oldSettings.getButtonHeight() == 0);
    }

    /**
     * Stores the size in portrait terms, with the shorter side as width. A landscape 2340x1080
     * display is saved as width 1080 and height 2340. Equal sides take the else branch and give
     * the same result.
     */
    private void saveScreenSize() {
        if (this.screenHeight > this.screenWidth) {
            PrefsHelper.put("SCREEN_WIDTH", this.screenWidth);
            PrefsHelper.put("SCREEN_HEIGHT", this.screenHeight);
        } else {
            PrefsHelper.put("SCREEN_WIDTH", this.screenHeight);
            PrefsHelper.put("SCREEN_HEIGHT", this.screenWidth);
        }
    }

    /**
     * Holds at most one action. A second gated click made while an ad is showing replaces the
     * first action, so only the latest one runs in onAdClosed.
     */
    AdCloseCallback pendingAdCallback;

    /**
     * Each of the three visibility switches does the same thing when turned on. It checks the
     * overlay permission first, saves its flag, and only acts on the service if canDrawOverlay is
     * true. When turned off, it acts without checking.
     */
    private void setupSwitches() {
        turnOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkOverlayPermission();
            }

            VisibilityState visibilityState = new VisibilityState().load();
            visibilityState.setVisible(isChecked);
            visibilityState.save();

            if (isChecked) {
                if (canDrawOverlay(this)) {
                    // If the main switch is turned on while both features are deselected, a dialog
                    // is shown instead of starting the service. Otherwise the service is stopped
                    // and started again so it rereads the freshly saved VisibilityState.
                    if (!assistiveTouchSwitch.isChecked() && !controlCenterSwitch.isChecked()) {
                        OneButtonDialog dialog = new OneButtonDialog(
                                this, getString(R.string.app_name),
                                getString(R.string.message_turn_on_but_all_is_not_selected)
                        );
                        dialog.setListener(new ResetConfirmListener(this, dialog));
                        dialog.show();
                    } else {
                        stopController();
                        startController();
                    }
                }
            } else {
                stopController();
            }
        });

        // These two switches never start or stop the service. The on and off helpers all send the
        // same settings broadcast, and the saved VisibilityState carries the actual difference.
        controlCenterSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                checkOverlayPermission();
            }

            VisibilityState visibilityState = new VisibilityState().load();
            visibilityState.setControlCenterVisible(isChecked);
            visibilityState.save();

            if (isChecked) {
                if (canDrawOverlay(this)) {
                    notifyControlCenterOn();
                }
            } else {
                notifyControlCenterOff();
            }
        });

        assistiveTouchSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                checkOverlayPermission();
            }

            VisibilityState visibilityState = new VisibilityState().load();
            visibilityState.setAssistiveTouchVisible(isChecked);
            visibilityState.save();

            if (isChecked) {
                if (canDrawOverlay(this)) {
                    notifyAssistiveOn();
                }
            } else {
                notifyAssistiveOff();
            }
        });

        // Home bar and vibration write straight to settingsStore and then name the changed setting
        // in the broadcast extra.
        homeIndicatorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsStore.setShowHomeBar(isChecked);
            settingsStore.save();
            sendActionBroadcast("UPDATE_HOME_BAR");
        });

        vibrationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsStore.setVibrationWhenClickHomeButton(isChecked);
            settingsStore.save();
            sendActionBroadcast("UPDATE_VIBRATION");
        });

        // updatingNightMode is true while code, not the user, changes the switch, in the receiver
        // and in onResume. That stops a programmatic setChecked from toggling night mode a second
        // time.
        nightModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingNightMode) {
                return;
            }
            toggleNightMode();
        });

        // Registered once per onCreate and unregistered in onDestroy. The filter action is built
        // the same way as in sendNightModeBroadcast, so this activity also receives its own
        // night-mode broadcasts.
        this.nightModeReceiver = createNightModeReceiver();
        registerReceiver(nightModeReceiver, new IntentFilter(getString(R.string.package_app) + ".ACTION_NIGHT_MODE"));

        // The emptiness check reads a fresh load, and the package name comes from settingsStore.
        // Both reflect the same stored settings right after loadPreferences.
        if (!TextUtils.isEmpty(SettingsLoader.loadControlCenter(this).getMediaApplication())) {
            String packageName = settingsStore.getMediaApplication();
            Drawable icon = this.appUtils.getAppIcon(packageName);
            this.appUtils.getAppLabel(packageName);
            musicAppIcon.setImageDrawable(icon);
        }

        // Each label reloads AssistiveTouchSettings and maps the stored gesture to a title through
        // DeviceHelper.getControlTitle.
        TextView txtDesSingleTap = findViewById(R.id.txt_des_single_tap);
        txtDesSingleTap.setText(DeviceHelper.getControlTitle(SettingsLoader.loadAssistiveTouch(this).getSingleTap()));
        TextView txtDesDoubleTap = findViewById(R.id.txt_des_double_tap);
        txtDesDoubleTap.setText(DeviceHelper.getControlTitle(SettingsLoader.loadAssistiveTouch(this).getDoubleTap()));
        TextView txt3dTouch = findViewById(R.id.txt_des_3d_touch);
        txt3dTouch.setText(DeviceHelper.getControlTitle(SettingsLoader.loadAssistiveTouch(this).get3DTouch()));
    }

    /**
     * Set in onResume and cleared in onStop, not in onPause, so it stays true while the activity
     * is paused but still visible.
     */
    boolean isResumed = false;

    /**
     * When an app is picked, the dialog is dismissed, the icon shown, the package saved and a
     * MUSIC broadcast sent. If notification listener access is off, its settings screen opens. An
     * ad is then attempted through the same 20-second throttle as the gated rows.
     */
    private void showMusicAppPicker() {
        AppPickerDialog appPickerDialog = new AppPickerDialog(this, getString(R.string.select_music_application));
        appPickerDialog.setListener(selected -> {
            appPickerDialog.dismiss();
            Drawable icon = this.appUtils.getAppIcon(selected);
            this.appUtils.getAppLabel(selected);
            musicAppIcon.setImageDrawable(icon);
            settingsStore.setMediaApplication(selected);
            settingsStore.save();

            sendActionBroadcast("MUSIC");

            if (!DeviceHelper.isNotificationListenerEnabled(this)) {
                openNotificationSettings();
            }
            showAdIfDue();
        });
        appPickerDialog.show();
    }

    BroadcastReceiver nightModeReceiver;
    boolean updatingNightMode = false;

    /**
     * Extra value -1 unchecks the switch and -2 checks it. 0, a missing extra, or any other value
     * leaves the switch alone. The guard is set before setChecked so the switch listener returns
     * early, and every branch clears it again. For example, toggleNightMode sends -1, this
     * receiver unchecks the switch, and toggleNightMode is not called back.
     */
    private BroadcastReceiver createNightModeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updatingNightMode = true;
                int data = intent.getIntExtra(".ACTION_NIGHT_MODE", 0);
                switch (data) {
                    case -1: // Turn off
                        nightModeSwitch.setChecked(false);
                        updatingNightMode = false;
                        break;
                    case -2:
                        nightModeSwitch.setChecked(true);
                        updatingNightMode = false;
                        break;
                    case 0:
                    default:
                        updatingNightMode = false;
                        return;
                }
            }
        };
    }

    /**
     * The decision comes from the static CTService.nightModeOn, not from the switch's new state.
     * When off, NightModeService is started and the brightness level is set to 1. When on, a -1
     * broadcast is sent, which the receiver above also uses to uncheck the switch.
     */
    private void toggleNightMode() {
        Intent service = new Intent(this, NightModeService.class);
        if (!CTService.nightModeOn) {
            startService(service);
            new DeviceHelper(this).setScreenBrightnessLevel(1);
        } else {
            sendNightModeBroadcast(-1);
        }
    }

    /**
     * One shared message covers every control-center and assistive-touch visibility change. The
     * receiver is expected to read the VisibilityState saved just before this is sent.
     */
    public void sendSettingsBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION_CONTROLLER");
        intent.putExtra(".ACTION_CONTROLLER", ".ACTION_CONTROLLER_SETTINGS");
        sendBroadcast(intent);
    }

    /**
     * This code is sent with the overlay settings intent, but onActivityResult does not branch on
     * it. Instead, the permission is checked again one second after the next onResume.
     */
    public static int REQUEST_CODE_OVERLAY = 5469;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void notifyAssistiveOn() {
        sendSettingsBroadcast();
    }

    private void notifyControlCenterOn() {
        sendSettingsBroadcast();
    }

    /**
     * Sends an explicit start command to ControllerService. checkOverlayPermission calls this
     * whenever the permission is held, so a start request follows each resume in that case.
     */
    final void startController() {
        Intent intent = new Intent(this, ControllerService.class);
        startService(intent);
    }

    private void notifyAssistiveOff() {
        sendSettingsBroadcast();
    }

    private void notifyControlCenterOff() {
        sendSettingsBroadcast();
    }

    final void stopController() {
        Intent intent = new Intent(this, ControllerService.class);
        stopService(intent);
    }

    /**
     * Pairs with the registerReceiver call in setupSwitches.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(nightModeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // The night-mode switch is resynced under the guard so that state changed elsewhere does
        // not toggle night mode again.
        if (settingsStore != null) {
            loadPreferences();
            updatingNightMode = true;
            nightModeSwitch.setChecked(CTService.nightModeOn);
            updatingNightMode = false;
        }

        // An ad can appear here when a gated click found none loaded: its action ran at once,
        // pendingAdShow stayed true, and the ad may be ready now. Clearing pendingAdShow
        // afterwards means later resumes show nothing until another click asks for an ad.
        showAdIfDue();
        new Handler().postDelayed(this::checkOverlayPermission, 1000);
        pendingAdShow = false;
        // The premium entry is hidden whenever the stored purchase flag is true. The billing
        // callback sets that flag.
        if (ControlCenterSettings.load(this) != null && ControlCenterSettings.load(this).isPurchase()) {
            findViewById(R.id.img_premium).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when a Service or another non-activity Context
     * starts an activity. That is why each of these factory intents sets it.
     */
    public static Intent createHomeIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * onCreate has no case for LOAD_ADS, so this intent just opens the screen. The interstitial
     * load then happens as on any creation.
     */
    public static Intent createLoadAdsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("LOAD_ADS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createMusicIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MUSIC");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createNotificationPermissionIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("NOTIFICATION_PERMISSION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows only when a click has set pendingAdShow, interstitialAd.isLoaded() is true and the
     * activity is between onResume and onStop. Otherwise, when both isLoaded() and isLoading() are
     * false, it starts a new load.
     */
    public boolean showInterstitialIfReady() {
        if (pendingAdShow) {
            if (interstitialAd.isLoaded() && isResumed) {
                interstitialAd.show();
                lastAdShownTime = System.currentTimeMillis();
                return true;
            } else {
                if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                    loadInterstitialAd();
                }
            }
        }
        return false;
    }

    /**
     * Static, so it is shared by every instance of this activity in the process. The value 0 means
     * no ad has been shown yet.
     */
    static long lastAdShownTime = 0;

    /**
     * For example, an ad shown at 100000 ms blocks a click at 115000 ms, because 15000 is not
     * above 20000, and that click's action runs at once. A click at 121000 ms may show an ad. A
     * gap of exactly 20000 ms still returns false.
     */
    public boolean showAdIfDue() {
        if (lastAdShownTime == 0) {
            return showInterstitialIfReady();
        } else if (System.currentTimeMillis() - lastAdShownTime > 20000) { // 20s
            return showInterstitialIfReady();
        } else {
            return false;
        }
    }

    /**
     * A load is requested only when the settings are null, or when there is neither a purchase nor
     * an active trial. Once either exists, isLoaded() stays false and every gated click runs its
     * action directly.
     */
    private void loadInterstitialAd() {
        ControlCenterSettings settings = ControlCenterSettings.load(this);
        if (settings == null || (!settings.isPurchase() && !new DeviceHelper(this).isTrialActive())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    InterstitialAd interstitialAd;
    /**
     * Public static and set true by each gated click. onResume clears it after its own ad attempt.
     */
    public static boolean pendingAdShow = false;

    /**
     * Keeps prompts from stacking. checkOverlayPermission runs from onCreate, from each onResume
     * after a delay, and whenever a visibility switch is turned on.
     */
    boolean overlayDialogShown = false;

    /**
     * Below Lollipop, a one-time notice is shown, controlled by the ALERT_BELOW_LOLIPOP
     * preference, and canDrawOverlay returns true, so the controller starts anyway. On API 21 and
     * 22, canDrawOverlay returns false, but the final else branch still starts the controller.
     * From M on, the controller starts only if the permission is held; otherwise a prompt is
     * shown.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if ((Boolean) PrefsHelper.get("ALERT_BELOW_LOLIPOP", true)) {
                PrefsHelper.put("ALERT_BELOW_LOLIPOP", false);

                if (!overlayDialogShown) {
                    overlayDialogShown = true;
                    OneButtonDialog dialog = new OneButtonDialog(this,
                            String.format(getString(R.string.your_android_version_s), Build.VERSION.RELEASE),
                            getString(R.string.error_not_support_android_lower_version)
                    );
                    dialog.setListener(() -> {
                        dialog.dismiss();
                        overlayDialogShown = false;
                    });
                    if (!this.isFinishing())
                        dialog.show();
                }
            }
        }

        if (canDrawOverlay(this)) {
            startController();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                if (overlayDialogShown) {
                    return;
                }
                ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.turn_on_control_center),
                        getString(R.string.please_grant_draw_overlay_permission));
                dialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                        overlayDialogShown = false;
                        dialog.dismiss();
                        // Unchecking the main switch fires its listener, which saves visible as
                        // false and stops the controller. If the switch was already unchecked, no
                        // change event fires.
                        turnOnSwitch.setChecked(false);
                    }

                    @Override
                    public void onConfirm() {
                        overlayDialogShown = false;
                        dialog.dismiss();
                        // Opens the system overlay screen for this package. The result is picked
                        // up by the delayed recheck in onResume, not by onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        MainActivity.this.startActivityForResult(intent, MainActivity.REQUEST_CODE_OVERLAY);
                    }
                });
                if (!this.isFinishing())
                    dialog.show();
                overlayDialogShown = true;
            } else {
                startController();
            }
        } else {
            startController();
        }
    }

    /**
     * ACTION_NOTIFICATION_LISTENER_SETTINGS is public only from API 22, so on older versions this
     * method does nothing.
     */
    public void openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The ".ACTION" extra names the command, such as UPDATE_HOME_BAR, UPDATE_VIBRATION or MUSIC,
     * under an action built from R.string.package_app.
     */
    private void sendActionBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", action);
        sendBroadcast(intent);
    }

    // Checks the draw-overlay app op (24) through reflection
    public static boolean canDrawOverlayOp(Context context) {
        // Any failure in lookup, invocation or the cast returns false, as does every mode other
        // than MODE_ALLOWED. Outside a binder call, Binder.getCallingUid() returns this process's
        // own uid.
        try {
            AppOpsManager appopsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOpMethod.invoke(appopsMgr, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The page opens in its own new task and is kept out of history. If no app can handle the URI,
     * the click silently does nothing.
     */
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Uses the same action and extra key that the night-mode receiver filters on and reads, so
     * this activity's receiver gets the value too.
     */
    private void sendNightModeBroadcast(int action) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra(".ACTION_NIGHT_MODE", action);
        sendBroadcast(intent);
    }

    /**
     * Below Lollipop this returns true and on API 21 and 22 it returns false. From M on it asks
     * Settings.canDrawOverlays, falling back to the app-op check if that method is missing at
     * runtime.
     */
    public static boolean canDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Settings.canDrawOverlays(context);
            } catch (NoSuchMethodError e) {
                return canDrawOverlayOp(context);
            }
        } else return false;
    }

    // Runs the pending action once the interstitial has closed or was skipped
    interface AdCloseCallback {
        /**
         * Each stored action runs at most once. It runs either straight after the click or from
         * onAdClosed, and the field is cleared right after in both paths.
         */
        void proceed();
    }
}
