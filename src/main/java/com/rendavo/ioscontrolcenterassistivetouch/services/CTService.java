/*
 * Runs a control-center overlay as a service. On creation it builds a full-screen translucent
 * window that holds a backdrop, the inflated tile panel, two status text lines and an optional
 * home-bar capsule, then keeps that window collapsed to a thin strip at the screen bottom. A touch
 * listener on the root view drags the panel with the finger. On release it either calls openPanel
 * or animatePanel, and animatePanel later shrinks the window back through updateWindowLayout.
 * Tiles change device state through DeviceHelper, and several receivers feed system changes back
 * into the tiles' selected flags. A private action broadcast whose '.ACTION' extra names a command
 * lets other components show, hide, reload settings, capture the screen or resume an action that
 * was waiting on a permission.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.MainActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.NightModeSettingsActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.PermissionActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RateActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.BackgroundStyle;
import com.rendavo.ioscontrolcenterassistivetouch.settings.FavoriteApp;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;
import com.rendavo.ioscontrolcenterassistivetouch.settings.RecordSettings;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.BrightnessView;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.CapsuleView;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.MyScrollView;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.VerticalSeekBar;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.HomeKeyMonitor;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.ScreenCapture;
import com.rendavo.ioscontrolcenterassistivetouch.helper.ScreenRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extends JobIntentService, but the overlay is built in onCreate and driven by the listeners
 * installed there. onStartCommand returns START_STICKY_COMPATIBILITY itself, so a plain start only
 * creates the service.
 */
public class CTService extends JobIntentService {
    /**
     * Capsule drawn as the home bar. It stays null until recreateHandle creates one, and each call
     * to recreateHandle removes the old capsule from rootView before adding a new one.
     */
    CapsuleView handleView;
    /**
     * Scroll container from the inflated layout. Its scrolling is switched off in onCreate, and
     * moveScrollUp and moveScrollDown move it by changing the top margin in scrollParams.
     */
    MyScrollView scrollView;
    /**
     * Full-window view behind the panel that carries the chosen background. Its alpha rises to 1
     * when the panel opens, falls to 0 when it closes, and tracks the panel's distance from openY
     * during a drag.
     */
    View backdrop;
    /**
     * mainView is the inflated tile layout. Each pop-up (volume, timeout, brightness, recorder)
     * makes it invisible while shown and visible again when closed. volumeView is inflated anew
     * each time the volume pop-up opens.
     */
    View mainView, volumeView;
    /**
     * dialogView is inflated once in onCreate and reused by every confirm dialog. timeoutView and
     * recorderView are inflated fresh each time their pop-up opens and are removed from rootView
     * when it closes.
     */
    View dialogView, timeoutView, recorderView;
    private WindowManager windowManager;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Non-null from the moment a recording is requested until it is stopped or cancelled.
     * refreshPanelState shows the record tile as selected whenever it is set, and the record
     * tile's click uses it to choose between starting and stopping.
     */
    private ScreenRecorder recorder;

    /**
     * The call, media, alarm, notification and system icons belong to volumeView. They stay null
     * until showVolumePanel runs bindVolumeSliders.
     */
    ImageView
            flashlightIcon,
            nextIcon,
            pauseIcon,
            previousIcon,
            mediaPlayerLogo,
            ringerIcon,
            recordIcon,
            mediaIcon,
            alarmIcon,
            notificationIcon,
            systemIcon,
            callIcon,

    rotationArrow, rotationIcon, brightnessIcon, volumeIcon;
    ConstraintLayout musicPlayerLayout;

    /**
     * statusText and subStatusText are created in code rather than inflated. The other three text
     * views come from the inflated layout.
     */
    TextView subStatusText, timeoutText, statusText,
            titleText, artistText;
    /**
     * Per-stream volume bars of the volume pop-up, bound in bindVolumeSliders. Listeners are
     * attached to them only after that binding.
     */
    SeekBar mediaSeek, alarmSeek,
            notificationSeek, systemSeek, callSeek;
    /**
     * Vertical bars in the main panel. Brightness runs 0 to 255, or 0 to 220 while night mode is
     * on. Volume runs from 0 to the music stream maximum.
     */
    VerticalSeekBar brightnessSeek, volumeSeek;
    /**
     * Tiles of the main panel. slot1 to slot8 hold favourite-app shortcuts: hideSlots makes all of
     * them invisible, and updateShortcutIcons shows only those matched by a favourite's resource
     * id.
     */
    RelativeLayout flashlightTile,
            nightModeTile,
            panel,
            bigLeftLayout,
            vibrationTile,
            rotationTile,
            lookTile,
            wifiTile,
            airplaneTile,
            recordTile,
            bluetoothTile,
            hotspotTile, tabletLayout,
    slot1,
            slot2,
            slot3,
            slot4,
            slot5,
            slot6,
            slot7,
            slot8,
    screenShotTile, timeoutTile;

    /**
     * Layout of the overlay window itself. Its size encodes the mode. After hideWindow the width
     * and height are both 0. When collapsed the height equals the home-bar height. While the panel
     * is open or being dragged the height equals screenHeight. The home-key listener and the touch
     * listener test exactly these values.
     */
    WindowManager.LayoutParams windowParams;
    RelativeLayout.LayoutParams statusParams;
    /**
     * Set in expandButtonView to mainView's params. moveScrollUp and moveScrollDown change its top
     * margin and apply it to scrollView.
     */
    RelativeLayout.LayoutParams scrollParams;
    RelativeLayout.LayoutParams tabletParams;
    RelativeLayout.LayoutParams recorderParams;
    RelativeLayout.LayoutParams volumeParams;
    RelativeLayout.LayoutParams timeoutParams;
    RelativeLayout.LayoutParams brightnessParams;
    RelativeLayout.LayoutParams messageParams;
    RelativeLayout.LayoutParams dialogParams;
    /**
     * Params of the panel inside the inflated layout. Its height is set to screenHeight in
     * onCreate, and its topMargin is reset to panelY whenever the window is maximised.
     */
    FrameLayout.LayoutParams panelParams;
    /**
     * Wraps system services and settings. Every hardware toggle and every reading of device state
     * in this class goes through it.
     */
    DeviceHelper state;
    /**
     * Stays null when onCreate returns early. onDestroy checks it before removing the window or
     * unregistering anything.
     */
    View rootView = null;
    /**
     * Each flag guards one pop-up against being opened twice. Its show method sets it and its hide
     * method clears it.
     */
    private boolean dialogShown = false;
    private boolean volumeShown = false;
    private boolean timeoutShown = false;
    private boolean recorderShown = false;
    private MediaSessionManager sessionManager;
    /**
     * All are created in registerReceivers and unregistered in onDestroy.
     */
    BroadcastReceiver
            musicReceiver,
            screenReceiver,
            configReceiver,
            actionReceiver,
            bluetoothReceiver,
            hotspotReceiver,
            wifiReceiver;
    /**
     * True only after windowManager.addView has succeeded. updateWindowLayout and onDestroy touch
     * the window only when it is set.
     */
    boolean attached = false;
    /**
     * Read from a boolean resource in onCreate and cleared again when the layout has no tablet
     * content view. Because of that check, tabletLayout and tabletParams are non-null whenever it
     * is true.
     */
    boolean tablet = false;
    /**
     * Created while the service is built on the main thread, so every task posted to it runs on
     * the UI thread.
     */
    Handler handler = new Handler();
    AudioManager audioManager;
    /**
     * Durations and fill-after are set in onCreate: 300 ms for the fade-out and 200 ms for the
     * fade-in, both keeping their end alpha.
     */
    AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
    AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
    View.OnTouchListener panelTouchListener;
    /**
     * Display size in pixels, measured once in onCreate. A configuration change stops the service
     * through configReceiver instead of remeasuring, so each new instance measures again.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Current target y of the panel in pixels. It is openY when open, screenHeight minus the
     * home-bar height when tucked away, and the finger-driven position during a drag.
     */
    int panelY = 0;
    /**
     * Resting y of an open panel, computed anew on every call to openPanel.
     */
    int openY = 0;
    /**
     * Counts calls to openPanel in this instance. It triggers the rating prompt on the second
     * open, and when no prompt is shown it starts MainActivity's ads intent once the count reaches
     * 80, then resets to 0.
     */
    int openCount = 0;
    /**
     * Set false for the length of a close animation plus 400 ms. While it is false the panel touch
     * listener returns false for every event.
     */
    boolean canMove = true;
    /**
     * Static flag other classes can read. It becomes true once onCreate passes both visibility
     * checks and false in onDestroy.
     */
    public static boolean running = false;
    /**
     * Settings snapshot that reloadSettings replaces. Most layout, theme and text methods read it,
     * so it must be loaded before they run.
     */
    ControlCenterSettings config;
    AppUtils iconLoader;
    /**
     * While true, setBrightness returns at once, so setProgress calls made in code on the
     * brightness bars do not write a value back to the system or to the night-mode intensity.
     */
    boolean ignoreBrightnessEvents = false;
    RelativeLayout.LayoutParams handleParams;
    /**
     * True while the BrightnessView pop-up is attached. Every method that mirrors values into
     * brightnessPanel checks it first, because brightnessPanel is null before the first long
     * press.
     */
    boolean brightnessShown = false;
    /**
     * Static switch between the two meanings of the brightness bar: system brightness when false,
     * night-mode intensity when true. enableNightShift sets it.
     */
    public static boolean nightModeOn;
    /**
     * Seconds counted by recordRunnable for the recording status text. It is reset to 0 when a
     * recording is stopped from the record tile.
     */
    int recordSeconds = 0;

    /**
     * Registers a HomeKeyMonitor whose home-press callback slides the panel away, but only when
     * the window is at full screen height. Presses while the window is collapsed or hidden are
     * ignored, and recent-apps presses do nothing. onDestroy unregisters the monitor.
     */
    public void initHomeKeyMonitor() {
        homeKeyMonitor = new HomeKeyMonitor(this);
        homeKeyMonitor.setListener(new HomeKeyMonitor.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                if (windowParams.height != screenHeight) {
                    return;
                }
                hidePanelAnimated();
            }

            @Override
            public void onRecentAppsPressed() {
            }
        });
        homeKeyMonitor.register();
    }

    /**
     * Slides the panel down to the top of the strip over 300 ms, and animatePanel then collapses
     * the window. Example: a 2000 px screen with a 60 px bar gives panelY 1940.
     */
    private void hidePanelAnimated() {
        panelY = screenHeight - config.getHomeBarHeight();
        animatePanel(panelY, 300);
    }

    /**
     * Builds the receiver for the '<package>.ACTION' broadcast. The '.ACTION' string extra selects
     * the command, and a missing extra is ignored. Delivery happens on the main thread, so a
     * command never runs in the middle of onCreate.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(".ACTION");
                if (action == null) return;
                switch (action) {
                    case "CT_SHOW_OR_HIDE":
                        // The window counts as shown when its width is MATCH_PARENT or positive.
                        // hideWindow sets the width to 0, so this case toggles between the two
                        // states.
                        if (windowParams.width == WindowManager.LayoutParams.MATCH_PARENT || windowParams.width > 0)
                            hideWindow();
                        else {
                            showWindow();
                        }
                        break;
                    // All slots are hidden first and only those matching a current favourite are
                    // shown again, so a removed favourite's slot disappears.
                    case "UPDATE_FAVORITE":
                        reloadSettings();
                        refreshPanelState();
                        hideSlots();
                        if (config.isShowFavorite())
                            updateShortcutIcons();
                        break;
                    case "ACTION_SWIPE_DOWN":
                        hidePanelAnimated();
                        break;
                    // Rebuilds the capsule, then either restores the collapsed strip or, when the
                    // overlay has been switched off, gives the window height 0 at the bottom edge.
                    // That update is posted to rootView's queue instead of being applied at once.
                    case "SWITCH_TURN_ON_OFF":
                        reloadSettings();
                        recreateHandle();
                        if (new VisibilityState().load().isVisible()) {
                            updateWindowLayout();
                        } else {
                            windowParams.height = 0;
                            windowParams.y = screenHeight;
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    windowManager.updateViewLayout(rootView, windowParams);
                                }
                            });
                        }
                        break;
                    // Opens the panel from outside: maximise the window, reset the scroll view's
                    // margin, put the panel's top margin back to panelY and animate it to openY.
                    case "SHOW_CONTROL_CENTER":
                        showWindowMaximized();
                        moveScrollUp();
                        panelParams.topMargin = panelY;
                        panel.setLayoutParams(panelParams);
                        openPanel();
                        break;
                    case "UPDATE_HOME_BAR":
                        reloadSettings();
                        recreateHandle();
                        break;
                    // Same sequence as SHOW_CONTROL_CENTER, but first parks the capsule below the
                    // screen bottom so it is out of sight while the panel is open.
                    case "ACTION_SHOW":
                        updateHandleTopMargin();
                        showWindowMaximized();
                        moveScrollUp();
                        panelParams.topMargin = panelY;
                        panel.setLayoutParams(panelParams);
                        openPanel();
                        break;
                    case "UPDATE_NEW_DATA":
                        reloadSettings();
                        recreateHandle();
                        applyTheme();
                        applyPanelBackground();
                        hidePanelAnimated();
                        break;
                    case "UPDATE_NIGHT_MODE":
                        reloadSettings();
                        if (nightModeOn) {
                            brightnessSeek.setProgress(config.getNightMode().getIntensity());
                        }
                        break;
                    case "UPDATE_VIBRATION":
                        reloadSettings();
                        break;
                    // Opens the panel, then sets recorder to a placeholder before showing the
                    // countdown. The countdown's last step starts recording only while recorder is
                    // non-null, and the pop-up's cancel button nulls it. The intent keeps the
                    // projection result that startScreenRecording reads later.
                    case "CT_START_RECORD_SCREEN":
                        updateHandleTopMargin();
                        showWindowMaximized();
                        moveScrollUp();
                        panelParams.topMargin = panelY;
                        panel.setLayoutParams(panelParams);
                        openPanel();
                        recorder = new ScreenRecorder();
                        startRecordingUi(intent);
                        break;
                    case "MUSIC":
                        reloadSettings();
                        updateMusicInfo();
                        startMusicTracking();
                        break;
                    // Stops ScreenShotService, then builds a MediaProjection from the RESULT_CODE
                    // extra with this intent as the result data. The capture starts 200 ms later,
                    // after a vibration. An IllegalStateException thrown inside the try ends the
                    // case with no capture.
                    case "CT_START_SCREEN_SHOT":
                        stopService(new Intent(CTService.this, ScreenShotService.class));
                        ScreenCapture capture = new ScreenCapture(CTService.this);
                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        if (mediaProjectionManager == null)
                            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        try {
                            capture.setMediaProjection(mediaProjectionManager.getMediaProjection(resultCode, intent));
                            capture.setWindowManager(windowManager);
                            capture.setHandler(new Handler());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    state.vibrate();
                                    capture.startCapture();
                                }
                            }, 200);
                        } catch (IllegalStateException ex) {

                        }
                        break;
                    // An empty or missing path ends the receiver before ScreenShotService starts.
                    // Otherwise the path is handed over through a static field before the service
                    // is started.
                    case "CT_STOP_SCREEN_SHOT":
                        String screenShotPath = intent.getStringExtra("SCREEN_SHOT_PATH");
                        if (TextUtils.isEmpty(screenShotPath))
                            return;
                        ScreenShotService.screenshotPath = screenShotPath;
                        startService(new Intent(CTService.this, ScreenShotService.class));
                        break;
                    // Runs the action stored by the tile that asked for a permission. Nothing
                    // happens when none is pending.
                    case "PERMISSON_GRANTED":
                        if (pendingPermission != null)
                            pendingPermission.onGranted();
                        break;
                    // Goes through toggleNightMode, so the mode is switched off instead if
                    // nightModeOn is already true.
                    case "NIGHT_MODE_NOT_START":
                        toggleNightMode(true);
                        break;
                }
            }
        };
    }

    /**
     * Builds and attaches the overlay, but only when the stored VisibilityState marks both the
     * overlay and the control center as visible. Otherwise it returns with no window, receivers or
     * notification. The order matters: windowParams and config must exist before
     * registerReceivers, views must be bound before recreateHandle and the layout calls, and the
     * touch and click listeners are installed only after addView succeeds.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        VisibilityState visibilityState = new VisibilityState().load();
        if (!visibilityState.isVisible()) {
            return;
        }

        if (!visibilityState.isControlCenterVisible()) {
            return;
        }
        running = true;
        createWindowParams();
        reloadSettings();
        iconLoader = new AppUtils(this);
        registerReceivers();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Must run before any view sizing, since the panel height, capsule position and strip
        // position all derive from screenWidth and screenHeight.
        measureScreen(windowManager);
        state = new DeviceHelper(this);
        mainView = View.inflate(this, R.layout.layout_button_ios, null);
        dialogView = View.inflate(this, R.layout.layout_dialog, null);
        statusText = new TextView(this);
        subStatusText = new TextView(this);
        scrollView = mainView.findViewById(R.id.scrollView);
        // The scroll view does not scroll by itself. Panel movement comes only from the root touch
        // listener.
        scrollView.setScrolling(false);
        // Root of the overlay window. Overriding dispatchKeyEvent makes Back slide the panel away
        // and consume the key, while other keys go through normally.
        rootView = new RelativeLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                Log.e("KEY_EVENT", "dispatchKeyEvent:" + event.getKeyCode());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    hidePanelAnimated();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void setOnKeyListener(OnKeyListener l) {
                super.setOnKeyListener(l);
            }
        };
        backdrop = new View(this);
        ((RelativeLayout) rootView).addView(backdrop);
        expandBackdrop();
        bindViews();
        ((RelativeLayout) rootView).addView(mainView);
        ((RelativeLayout) rootView).addView(statusText);
        ((RelativeLayout) rootView).addView(subStatusText);
        // Starts invisible. animatePanel's delayed cleanup makes it visible once the first close
        // animation has run.
        rootView.setVisibility(View.INVISIBLE);
        // The capsule is added after the status texts, so it is drawn above everything else in the
        // root.
        recreateHandle();
        expandButtonView();
        layoutStatusTexts();

        // Giving the panel the full screen height lets its y range from openY down to the bottom
        // edge. panelParams is kept for later topMargin changes.
        panelParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
        panelParams.height = screenHeight;
        panel.setLayoutParams(panelParams);

        // addView can fail with BadTokenException, for example when the overlay permission is not
        // held. The service then stops before any listener is installed.
        try {
            windowManager.addView(rootView, windowParams);
        } catch (WindowManager.BadTokenException ee) {
            // The window was never added: attached stays false, so onDestroy removes no window.
            stopSelf();
            return;
        }

        createPanelTouchListener();
        rootView.setOnTouchListener(panelTouchListener);

        refreshPanelState();

        setupClickListeners();

        fadeOutAnim.setDuration(300);
        fadeOutAnim.setFillAfter(true);
        fadeInAnim.setDuration(200);
        fadeInAnim.setFillAfter(true);
        attached = true;
        // Enters the foreground with the 'tap to hide' text and action, since the window starts
        // shown.
        showForegroundNotification(true);

        // configReceiver sets this flag when the window was hidden at the moment of a
        // configuration change. The new instance consumes the flag and starts hidden. Otherwise it
        // snaps the panel shut at once, so only the strip remains.
        if ((Boolean) PrefsHelper.get("CT_HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
            PrefsHelper.put("CT_HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideWindow();
        } else
            snapPanelClosed();
        // The tablet flag is read last. Touch and pop-up code consult it only after onCreate has
        // finished.
        tablet = getResources().getBoolean(R.bool.isTablet);
        if (tablet) {
            tabletLayout = mainView.findViewById(R.id.rl_main_content_tablet);
            if (tabletLayout == null) {
                tablet = false;

            } else
                tabletParams = (RelativeLayout.LayoutParams) tabletLayout.getLayoutParams();
        }


    }

    /**
     * Looks up the panel's views, fills the shortcut slots, applies background and theme, and
     * wires the shortcut and press-feedback listeners. It must run before refreshPanelState and
     * setupClickListeners, which use these fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        panel = mainView.findViewById(R.id.rl_main);
        bigLeftLayout = mainView.findViewById(R.id.rl_big_left);
        brightnessSeek = mainView.findViewById(R.id.seekbar_brightness);
        brightnessSeek.setPadding(0, 0, 0, 0);
        volumeSeek = mainView.findViewById(R.id.seekbar_volumn);
        volumeSeek.setPadding(0, 0, 0, 0);
        vibrationTile = mainView.findViewById(R.id.rl_vibration);
        rotationTile = mainView.findViewById(R.id.rl_rotation);
        lookTile = mainView.findViewById(R.id.rl_look);
        wifiTile = mainView.findViewById(R.id.rl_wifi);
        hotspotTile = mainView.findViewById(R.id.rl_mobile_hotspot);
        bluetoothTile = mainView.findViewById(R.id.rl_bluetooth);
        airplaneTile = mainView.findViewById(R.id.rl_airmode);
        flashlightTile = mainView.findViewById(R.id.rl_flashlight);
        nightModeTile = mainView.findViewById(R.id.rl_night_mode);
        brightnessIcon = mainView.findViewById(R.id.img_brightness);
        volumeIcon = mainView.findViewById(R.id.img_volumn);
        ringerIcon = mainView.findViewById(R.id.img_vibration);
        flashlightIcon = mainView.findViewById(R.id.img_flashlight);
        recordTile = mainView.findViewById(R.id.rl_record_screen);
        recordIcon = mainView.findViewById(R.id.img_record_screen);
        rotationIcon = mainView.findViewById(R.id.img_rotation);
        rotationArrow = mainView.findViewById(R.id.img_rotation_arrow);
        screenShotTile = mainView.findViewById(R.id.rl_screen_shot);
        timeoutTile = mainView.findViewById(R.id.rl_screen_timeout);
        slot1 = mainView.findViewById(R.id.rl_slot_1);
        slot2 = mainView.findViewById(R.id.rl_slot_2);
        slot3 = mainView.findViewById(R.id.rl_slot_3);
        slot4 = mainView.findViewById(R.id.rl_slot_4);
        slot5 = mainView.findViewById(R.id.rl_slot_5);
        slot6 = mainView.findViewById(R.id.rl_slot_6);
        slot7 = mainView.findViewById(R.id.rl_slot_7);
        slot8 = mainView.findViewById(R.id.rl_slot_8);
        timeoutText = mainView.findViewById(R.id.txt_screen_timeout);
        titleText = mainView.findViewById(R.id.txt_name);
        artistText = mainView.findViewById(R.id.txt_artist);
        nextIcon = mainView.findViewById(R.id.img_next);
        pauseIcon = mainView.findViewById(R.id.img_pause);
        previousIcon = mainView.findViewById(R.id.img_previous);
        mediaPlayerLogo = mainView.findViewById(R.id.img_logo_media_player);
        musicPlayerLayout = mainView.findViewById(R.id.ct_music_player);
        // Reads shortcuts, which reloadSettings filled earlier in onCreate.
        updateShortcutIcons();
        applyPanelBackground();
        applyTheme();
        // One listener serves all eight slots. It maps the clicked view's id back to a package
        // through shortcuts, and does nothing when the slot has no favourite or the package has no
        // launch intent.
        shortcutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = findShortcutPackage(shortcuts, v.getId());
                if (packageName == null) {
                    return;
                }
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    hidePanelAnimated();
                }
            }
        };
        slot1.setOnClickListener(shortcutClickListener);
        slot2.setOnClickListener(shortcutClickListener);
        slot3.setOnClickListener(shortcutClickListener);
        slot4.setOnClickListener(shortcutClickListener);
        slot5.setOnClickListener(shortcutClickListener);
        slot6.setOnClickListener(shortcutClickListener);
        slot7.setOnClickListener(shortcutClickListener);
        slot8.setOnClickListener(shortcutClickListener);
        // tileTouchListener only animates the scale and returns false, so the click and long-click
        // listeners still receive the gesture.
        slot1.setOnTouchListener(tileTouchListener);
        slot2.setOnTouchListener(tileTouchListener);
        slot3.setOnTouchListener(tileTouchListener);
        slot4.setOnTouchListener(tileTouchListener);
        slot5.setOnTouchListener(tileTouchListener);
        slot6.setOnTouchListener(tileTouchListener);
        slot7.setOnTouchListener(tileTouchListener);
        slot8.setOnTouchListener(tileTouchListener);
        brightnessSeek.setOnTouchListener(sliderTouchListener);
        volumeSeek.setOnTouchListener(sliderTouchListener);
        musicPlayerLayout.setOnTouchListener(tileTouchListener);
        wifiTile.setOnTouchListener(tileTouchListener);
        airplaneTile.setOnTouchListener(tileTouchListener);
        bluetoothTile.setOnTouchListener(tileTouchListener);
        hotspotTile.setOnTouchListener(tileTouchListener);
        vibrationTile.setOnTouchListener(tileTouchListener);
        rotationTile.setOnTouchListener(tileTouchListener);
        lookTile.setOnTouchListener(tileTouchListener);
        flashlightTile.setOnTouchListener(tileTouchListener);
        nightModeTile.setOnTouchListener(tileTouchListener);
        recordTile.setOnTouchListener(tileTouchListener);
        screenShotTile.setOnTouchListener(tileTouchListener);
        timeoutTile.setOnTouchListener(tileTouchListener);
    }

    /**
     * Restores full width and visibility, slides the panel closed so the window returns to the
     * strip, and updates the notification so it offers hiding.
     */
    private void showWindow() {
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        rootView.setVisibility(View.VISIBLE);
        hidePanelAnimated();
        showForegroundNotification(true);
        windowManager.updateViewLayout(rootView, windowParams);
    }

    /**
     * Shrinks the window to 0 by 0 and hides the root, so the overlay takes no touches. The
     * notification then offers to show it again. The zero width is what CT_SHOW_OR_HIDE and
     * configReceiver read as hidden.
     */
    private void hideWindow() {
        windowParams.width = 0;
        windowParams.height = 0;
        rootView.setVisibility(View.GONE);
        showForegroundNotification(false);
        windowManager.updateViewLayout(rootView, windowParams);
    }

    /**
     * Puts the window into its collapsed state: a strip the height of the home bar at the bottom
     * of the screen. Without a visible capsule, the strip's top is placed at most 15 px above the
     * bottom edge. Example: screen 2000 and bar 40 give y 1985 with no capsule and y 1960 with
     * one. When the overlay is switched off, the height becomes 0 instead.
     */
    private void updateWindowLayout() {
        VisibilityState visibilityState = new VisibilityState().load();
        if (visibilityState.isVisible()) {
            windowParams.height = config.getHomeBarHeight();
            if (!config.isShowHomeBar()) {
                if (config.getHomeBarHeight() > 15)
                    windowParams.y = screenHeight - 15;
                else
                    windowParams.y = screenHeight - config.getHomeBarHeight();
            } else
                windowParams.y = screenHeight - config.getHomeBarHeight();

            try {
                // Skipped until addView has succeeded. WindowManager throws
                // IllegalArgumentException for a view it does not hold.
                if (attached)
                    windowManager.updateViewLayout(rootView, windowParams);
            } catch (
                    IllegalStateException e) {
                Log.d("CTService", "error");
            } catch (IllegalArgumentException ee) {

            }
        } else {
            windowParams.height = 0;
            try {
                if (attached)
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            windowManager.updateViewLayout(rootView, windowParams);
                        }
                    });
            } catch (Exception e) {
                Log.d("CTService", "error");
            }

        }
    }


    /**
     * Stretches the window to full screen height so the panel can be dragged and shown. The update
     * is posted to rootView's queue, and any exception while applying it stops the service.
     */
    private void showWindowMaximized() {
        windowParams.height = screenHeight;
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.updateViewLayout(rootView, windowParams);
                } catch (Exception ee) {
                    stopSelf();
                }
            }
        });

    }

    View.OnClickListener shortcutClickListener;
    List<FavoriteApp> shortcuts;

    @Override
    protected void onHandleWork(Intent intent) {

    }

    /**
     * Reloads settings from storage and caches the favourites list used by the shortcut slots.
     * Command handlers call it first, because another component may have changed the stored
     * settings.
     */
    private void reloadSettings() {
        config = ControlCenterSettings.load(this);
        shortcuts = config.getAppFavorites();
    }

    /**
     * PermissionActivity runs in a new task because a service has no task of its own. The grant
     * comes back as the PERMISSON_GRANTED command.
     */
    public void requestPermission(String permission) {
        startActivity(PermissionActivity.createIntent(this, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Same target as hidePanelAnimated but with zero duration, which places the panel instantly at
     * startup.
     */
    private void snapPanelClosed() {
        panelY = screenHeight - config.getHomeBarHeight();
        animatePanel(panelY, 0);
    }

    /**
     * Shared close path. It slides the panel to yTarget and fades the backdrop to 0. After
     * duration plus 100 ms it collapses the window to the strip, resets the scroll and capsule
     * margins and may pick a new random background. Touches are blocked for duration plus 400 ms
     * through canMove, so a drag cannot start during the animation.
     */
    private void animatePanel(final int yTarget, int duration) {
        if (volumeShown)
            hideVolumePanel();
        if (dialogShown)
            closeDialog();
        closeDialog();
        canMove = false;
        handler.postDelayed(() -> canMove = true, duration + 400);
        panel.animate().y(yTarget)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator());
        // Long closes fade the backdrop 50 ms faster than the panel moves, while short ones clear
        // it at once. Example: 300 ms gives a 250 ms fade, and the 0 ms startup snap hides it
        // immediately.
        if (duration > 100)
            backdrop.animate().alpha(0).setDuration(duration - 50).setInterpolator(new DecelerateInterpolator());
        else
            backdrop.animate().alpha(0).setDuration(0);
        // cleanup stuff after hiding animation is done
        new Handler().postDelayed(() -> {
            moveScrollDown();
            updateWindowLayout();
            resetHandleMargin();
            // A new image is chosen only for the random blurred-image background, so the next open
            // can show a different picture.
            if (config.getBackground().isImageIos()) {
                if (config.getBackground().getRandomImage() == -1) {
                    backdrop.setBackground(DeviceHelper.getRandomBlurBackground(this));
                }
            }
            if (rootView.getVisibility() == View.INVISIBLE)
                rootView.setVisibility(View.VISIBLE);

        }, duration + 100);
        // The capsule is hidden during the animation and shown again 400 ms after it ends, the
        // same moment canMove turns true.
        if (config.isShowHomeBar()) {
            if (handleView != null) {
                handleView.setVisibility(View.INVISIBLE);
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleView.setVisibility(View.VISIBLE);
                    }
                }, duration + 400);
            } else {
                // With no capsule yet, the null checks run inside the posted tasks, because
                // recreateHandle may have created one by the time they run.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handleView != null)
                            handleView.setVisibility(View.INVISIBLE);
                    }
                }, 100);
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handleView != null)

                            handleView.setVisibility(View.VISIBLE);
                    }
                }, duration + 400);
            }
        }

    }

    /**
     * Session controller currently followed for title, artist and the transport buttons. It is
     * null until connectActiveController picks one and is cleared when that session is destroyed.
     */
    private MediaController mediaController;
    MediaMetadata metadata;
    /**
     * Package of the followed controller. Its starting value matters only while mediaController is
     * null, as the fallback match in connectActiveController.
     */
    private String mediaPackage = "com.music";
    /**
     * Latest active-session list, written by startSessionTracking and by SessionsListener.
     */
    private List<MediaController> controllers;

    /**
     * Receives metadata and playback changes from the followed controller and redraws the music
     * tile. A stopped or empty playback state clears the metadata, so the tile falls back to its
     * no-song text.
     */
    class MediaCallback extends MediaController.Callback {
        @Override
        public final void onMetadataChanged(MediaMetadata metadata) {
            CTService.this.metadata = metadata;
            updateMusicInfo();
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackState state) {
            if (state.getState() == PlaybackState.STATE_STOPPED ||
                    state.getState() == PlaybackState.STATE_NONE) {
                CTService.this.metadata = null;


            }
            updateMusicInfo();
        }

        @Override
        public final void onSessionDestroyed() {


            // Dropping the controller lets the next connectActiveController call pick a new
            // session, including the fallback match by package.
            CTService.this.mediaController = null;
            CTService.this.metadata = null;

            updateMusicInfo();
        }
    }

    /**
     * On any change in the active sessions, stores the new list and picks a controller again. The
     * lock held is this listener instance.
     */
    class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public final void onActiveSessionsChanged(List<MediaController> mediaControllers) {
            synchronized (this) {
                CTService.this.controllers = mediaControllers;
                connectActiveController();
            }
        }
    }

    private MediaController.Callback mediaCallback;
    ComponentName mediaButtonReceiver;

    /**
     * Draws the music tile from metadata. With metadata it shows title and artist and rechecks the
     * play/pause icon. Without metadata the text depends on whether a media app is configured. Any
     * Throwable while reading metadata is ignored, which leaves the previous text in place.
     */
    private void updateMusicInfo() {
        if (metadata != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                    titleText.setText(title);
                    artistText.setText(artist);
                    scheduleMusicRefresh();
                }
            } catch (Throwable ignored) {

            }

        } else {
            pauseIcon.setImageResource(R.drawable.ic_status_pause);
            // Before Lollipop there is no session data, so the tile shows a generic title and,
            // when a media app is set, that app's icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (TextUtils.isEmpty(config.getMediaApplication())) {
                    titleText.setText(R.string.select_music_application);
                    artistText.setText(R.string.artist);

                } else {
                    titleText.setText(getString(R.string.no_song_playing));
                    artistText.setText("");
                }

            } else {
                titleText.setText(getString(R.string.music_player));
                artistText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(config.getMediaApplication())) {
                    mediaPlayerLogo.setImageDrawable(iconLoader.getAppIcon(config.getMediaApplication()));
                    mediaPlayerLogo.setVisibility(View.VISIBLE);
                }


            }

        }
    }

    /**
     * Detaches mediaCallback from the controller being left. Any Throwable is ignored, so a
     * controller whose session has already gone does not interrupt the switch.
     */
    private void unregisterMediaCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (mediaCallback != null && mediaController != null) {
                try {
                    synchronized (this) {
                        mediaController.unregisterCallback(mediaCallback);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

    }

    /**
     * Scans controllers in order and follows the first one that is playing, or, while none is
     * followed, the first whose package equals mediaPackage. Following means detaching the
     * callback from the old controller, storing the new one, drawing its metadata and attaching
     * the callback. If nothing matches, the current controller stays. Example: with session A
     * paused and B playing, B is chosen even if A was followed. Throwables, such as from a null
     * list, are ignored.
     */
    private void connectActiveController() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            try {
                if (mediaCallback == null)
                    mediaCallback = new MediaCallback();
                for (MediaController controller : controllers) {
                    String controllerPackage = controller.getPackageName();
                    if ((controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                            || (mediaController == null && controllerPackage.equals(mediaPackage))) {
                        unregisterMediaCallback();
                        mediaController = controller;
                        mediaPackage = controllerPackage;
                        metadata = controller.getMetadata();
                        updateMusicInfo();
                        controller.registerCallback(mediaCallback);
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * getActiveSessions is called with the NotificationListener component, which requires
     * notification listener access. Callers check DeviceHelper.isNotificationListenerEnabled
     * before calling.
     */
    private void startSessionTracking() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName name = new ComponentName(this, NotificationListener.class);
            // Each call replaces the listener of the call before.
            if (sessionsListener != null)
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            sessionsListener = new SessionsListener();
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, name);
            synchronized (this) {
                controllers = sessionManager.getActiveSessions(name);
                connectActiveController();
            }
        }
    }

    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    /**
     * Re-reads device state into the panel: brightness or night-mode intensity, music volume,
     * rotation, radios, ringer, text style, screen timeout and recording state. It runs on open,
     * on pop-up close and from several commands. 100 ms later it starts session tracking again
     * when a media app is set, access is granted and no controller is followed.
     */
    private void refreshPanelState() {
        if (nightModeOn) {
            enableNightShift();
        } else {
            refreshBrightnessBar();
            if (brightnessShown)
                brightnessPanel.getSeekBarBrightness().setProgress(state.getScreenBrightness());
            brightnessSeek.setProgress(state.getScreenBrightness());
        }
        volumeSeek.setMax(state.getMusicMaxVolume());
        volumeSeek.setProgress(state.getMusicVolume());
        updateMediaIcon();
        rotationIcon.setSelected(state.isAutoRotateOn());
        updateRotationIcon();
        wifiTile.setSelected(state.isWifiEnabled());
        bluetoothTile.setSelected(state.isBluetoothEnabled());
        airplaneTile.setSelected(state.isAirplaneModeOn());
        hotspotTile.setSelected(state.isWifiApEnabled());
        updateRingerIcon();
        statusText.setText("");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getTextSize());
        statusText.setTextColor(config.getTextColor());
        subStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getTextSize());
        subStatusText.setTextColor(config.getTextColor());

        // Formats the timeout from milliseconds. Example: 45000 gives '45 seconds', 90000 gives
        // '1m30s', 60000 gives '1 minute' and 300000 gives '5 minutes'.
        int screenTimeout = state.getScreenOffTimeout();
        if (screenTimeout / 1000 < 60) {
            timeoutText.setText(getString(R.string.screen_timeout) + "\n" + (screenTimeout / 1000) + " seconds");
        } else {
            String value = String.valueOf(screenTimeout / 1000 / 60);
            int seconds = (screenTimeout / 1000 % 60);
            if (seconds != 0) {
                value += "m" + seconds + "s";
            } else if (screenTimeout / 1000 / 60 == 1) {
                value += " minute";
            } else {
                value += " minutes";
            }
            timeoutText.setText(getString(R.string.screen_timeout) + "\n" + value);
        }

        // The record tile's look follows recorder alone, so reopening the panel during a recording
        // keeps the tile marked.
        if (recorder != null) {
            recordTile.setSelected(true);
            recordIcon.setColorFilter(0x80ff0000);
        } else {
            recordTile.setSelected(false);
            recordIcon.setColorFilter(0xffffffff);
        }


        // Delayed by 100 ms, so session lookup and the music text update happen after the open has
        // started.
        handler.postDelayed(() -> {
            if (!TextUtils.isEmpty(config.getMediaApplication()) && DeviceHelper.isNotificationListenerEnabled(this)) {
                if (controllers == null || controllers.size() == 0 || mediaController == null) {
                    startSessionTracking();
                }
            }
            updateMusicInfo();
        }, 100);


    }

    /**
     * Switches the brightness bars to the night-mode scale of 0 to 220, sets them to the stored
     * intensity and drives system brightness to 0. ignoreBrightnessEvents is set around the
     * setProgress calls, so they are not written back as a new intensity.
     */
    private void enableNightShift() {
        ignoreBrightnessEvents = true;
        nightModeOn = true;
        brightnessSeek.setProgress(config.getNightMode().getIntensity());
        brightnessSeek.setMax(220);
        if (brightnessShown) {
            brightnessPanel.getSeekBarBrightness().setProgress(config.getNightMode().getIntensity());
            brightnessPanel.getSeekBarBrightness().setMax(220);
        }
        // The icon level is the intensity as a share of 220. Example: intensity 110 gives 0.5, the
        // middle icon.
        updateBrightnessIcon((float) config.getNightMode().getIntensity() / 220);
        if (brightnessShown) {
            brightnessPanel.setButtonNightShift(true);
        }
        nightModeTile.setSelected(true);
        state.setScreenBrightnessLevel(0);
        ignoreBrightnessEvents = false;
    }

    /**
     * Returns the bars to the system scale of 0 to 255. When a brightness saved before night mode
     * exists (any value but -1), it restores that value once and clears it, so later calls leave
     * the system brightness alone.
     */
    private void refreshBrightnessBar() {
        if (brightnessShown) {
            brightnessPanel.getSeekBarBrightness().setMax(255);
        }
        brightnessSeek.setMax(255);
        int previousBrightness = config.getNightMode().getPreviousBrightness();
        // restore the brightness saved before night mode was turned on
        if (previousBrightness != -1) {
            ignoreBrightnessEvents = true;
            if (brightnessShown) {
                brightnessPanel.getSeekBarBrightness().setProgress(previousBrightness);
            }
            brightnessSeek.setProgress(previousBrightness);
            ignoreBrightnessEvents = false;
            state.setScreenBrightnessLevel(previousBrightness);
            config.getNightMode().setPreviousBrightness(-1);
            config.save();
        }
        applyBrightnessIcon();
        if (brightnessShown) {
            brightnessPanel.setButtonNightShift(false);
        }
        nightModeTile.setSelected(false);
    }

    /**
     * Uses the system brightness as a share of 255. Example: 128 gives about 0.5, the middle icon.
     */
    private void applyBrightnessIcon() {
        updateBrightnessIcon((float) state.getScreenBrightness() / 255);
    }

    /**
     * Uses the music volume as a share of its maximum. Example: 5 of 15 gives 0.33, the first
     * volume icon.
     */
    private void updateMediaIcon() {
        int current = state.getMusicVolume();
        int max = state.getMusicMaxVolume();
        updateVolumeIcon(volumeIcon, (float) current / max);
    }

    /**
     * Shows the play drawable while music is active and the pause drawable otherwise.
     */
    private void refreshPlayPauseIcon() {
        if (audioManager.isMusicActive()) {
            pauseIcon.setImageResource(R.drawable.ic_status_play);
        } else {
            pauseIcon.setImageResource(R.drawable.ic_status_pause);
        }
    }

    /**
     * Hides all slots. updateShortcutIcons then reveals only the slots that have a favourite.
     */
    public void hideSlots() {
        slot1.setVisibility(View.INVISIBLE);
        slot2.setVisibility(View.INVISIBLE);
        slot3.setVisibility(View.INVISIBLE);
        slot4.setVisibility(View.INVISIBLE);
        slot5.setVisibility(View.INVISIBLE);
        slot6.setVisibility(View.INVISIBLE);
        slot7.setVisibility(View.INVISIBLE);
        slot8.setVisibility(View.INVISIBLE);
    }

    /**
     * Flips the icon's selected flag first and uses it as the requested torch state. If
     * DeviceHelper reports failure, the flag is flipped back and an error hint appears, so the
     * icon does not stay out of step with a failed request.
     */
    final void toggleFlashlight() {
        flashlightIcon.setSelected(!flashlightIcon.isSelected());
        if (!state.setTorchEnabled(flashlightIcon.isSelected())) {
            showHint(getString(R.string.error_camera_using_fail_turn_flashlight));
            flashlightIcon.setSelected(!flashlightIcon.isSelected());
        } else
            updateFlashlightIcon();
    }

    /**
     * The selected flag means the torch is on. Selected gets the configured selected colour, and
     * unselected is tinted white in MULTIPLY mode.
     */
    private void updateFlashlightIcon() {
        if (flashlightIcon.isSelected()) {
            flashlightIcon.setColorFilter(config.getBackgroundButtonSelected());
            showHint(getString(R.string.state_turn_on_flash_light));
        } else {
            flashlightIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            showHint(getString(R.string.state_turn_off_flash_light));
        }
    }

    /**
     * The icon's selected flag stands for auto-rotate on. It is flipped and applied, and the arrow
     * spins one full turn in 500 ms.
     */
    private void toggleRotationLock() {
        rotationIcon.setSelected(!rotationIcon.isSelected());
        state.setAutoRotate(rotationIcon.isSelected());
        updateRotationIcon();
        ObjectAnimator animator = ObjectAnimator.ofFloat(rotationArrow, "rotation", 0, 360);
        animator.setDuration(500);
        animator.start();
        if (rotationIcon.isSelected())
            showHint(getString(R.string.state_screen_rotation_on));
        else
            showHint(getString(R.string.state_screen_rotation_off));
    }

    /**
     * Selected, meaning auto-rotate on, shows the lock-off drawable with a white arrow. Unselected
     * shows the lock-on drawable with a red arrow.
     */
    private void updateRotationIcon() {
        if (rotationIcon.isSelected()) {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_off));
            rotationArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            showHint(getString(R.string.state_screen_rotation_on));
        } else {
            rotationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rotate_lock_on));
            rotationArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);
            showHint(getString(R.string.state_screen_rotation_off));
        }
    }

    /**
     * Removes any existing capsule. Only when the home bar is enabled and the overlay is visible
     * does it add a new one, sized from config with its height reduced by the configured padding,
     * and centre it through layoutHandle.
     */
    private void recreateHandle() {
        if (handleView != null) {
            ((RelativeLayout) rootView).removeView(handleView);
        }
        if (config.isShowHomeBar() && new VisibilityState().load().isVisible()) {
            handleView = new CapsuleView(this, config.getHomeBarWidth(), config.getHomeBarHeight() - config.getHomeBarPadding(), config.getHomeBarColor());
            ((RelativeLayout) rootView).addView(handleView);
            layoutHandle();
        }

    }

    /**
     * Marks the dialog closed, restores the two-button arrangement, empties the button texts and
     * detaches dialogView. animatePanel calls it on every close whether or not a dialog is up.
     */
    public void closeDialog() {
        dialogShown = false;
        if (dialogView == null) return;
        showDualButtonDialog();
        TextView okBtn = dialogView.findViewById(R.id.txt_ok);
        TextView cancelBtn = dialogView.findViewById(R.id.txt_cancel);
        // Empty texts make showConfirmDialog fall back to its default OK and Cancel labels the
        // next time.
        okBtn.setText("");
        cancelBtn.setText("");
        ((RelativeLayout) rootView).removeView(dialogView);


    }

    /**
     * Time after which the status text may fade out. Each new hint pushes it forward.
     */
    private long hideTimeMillis = 0;

    /**
     * Fades the status text in only if no hint is currently showing, then sets a 1.9 s expiry. The
     * check at 2 s fades it out only if no later hint has moved the expiry. Example: hints at 0 s
     * and 1 s set the expiry to 2.9 s, so the first check does nothing and the one at 3 s fades
     * out.
     */
    private void showHint(String text) {
        if (System.currentTimeMillis() > hideTimeMillis) {
            statusText.startAnimation(fadeInAnim);
        }
        hideTimeMillis = System.currentTimeMillis() + 1900;
        statusText.setText(text);
        handler.postDelayed(() -> {
            // hide the message after it has been on screen for long enough time
            if (System.currentTimeMillis() > hideTimeMillis) {
                // only hide the message if some other message hasnt been displayed
                statusText.startAnimation(fadeOutAnim);
            }
        }, 2000);
    }

    /**
     * Same scheme as showHint with a caller-chosen duration. The fade-out check runs 100 ms after
     * the expiry.
     */
    private void showToast(String text, int duration) {
        if (System.currentTimeMillis() > hideTimeMillis) {
            statusText.startAnimation(fadeInAnim);
        }
        hideTimeMillis = System.currentTimeMillis() + duration;
        statusText.setText(text);
        handler.postDelayed(() -> {
            // hide the message after it has been on screen for long enough time
            if (System.currentTimeMillis() > hideTimeMillis) {
                // only hide the message if some other message hasnt been displayed
                statusText.startAnimation(fadeOutAnim);
            }
        }, duration + 100);
    }

    /**
     * Shows Cancel and gives OK weight 1, so the two buttons share the row.
     */
    private void showDualButtonDialog() {
        TextView okButton = dialogView.findViewById(R.id.txt_ok);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
        buttonParams.weight = 1;
        okButton.setLayoutParams(buttonParams);
    }

    /**
     * Gives OK weight 2 and removes Cancel from layout, for notices that need only one button.
     */
    private void showSingleButtonDialog() {
        TextView okButton = dialogView.findViewById(R.id.txt_ok);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
        buttonParams.weight = 2;
        okButton.setLayoutParams(buttonParams);
        cancelButton.setVisibility(View.GONE);
    }


    /**
     * Pushes scrollView's top margin down to the top of the strip, so the content sits below the
     * visible area while the window is collapsed. The change is posted to the view's queue.
     */
    private void moveScrollDown() {
        scrollParams.topMargin = (screenHeight - config.getHomeBarHeight());
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(scrollParams);
            }
        });

    }

    /**
     * Puts the content back at the top before the panel opens. Every open sequence calls it right
     * after showWindowMaximized.
     */
    private void moveScrollUp() {
        scrollParams.topMargin = 0;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(scrollParams);
            }
        });
    }

    /**
     * Static, and written when a volume drag starts.
     */
    static long lastSeekTime;

    /**
     * Press feedback: grows the view to 110% on down and back to full size on up, over 100 ms.
     * Returning false leaves the event to the click and long-click listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener tileTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                break;
            case MotionEvent.ACTION_UP:
                v.animate().scaleX(1).scaleY(1).setDuration(100).setInterpolator(new DecelerateInterpolator());
                break;
        }
        return false;
    };

    /**
     * Scales both the bar and its icon. The id check picks the volume icon for the volume bar and
     * the brightness icon for any other bar.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener sliderTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.seekbar_volumn) {
                    volumeIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                } else
                    brightnessIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                break;
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.seekbar_volumn) {
                    volumeIcon.animate().scaleX(1).scaleY(1).setDuration(100).setInterpolator(new DecelerateInterpolator());
                } else
                    brightnessIcon.animate().scaleX(1).scaleY(1).setDuration(100).setInterpolator(new DecelerateInterpolator());

                v.animate().scaleX(1).scaleY(1).setDuration(100).setInterpolator(new DecelerateInterpolator());
                break;
        }
        return false;
    };

    /**
     * Wires every tile, slider and music button, and starts the home-key monitor. onCreate calls
     * it once, after the window is attached.
     */
    private void setupClickListeners() {
        initHomeKeyMonitor();
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including ones set in code, reaches setBrightness, where
                // ignoreBrightnessEvents can suppress it.
                setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A long press on the brightness bar opens the larger BrightnessView pop-up, vibrating
        // first when the setting asks for it.
        brightnessSeek.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long timeElapsed) {
                if (config.isVibrationWhenClickHomeButton())
                    state.vibrate();
                showBrightnessPanel();


            }
        });
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The hint's percentage uses integer division. Example: progress 7 of max 15 shows
                // 46%, since 700/15 truncates.
                state.setMusicVolume(progress);
                updateMediaIcon();
                showHint(String.format(getString(R.string.state_media_volumn), progress * 100 / seekBar.getMax()) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        volumeSeek.setOnLongTouchListener(new VerticalSeekBar.OnLongTouchListener() {
            @Override
            public void onLongTouch(long timeElapsed) {
                if (config.isVibrationWhenClickHomeButton())
                    state.vibrate();

                showVolumePanel();

            }
        });
        // Fallback when a music button cannot act. With no media app set, it opens the main
        // activity. On Lollipop and later without notification access, it asks for access in a
        // dialog. Otherwise it launches the configured app if that app has a launch intent.
        View.OnClickListener playActivity = v -> {
            if (TextUtils.isEmpty(config.getMediaApplication())) {
                state.openMainActivity();
                hidePanelAnimated();
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (!DeviceHelper.isNotificationListenerEnabled(this)) {
                    showConfirmDialog(getString(R.string.music_player), getString(R.string.enable_notification_access), view -> {
                        state.openControlCenterPanel();
                        closeDialog();
                        hidePanelAnimated();
                    }, view -> {
                        closeDialog();
                    }, false);
                    return;
                }
            }
            String forceMedia = config.getMediaApplication();
            if (!TextUtils.isEmpty(forceMedia) && getPackageManager().getLaunchIntentForPackage(forceMedia) != null) {
                startActivity(getPackageManager().getLaunchIntentForPackage(forceMedia).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                hidePanelAnimated();
            }
        };
        // On Lollipop and later the key goes to the followed session as a down and up pair.
        // Without a media app or controller, the fallback above runs. Before Lollipop only a down
        // event is broadcast as ACTION_MEDIA_BUTTON, and the play/pause icon is checked again
        // afterwards. The pause and next buttons follow the same pattern.
        previousIcon.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(config.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                } else
                    playActivity.onClick(v);
            } else {
                long eventTime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);
                scheduleMusicRefresh();
            }
        });
        pauseIcon.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(config.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                } else
                    playActivity.onClick(v);
            } else {
                long eventTime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);

                scheduleMusicRefresh();
            }
        });
        nextIcon.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(config.getMediaApplication()) && mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                } else
                    playActivity.onClick(v);
            } else {
                long eventTime = SystemClock.uptimeMillis();
                Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                sendOrderedBroadcast(downIntent, null);

                scheduleMusicRefresh();
            }


        });
        musicPlayerLayout.setOnClickListener(playActivity);
        rotationTile.setOnClickListener(v -> toggleRotationLock());
        // Asks DeviceHelper to lock the screen and slides the panel away.
        lookTile.setOnClickListener(v -> {
            state.launchLockScreen();
            hidePanelAnimated();

        });
        // Turning Wi-Fi on while the hotspot is on needs confirmation, because the dialog's OK
        // turns the hotspot off first. Otherwise the request is the opposite of the tile's
        // selected flag, and wifiReceiver updates the tile once the system reports the change.
        wifiTile.setOnClickListener(v -> {
            if (!state.isWifiEnabled() && state.isWifiApEnabled()) {
                showConfirmDialog(getString(R.string.wifi), getString(R.string.turn_on_wifi_off_mobile_hotspot), v1 -> {
                    state.setHotspotEnabled(false);
                    hotspotTile.setSelected(false);
                    state.setWifiEnabled(true);
                    closeDialog();
                }, v1 -> closeDialog(), false);
                return;
            }
            state.setWifiEnabled(!wifiTile.isSelected());
        });
        wifiTile.setOnLongClickListener(v -> {
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanelAnimated();

            return false;
        });
        // Opens the system tether settings screen by explicit component name, in a new task, and
        // slides the panel away.
        hotspotTile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent tetherSettings = new Intent(Intent.ACTION_MAIN, null);
                tetherSettings.addCategory(Intent.CATEGORY_LAUNCHER);

                String pkg = "com.android.settings";
                String cls = "com.android.settings.TetherSettings";
                tetherSettings.setComponent(new ComponentName(pkg, cls));
                tetherSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tetherSettings);
                hidePanelAnimated();
                return false;
            }
        });
        // Each missing permission slides the panel away, opens PermissionActivity and stores
        // ToggleSelectedAction, which the PERMISSON_GRANTED command runs. When both permissions
        // are held, the tile flips its own selected flag before asking DeviceHelper, and
        // bluetoothReceiver confirms the result.
        bluetoothTile.setOnClickListener(view -> {

            if (!DeviceHelper.hasPermission(this, Manifest.permission.BLUETOOTH)) {
                hidePanelAnimated();
                requestPermission(Manifest.permission.BLUETOOTH);
                pendingPermission = new ToggleSelectedAction(this);
                return;
            }
            if (!DeviceHelper.hasPermission(this, Manifest.permission.BLUETOOTH_ADMIN)) {
                hidePanelAnimated();
                requestPermission(Manifest.permission.BLUETOOTH_ADMIN);
                pendingPermission = new ToggleSelectedAction(this);
                return;
            }
            bluetoothTile.setSelected(!bluetoothTile.isSelected());
            state.setBluetoothEnabled(bluetoothTile.isSelected());
        });
        bluetoothTile.setOnLongClickListener(v -> {
            Intent settings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            hidePanelAnimated();
            return false;
        });
        // Click and long click both open the airplane-mode settings.
        airplaneTile.setOnClickListener(v -> {
            state.openAirplaneSettings();
            hidePanelAnimated();
        });
        airplaneTile.setOnLongClickListener(v -> {
            state.openAirplaneSettings();
            hidePanelAnimated();
            return false;
        });
        // Turning the hotspot on while Wi-Fi is on asks first. OK turns Wi-Fi off and the hotspot
        // on, and defers both to a stored callback when coarse location permission is still
        // missing. That callback clears pendingPermission itself.
        hotspotTile.setOnClickListener(view -> {

            if (!state.isWifiApEnabled() && state.isWifiEnabled()) {
                showConfirmDialog(getString(R.string.mobile_hotspot), getString(R.string.turn_on_mobile_hotspot_turn_off_wifi), v1 -> {
                    closeDialog();
                    if (!DeviceHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        hidePanelAnimated();
                        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                        pendingPermission = () -> {
                            state.setWifiEnabled(false);
                            state.setHotspotEnabled(true);
                            pendingPermission = null;
                        };
                        return;
                    }
                    state.setWifiEnabled(false);
                    state.setHotspotEnabled(true);

                }, v1 -> closeDialog(), false);
                return;
            }
            // Without a Wi-Fi conflict, the hotspot still needs coarse location permission. Once
            // it is held, the request is the opposite of the tile's selected flag.
            if (!DeviceHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                hidePanelAnimated();
                requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                pendingPermission = new ClearHandlerAction(this);
                return;
            }
            state.setHotspotEnabled(!hotspotTile.isSelected());

        });

        // The torch needs the camera permission. When missing, the panel closes and
        // RefreshAndClearAction waits for the grant.
        flashlightTile.setOnClickListener(view -> {

            if (!DeviceHelper.hasPermission(this, Manifest.permission.CAMERA)) {
                hidePanelAnimated();
                requestPermission(Manifest.permission.CAMERA);
                pendingPermission = new RefreshAndClearAction(this);
                return;
            }

            toggleFlashlight();

        });
        nightModeTile.setOnClickListener(v -> {

            toggleNightMode(true);
        });
        // Returns false, leaving the long click unconsumed after opening the night-mode settings.
        nightModeTile.setOnLongClickListener(v -> {
            hidePanelAnimated();
            startActivity(NightModeSettingsActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        });
        // On Marshmallow and later, once policy access is granted, the tile cycles the
        // interruption filter: ALL, PRIORITY, ALARMS, NONE, then ALL again. Any other current
        // value maps to ALL. Without access it opens the access settings screen. Earlier releases
        // cycle the ringer mode instead.
        vibrationTile.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (!manager.isNotificationPolicyAccessGranted()) {
                    hidePanelAnimated();
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                } else {
                    int filter = manager.getCurrentInterruptionFilter();
                    switch (filter) {
                        case NotificationManager.INTERRUPTION_FILTER_ALL:
                            filter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                            filter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                            break;
                        case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                            filter = NotificationManager.INTERRUPTION_FILTER_NONE;
                            break;
                        default:
                            filter = NotificationManager.INTERRUPTION_FILTER_ALL;
                            break;
                    }
                    manager.setInterruptionFilter(filter);

                    applyInterruptionMode(filter);

                }
            } else {
                state.cycleRingerMode();
                updateRingerIcon();
            }
        });

        // With no recorder, it marks the tile and starts RecordingScreenActivity with the start
        // action. A missing storage or audio permission only slides the panel away first; the
        // activity is started either way. With a recorder, the second branch stops it.
        recordTile.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (recorder == null) {
                    recordTile.setSelected(true);
                    recordIcon.setColorFilter(0x80ff0000);
                    if (ContextCompat.checkSelfPermission(CTService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        hidePanelAnimated();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        hidePanelAnimated();
                    }
                    startActivity(RecordingScreenActivity.createIntent(this, "CT_START_RECORD_SCREEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {

                    // Only a standalone recorder is stopped, then scanned, here. The UI state below
                    // is reset either way.
                    if (recorder.isStandalone()) {
                        recorder.stop();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(recorder.getOutputPath()))));
                        MediaScannerConnection.scanFile(this,
                                new String[]{recorder.getOutputPath()}, null,
                                (path, uri) ->
                                        Log.d("CTService", "Finished scanning " + path + " New row: " + uri));
                        showToast(getString(R.string.record_saved) + "\n" + recorder.getRelativePath(), 5000);
                    }
                    recordTile.setSelected(false);
                    recordIcon.setColorFilter(0xffffffff);
                    // Dropping the pending tick and clearing recordSeconds and the status text
                    // makes the next recording count from zero.
                    recordHandler.removeCallbacks(recordRunnable);
                    handler.removeCallbacks(recordRunnable);
                    recordRunnable = null;
                    recordSeconds = 0;
                    subStatusText.setText("");
                    recorder = null;

                }
            } else {
                // Before Lollipop, recording is not offered and a one-button notice is shown.
                showConfirmDialog(getString(R.string.recording_screen), getString(R.string.noti_not_support_pre_lollipop), view -> closeDialog(), view -> {
                }, true);
            }
        });
        // On Lollipop and later it slides the panel away and starts ScreenShotActivity 300 ms
        // later, once the close animation has had its full duration.
        screenShotTile.setOnClickListener(v -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hidePanelAnimated();
                handler.postDelayed(() -> startActivity(ScreenShotActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)), 300);

            } else {
                showConfirmDialog(getString(R.string.screenshot), getString(R.string.noti_not_support_pre_lollipop), view -> closeDialog(), view -> {

                }, true);
            }
        });
        timeoutTile.setOnClickListener(view -> {
            showTimeoutPanel();
        });

    }

    /**
     * Display.getSize reports the area available to apps, which can exclude system decorations, so
     * screenHeight may be less than the physical height.
     */
    public void measureScreen(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }


    /**
     * Parks the capsule 100 px below the screen bottom, out of sight while the panel is open.
     * resetHandleMargin brings it back to 0.
     */
    private void updateHandleTopMargin() {
        if (config.isShowHomeBar() && handleParams != null) {
            handleParams.topMargin = screenHeight + 100;
            handleView.post(() -> handleView.setLayoutParams(handleParams));
        }

    }

    /**
     * Sizes the capsule from config and centres it horizontally. Example: screen width 1080 and
     * bar width 300 give a left margin of 390. Top margin 0 is the top of the strip window.
     */
    private void layoutHandle() {
        handleParams = (RelativeLayout.LayoutParams) handleView.getLayoutParams();
        handleParams.width = config.getHomeBarWidth();
        handleParams.height = config.getHomeBarHeight();
        handleParams.topMargin = 0;
        handleParams.leftMargin = (screenWidth - config.getHomeBarWidth()) / 2;
        handleView.setLayoutParams(handleParams);
    }

    private void resetHandleMargin() {
        if (config.isShowHomeBar() && handleParams != null) {
            handleParams.topMargin = 0;
            handleView.post(new Runnable() {
                @Override
                public void run() {
                    handleView.setLayoutParams(handleParams);
                }
            });

        }

    }

    /**
     * Checks the play state now, at 100 ms and at 1 s, so a player that changes state a little
     * after the button event is still reflected.
     */
    private void scheduleMusicRefresh() {
        refreshPlayPauseIcon();
        handler.postDelayed(() -> refreshPlayPauseIcon(), 100);
        handler.postDelayed(() -> refreshPlayPauseIcon(), 1000);
    }

    /**
     * Negates the bottom position, so the panel slides off the top edge. Example: a 2000 px screen
     * with a 60 px bar gives -1940.
     */
    private void hidePanelUpward() {
        panelY = screenHeight - config.getHomeBarHeight();
        animatePanel(-panelY, 300);
    }

    /**
     * Gesture data kept from the last release for openPanel's duration calculation.
     */
    long touchDownTime = 0;
    float lastTouchY = 0;
    long flingDuration = 0;

    /**
     * Computes openY. Tablets leave the configured tablet button height above the bottom.
     * Landscape phones open 16 dp from the top when favourites are shown, and at a fifth of the
     * height otherwise. Portrait phones use the configured minimum bottom minus the button height.
     */
    private void openPanel() {
        openCount++;
        if (tablet)
            openY = screenHeight - config.getHeightButtonTablet();
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                if (config.isShowFavorite() && !config.getAppFavorites().isEmpty())
                    openY = DeviceHelper.dpToPx(this, 16);
                else
                    openY = screenHeight / 5;
            else
                openY = config.getMinBottom() - config.getButtonHeight();
        }
        panelY = openY;
        int animationDuration = 400;

        // The duration scales the finger's remaining distance by the gesture's length. Example:
        // release at 1500 px, openY 300 and a 200 ms gesture give (1200/1500) × 200 = 160 ms,
        // raised to the 400 ms floor. Without gesture data it uses the distance from the screen
        // bottom times 400 ms, then clamps to 400 to 1500.
        if (lastTouchY != 0 && flingDuration != 0) {
            animationDuration = (int) ((Math.abs(panelY - lastTouchY) / lastTouchY) * (flingDuration));
        } else {
            animationDuration = (int) ((Math.abs(lastTouchY - screenHeight) / screenHeight) * 400);
        }

        if (animationDuration < 0) {
            animationDuration = -animationDuration;
        }
        if (animationDuration > 1500) {
            animationDuration = 1500;
        }

        if (animationDuration < 400) {
            animationDuration = 400;
        }

        panel.animate().y(panelY)
                .setDuration(animationDuration)
                .setInterpolator(new OvershootInterpolator());

        // Refreshes tile state 150 ms into the opening animation.
        handler.postDelayed(this::refreshPanelState, 150);
        backdrop.animate().alpha(1).setDuration(animationDuration).setInterpolator(new DecelerateInterpolator());
        boolean rateMe = false;
        // Rating prompt, checked while OPEN_RATE_ME is true and RateActivity is not showing. A
        // stored count of 0 prompts on the second open of this instance. Counts 1 to 14 prompt
        // when nextInt exceeds count × 10 + 850. Example: count 5 needs a value above 900, which
        // is 99 of 1000. Counts of 15 or more never prompt.
        if ((Boolean) PrefsHelper.get("OPEN_RATE_ME", true) && !RateActivity.isVisible) {
            int rateMeCount = (Integer) PrefsHelper.get("OPEN_RATE_ME_COUNT", 0);
            if (rateMeCount == 0) {
                rateMe = openCount == 2;
            } else if (rateMeCount < 15) {
                rateMe = new Random().nextInt(1000) > rateMeCount * 10 + 850;
            }
        }
        if (rateMe) {
            handler.postDelayed(() -> {
                startActivity(RateActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }, 1000);
        } else if (openCount >= 80) {
            openCount = 0;
            handler.postDelayed(() -> {
                startActivity(MainActivity.createLoadAdsIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }, 1000);
        }

    }

    /**
     * Compares the third-to-last and second-to-last recorded y values and reports an upward move
     * when the later one is not greater. Example: history [900, 850, 800, 805] compares 850 with
     * 800, so it is up even though the last sample moved down. With fewer than three samples the
     * fallback also needs more than two, so the result is false.
     */
    boolean isSwipeUp(ArrayList<Float> rawYHistory) {
        Float later = null;
        Float earlier = null;
        try {
            earlier = rawYHistory.get(rawYHistory.size() - 3);
            later = rawYHistory.get(rawYHistory.size() - 2);
        } catch (Exception e) {
            if (rawYHistory.size() > 2) {
                earlier = rawYHistory.get(rawYHistory.size() - 2);
                later = rawYHistory.get(rawYHistory.size() - 1);
            }
        }
        if (earlier != null && later != null) {
            return !(later > earlier);
        }
        return false;
    }

    /**
     * Makes mainView fill the root and keeps its params in scrollParams for the scroll methods.
     */
    private void expandButtonView() {

        scrollParams = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
        scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        scrollParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainView.setLayoutParams(scrollParams);

    }

    /**
     * Drives the panel from raw screen y. Down records the start, move drags the panel and may
     * maximise the window, and up decides between opening and closing. Every event is ignored
     * while canMove is false or the overlay is switched off.
     */
    private void createPanelTouchListener() {

        panelTouchListener = new View.OnTouchListener() {

            private int startPanelY;
            private float touchDownY;
            ArrayList<Float> rawYHistory = new ArrayList<>();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!canMove) {
                    return false;
                }

                VisibilityState visibilityState = new VisibilityState().load();
                if (!visibilityState.isVisible()) {
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        startPanelY = panelY;

                        rawYHistory.clear();
                        touchDownY = motionEvent.getRawY();
                        rawYHistory.add(motionEvent.getRawY());
                        // A small window height means the touch landed on the collapsed strip. It
                        // gives haptic feedback and, on tablets, centres the content on the
                        // finger's x, clamped to the screen. Example: width 1600 and content 600
                        // give margin 0 for a touch at 100 and 1000 for a touch at 1500.
                        if (windowParams.height >= 0 && windowParams.height < 500) {
                            if (config.isVibrationWhenClickHomeButton())
                                state.vibrate();
                            if (tablet) {
                                int tTouchDownX = (int) motionEvent.getRawX();
                                tabletParams.leftMargin = tTouchDownX - tabletParams.width / 2;
                                if (tTouchDownX < tabletParams.width / 2) {
                                    tabletParams.leftMargin = 0;
                                }
                                if (tTouchDownX + tabletParams.width / 2 > screenWidth) {
                                    tabletParams.leftMargin = screenWidth - tabletParams.width;
                                }
                                tabletLayout.setLayoutParams(tabletParams);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        rawYHistory.add(motionEvent.getRawY());
                        // Every move parks the capsule below the screen, so it does not show over
                        // the dragged panel.
                        if (config.isShowHomeBar() && handleParams != null) {
                            handleParams.topMargin = screenHeight + 100;
                            handleView.post(() -> handleView.setLayoutParams(handleParams));
                        }
                        // While still collapsed, once the finger rises more than the bar height
                        // above startPanelY, the window is maximised and the panel is placed at
                        // panelY, so the drag continues full screen. Example: start 1940 with a 60
                        // px bar maximises at raw y 1870, a 70 px rise.
                        if (windowParams.height >= 0 && windowParams.height < 300) {
                            if (startPanelY - rawYHistory.get(rawYHistory.size() - 1) > config.getHomeBarHeight()) {
                                showWindowMaximized();
                                moveScrollUp();
                                if (panelParams != null) {
                                    panelParams.topMargin = panelY;
                                    panel.setLayoutParams(panelParams);
                                }
                            }

                        }
                        // The panel follows the finger by the raw distance from the down event.
                        // Backdrop alpha is 1 at openY and falls linearly to 0 at the bottom.
                        // Example: screen 2000, openY 400 and the panel at 1200 give 1 - 800/1600
                        // = 0.5.
                        panelY = startPanelY + (int) (motionEvent.getRawY() - touchDownY);
                        float alpha = 1 - ((float) Math.abs(openY - panelY) / (screenHeight - openY));
                        if (alpha < 0) alpha = 0;
                        if (windowParams.height != screenHeight) {
                            alpha = 0;
                        }
                        backdrop.setAlpha(alpha);
                        backdrop.invalidate();
                        panel.animate().y(panelY)
                                .setDuration(0);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release while still collapsed counts as never having opened, so the
                        // panel snaps back.
                        if (windowParams.height >= 0 && windowParams.height < 300) {
                            hidePanelAnimated();
                            return false;
                        }
                        flingDuration = System.currentTimeMillis() - touchDownTime;
                        lastTouchY = motionEvent.getRawY();

                        float curentY = rawYHistory.get(rawYHistory.size() - 1);
                        float preY = curentY;
                        try {
                            preY = rawYHistory.get(rawYHistory.size() - 2);
                        } catch (Exception ex) {

                        }

                        // A nearly still release after fewer than five samples counts as a tap and
                        // closes the panel.
                        if (Math.abs(curentY - preY) < 5 && rawYHistory.size() < 5) {
                            hidePanelAnimated();
                            return false;
                        }
                        // An upward swipe above openY slides the panel off the top only while the
                        // backdrop is below 0.9 alpha; otherwise the panel reopens. An upward
                        // swipe below openY reopens. A downward swipe reopens above openY and
                        // closes below it.
                        if (isSwipeUp(rawYHistory)) {
                            if (panelY < openY) {
                                if (backdrop.getAlpha() < 0.9)
                                    hidePanelUpward();
                                else
                                    openPanel();
                            } else
                                openPanel();
                        } else {
                            if (panelY < openY) {
                                openPanel();
                            } else {
                                hidePanelAnimated();
                            }
                        }
                        return false;
                }
                return false;
            }
        };
    }


    /**
     * The window type depends on the release: TYPE_APPLICATION_OVERLAY from Oreo and
     * TYPE_SYSTEM_ALERT before. The window never takes focus, and FLAG_NOT_TOUCH_MODAL lets
     * touches outside it pass through. Top-left gravity makes x and y absolute screen offsets, as
     * updateWindowLayout expects.
     */
    private void createWindowParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(

                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(

                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /**
     * For each favourite, finds the slot by its stored resource id, puts the app icon in the
     * slot's first child and shows the slot. Favourites whose id matches no view are skipped.
     * Nothing happens when favourites are turned off or the list is null.
     */
    private void updateShortcutIcons() {
        if (!config.isShowFavorite() || shortcuts == null) return;
        for (int i = 0; i < shortcuts.size(); i++) {
            FavoriteApp favoriteApp = shortcuts.get(i);
            Drawable icon = iconLoader.getAppIcon(favoriteApp.getPackageName());
            ViewGroup slot = mainView.findViewById(favoriteApp.getResourceId());
            if (slot != null) {
                ImageView iconView = (ImageView) slot.getChildAt(0);
                iconView.setImageDrawable(icon);
                mainView.findViewById(favoriteApp.getResourceId()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear search that returns the first match, so duplicate resource ids resolve to the earlier
     * favourite. Returns null when nothing matches.
     */
    public String findShortcutPackage(List<FavoriteApp> shortcuts, int resourceId) {
        for (int i = 0; i < shortcuts.size(); i++) {
            if (shortcuts.get(i).getResourceId() == resourceId) {
                return shortcuts.get(i).getPackageName();
            }
        }
        return null;
    }

    /**
     * Enqueues the intent under job id 1. JobIntentService requires the same id for every enqueue
     * of one service class.
     */
    public static void startControlService(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CTService.class, 1, intent);
    }

    /**
     * Picks the backdrop from the background style in this order: a blurred built-in image (random
     * when the index is -1), then a gradient or plain colour, then the image at the stored path,
     * or the default drawable when no path is set.
     */
    private void applyPanelBackground() {
        BackgroundStyle background = config.getBackground();
        if (background.isImageIos()) {
            if (background.getRandomImage() == -1) {
                backdrop.setBackground(DeviceHelper.getRandomBlurBackground(this));
            } else {
                backdrop.setBackground(DeviceHelper.getBlurBackground(this, background.getRandomImage()));
            }
        } else if (background.isUseBackgroundColor()) {
            if (background.isGradient()) {
                backdrop.setBackground(DeviceHelper.createGradientFromScheme(background));
            } else {
                backdrop.setBackgroundColor(config.getBackground().getBackgroundColor());

            }
        } else {
            if (config.getBackground().getBackgroundImage() == null)
                backdrop.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
            else {
                backdrop.setBackground(Drawable.createFromPath(config.getBackground().getBackgroundImage()));
            }
        }

    }

    /**
     * backdrop has just been added to a RelativeLayout, so its params are RelativeLayout params
     * that can be stretched to fill the window.
     */
    private void expandBackdrop() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backdrop.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        backdrop.setLayoutParams(params);
    }

    /**
     * Applied in onCreate and again on UPDATE_NEW_DATA, so edited colours and radius reach
     * existing views.
     */
    private void applyTheme() {
        applySliderTheme();
        applyTileTheme();
    }

    /**
     * Applies the configured colours and radius to sliders and tiles. The Wi-Fi, airplane,
     * Bluetooth and hotspot tiles use fixed colours with radius 1000. The vibration tile uses the
     * same colour for both states. The record tile turns white when selected.
     */
    private void applySliderTheme() {
        brightnessSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        volumeSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        brightnessSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        volumeSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        bigLeftLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        musicPlayerLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        wifiTile.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), config.getBackgroundButtonSelected(), 1000));
        airplaneTile.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("fff19f28", 16), 1000));
        bluetoothTile.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), config.getBackgroundButtonSelected(), 1000));
        hotspotTile.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), (int) Long.parseLong("ff69da66", 16), 1000));
        vibrationTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButton(), config.getButtonRadius()));
        rotationTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        lookTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        flashlightTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        nightModeTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        recordTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), Color.WHITE, config.getButtonRadius()));
        screenShotTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        timeoutTile.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
    }

    /**
     * Gives the eight shortcut slots the same selector as the other tiles.
     */
    private void applyTileTheme() {
        slot1.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot2.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot3.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot4.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot5.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot6.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot7.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        slot8.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));

    }

    /**
     * From Marshmallow on, shows the interruption filter. Earlier releases show the ringer mode,
     * and an unknown mode leaves the icon as it was.
     */
    private void updateRingerIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int filter = manager.getCurrentInterruptionFilter();
            applyInterruptionMode(filter);
        } else {
            int ringerMode = state.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    ringerIcon.setImageResource(R.drawable.ic_moon);
                    vibrationTile.setSelected(false);
                    showHint(getString(R.string.state_sound));
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    ringerIcon.setImageResource(R.drawable.ic_volume_off_60dp);
                    vibrationTile.setSelected(true);
                    showHint(getString(R.string.state_silent));
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    ringerIcon.setImageResource(R.drawable.ic_vibration_60dp);
                    vibrationTile.setSelected(false);
                    showHint(getString(R.string.state_vibration_only));
                    break;
            }

        }
    }

    /**
     * Maps a filter to an icon, a hint and the tile's selected flag. Any value other than ALARMS,
     * ALL or PRIORITY shows the silent state.
     */
    private void applyInterruptionMode(int filter) {
        switch (filter) {
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                showHint(getString(R.string.state_alarm_only));
                ringerIcon.setImageResource(R.drawable.ic_alarm_clock);
                vibrationTile.setSelected(true);
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                showHint(getString(R.string.state_sound));
                ringerIcon.setImageResource(R.drawable.ic_moon);
                vibrationTile.setSelected(false);

                break;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                showHint(getString(R.string.call_message_alarm));

                ringerIcon.setImageResource(R.drawable.ic_telephone);
                vibrationTile.setSelected(true);
                break;
            default:
                showHint(getString(R.string.state_silent));

                ringerIcon.setImageResource(R.drawable.ic_volume_off_60dp);
                vibrationTile.setSelected(true);
                break;

        }
    }

    /**
     * Re-posts the ongoing foreground notification with id 1 on channel '1'. Its one action sends
     * CT_SHOW_OR_HIDE through the action broadcast. A true argument means the window is visible,
     * so the action offers hiding. Request code 12345 with FLAG_UPDATE_CURRENT keeps one pending
     * intent that each call refreshes.
     */
    private void showForegroundNotification(boolean hide) {
        Intent showTaskIntent = new Intent();
        showTaskIntent.setAction(getString(R.string.package_app) + ".ACTION");
        showTaskIntent.putExtra(".ACTION", "CT_SHOW_OR_HIDE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                12345,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "1";
        String contentText = hide ? getString(R.string.tap_to_hide) : getString(R.string.tap_to_show);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_control_center);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        notificationBuilder.addAction(new NotificationCompat.Action(hide ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp, getString(hide ? R.string.hide : R.string.show), pendingIntent));
        Notification notification = notificationBuilder.build();
        startForeground(1, notification);
    }


    /**
     * Per-second tick of the recording status. It reschedules itself only while recorder is
     * non-null.
     */
    Runnable recordRunnable;

    /**
     * Closes the countdown pop-up if it is still up and starts the tick. It then replaces the
     * placeholder recorder with one for the current rotation, builds a MediaProjection from the
     * stored result and starts recording. The panel slides away 300 ms later.
     */
    private void startScreenRecording(Intent resultIntent) {
        if (recorderShown)
            hideRecorderPanel();
        recordRunnable = new Runnable() {
            @Override
            public void run() {
                recordSeconds++;
                if (recorder != null) {
                    subStatusText.setText(String.format(getString(R.string.recording_screen_s), DeviceHelper.formatTime(recordSeconds)));
                    handler.postDelayed(this, 1000);
                }
            }
        };
        recordHandler.postDelayed(recordRunnable, 1000);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        recorder = new ScreenRecorder(this, rotation);
        int resultCode = resultIntent.getIntExtra("RESULT_CODE", 0);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        recorder.setMediaProjection(mediaProjectionManager.getMediaProjection(resultCode, resultIntent));
        recorder.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePanelAnimated();
            }
        }, 300);

    }


    /**
     * Posts the first tick of a recording; later ticks go through handler.
     */
    Handler recordHandler = new Handler();

    /**
     * Shows dialogView full screen over the panel. If dialogView still has a parent, the
     * IllegalStateException branch detaches and re-adds it. Title and message are replaced only
     * when non-empty, so empty arguments keep the previous text. A touch on the dimmed area closes
     * the dialog, while the content consumes its own touches.
     */
    private void showConfirmDialog(String title, String message,
                                   View.OnClickListener onOkClick, View.OnClickListener onCancelClick, boolean oneButton) {
        if (oneButton) {
            showSingleButtonDialog();
        } else {
            showDualButtonDialog();
        }
        dialogShown = true;
        try {
            ((RelativeLayout) rootView).addView(dialogView);
        } catch (IllegalStateException ee) {
            ((RelativeLayout) rootView).removeView(dialogView);
            ((RelativeLayout) rootView).addView(dialogView);
        }
        dialogParams = (RelativeLayout.LayoutParams) dialogView.getLayoutParams();
        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogView.setLayoutParams(dialogParams);

        TextView titleTextView = dialogView.findViewById(R.id.txt_title_turn_on);
        TextView messageTextView = dialogView.findViewById(R.id.txt_message);
        TextView okButton = dialogView.findViewById(R.id.txt_ok);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);
        RelativeLayout mainContentLayout = dialogView.findViewById(R.id.rl_main);
        if (title != null && !title.equals(""))
            titleTextView.setText(title);
        if (message != null && !message.equals(""))
            messageTextView.setText(message);
        okButton.setOnClickListener(onOkClick);
        cancelButton.setOnClickListener(onCancelClick);

        if (TextUtils.isEmpty(okButton.getText().toString())) {
            okButton.setText(R.string.str_ok);
        }
        if (TextUtils.isEmpty(cancelButton.getText().toString())) {
            cancelButton.setText(R.string.cancel);
        }
        dialogView.setOnTouchListener((view, motionEvent) -> {
            closeDialog();
            return true;
        });
        mainContentLayout.setOnTouchListener((view, motionEvent) -> true);

    }

    /**
     * Shows the recorder pop-up with sound on or off from the video settings. The countdown text
     * changes to 2 and then 1 at one-second steps, and recording starts after three seconds if
     * recorder is still set. Later calls return at once while the pop-up is shown.
     */
    private void startRecordingUi(Intent resultIntent) {
        if (recorderShown)
            return;
        recorderShown = true;
        recorderView = View.inflate(this, R.layout.layout_screen_recorder, null);
        ((RelativeLayout) rootView).addView(recorderView);
        recorderParams = (RelativeLayout.LayoutParams) recorderView.getLayoutParams();
        recorderParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        recorderParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        recorderView.setLayoutParams(recorderParams);
        TextView countdownText = recorderView.findViewById(R.id.textView27);
        TextView status = recorderView.findViewById(R.id.txt_status);
        ImageView soundIcon = recorderView.findViewById(R.id.imageView10);
        soundIcon.setSelected(SettingsLoader.loadControlCenter(this).getVideoSettings().isSoundEnabled());
        status.setText(getString(soundIcon.isSelected() ? R.string.on : R.string.off));

        // countdown before the recording starts
        Handler recorderHandler = new Handler();
        recorderHandler.postDelayed(() -> {
            if (recorderShown)
                countdownText.setText("2");
            recorderHandler.postDelayed(() -> {
                if (recorderShown)
                    countdownText.setText("1");
                recorderHandler.postDelayed(() -> {
                    if (recorder != null)
                        startScreenRecording(resultIntent);
                }, 1000);
            }, 1000);
        }, 1000);

        // Cancel nulls recorder, so the pending countdown step does not start recording, and
        // resets the record tile.
        recorderView.findViewById(R.id.textView33).setOnClickListener(v -> {
            recorder = null;
            mediaProjectionManager = null;
            recordTile.setSelected(false);
            recordIcon.setColorFilter(0xffffffff);
            hideRecorderPanel();
        });
        soundIcon.setOnClickListener(v -> {
            toggleSetting(soundIcon);

        });
        recorderView.findViewById(R.id.textView34).setOnClickListener(v -> {
            toggleSetting(soundIcon);
        });
        recorderView.findViewById(R.id.txt_status).setOnClickListener(v -> {
            toggleSetting(soundIcon);
        });
        mainView.setVisibility(View.INVISIBLE);
        // A tap on the dimmed area only closes the pop-up. recorder stays set, so the countdown
        // still starts the recording.
        recorderView.setOnTouchListener((view, motionEvent) -> {
            hideRecorderPanel();
            return true;
        });
    }

    /**
     * Refreshes the tiles before making mainView visible again and removing the pop-up.
     */
    private void hideRecorderPanel() {
        refreshPanelState();
        recorderShown = false;
        mainView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(recorderView);
    }

    /**
     * Loads settings fresh through SettingsLoader, flips sound from the icon's current state,
     * saves, then shows the saved value in the icon and the on/off label.
     */
    private void toggleSetting(ImageView soundIcon) {
        ControlCenterSettings settings = SettingsLoader.loadControlCenter(this);
        RecordSettings recordSettings = settings.getVideoSettings();
        recordSettings.setSoundEnabled(!soundIcon.isSelected());
        settings.save();
        soundIcon.setSelected(recordSettings.isSoundEnabled());
        ((TextView) recorderView.findViewById(R.id.txt_status)).setText(getString(soundIcon.isSelected() ? R.string.on : R.string.off));
    }

    /**
     * Adds the timeout pop-up. On tablets its content gets the same left margin as the panel. Each
     * option sets the timeout in seconds, and the current value is highlighted.
     */
    private void showTimeoutPanel() {
        if (timeoutShown) {
            return;
        }
        timeoutShown = true;
        timeoutView = View.inflate(this, R.layout.layout_screen_time_out, null);
        ((RelativeLayout) rootView).addView(timeoutView);
        timeoutParams = (RelativeLayout.LayoutParams) timeoutView.getLayoutParams();
        timeoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        timeoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        timeoutView.setLayoutParams(timeoutParams);

        if (tablet) {
            View content = timeoutView.findViewById(R.id.ln_screen_time_out);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            contentParams.leftMargin = tabletParams.leftMargin;
            timeoutView.findViewById(R.id.ln_screen_time_out).setLayoutParams(contentParams);

        }

        timeoutView.findViewById(R.id.txt_5s).setOnClickListener(view -> setScreenTimeout(view, 5));
        timeoutView.findViewById(R.id.txt_15s).setOnClickListener(view -> setScreenTimeout(view, 15));
        timeoutView.findViewById(R.id.txt_30s).setOnClickListener(view -> setScreenTimeout(view, 30));
        timeoutView.findViewById(R.id.txt_1m).setOnClickListener(view -> setScreenTimeout(view, 60));
        timeoutView.findViewById(R.id.txt_2m).setOnClickListener(view -> setScreenTimeout(view, 120));
        timeoutView.findViewById(R.id.txt_5m).setOnClickListener(view -> setScreenTimeout(view, 300));
        timeoutView.findViewById(R.id.txt_10m).setOnClickListener(view -> setScreenTimeout(view, 600));
        timeoutView.findViewById(R.id.txt_30m).setOnClickListener(view -> setScreenTimeout(view, 1800));
        highlightTimeoutOption();

        mainView.setVisibility(View.INVISIBLE);
        timeoutView.setOnTouchListener((view, motionEvent) -> {
            hideTimeoutPanel();
            return true;
        });
    }

    /**
     * Converts the seconds to milliseconds for the system setting. hideTimeoutPanel then refreshes
     * the panel, which redraws the timeout tile's text.
     */
    public void setScreenTimeout(View view, int seconds) {
        view.setSelected(true);
        state.setScreenTimeout(seconds * 1000);
        hideTimeoutPanel();
    }

    /**
     * Each stream bar writes its volume through DeviceHelper. A false return shows a
     * do-not-disturb hint instead of updating the icon.
     */
    private void setupVolumeSeekBars() {
        callSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (state.setRingVolume(progress))
                    updateVolumeIcon(callIcon, (float) progress / state.getRingMaxVolume());
                else
                    showHint(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mediaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (state.setMusicVolume(progress))
                    updateVolumeIcon(mediaIcon, (float) progress / state.getMusicMaxVolume());
                else
                    showHint(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        alarmSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (state.setAlarmVolume(progress))
                    updateVolumeIcon(alarmIcon, (float) progress / state.getAlarmMaxVolume());
                else
                    showHint(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        notificationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (state.setNotificationVolume(progress))
                    updateVolumeIcon(notificationIcon, (float) progress / state.getNotificationMaxVolume());
                else
                    showHint(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        systemSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (state.setSystemVolume(progress))
                    updateVolumeIcon(systemIcon, (float) progress / state.getSystemMaxVolume());
                else
                    showHint(getString(R.string.error_cannot_change_volume_do_not_disturb_on));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Level thresholds: above 0.8 gives the fullest icon, above 0.4 the second, above 0 the first,
     * and 0 or less the muted icon. Example: 0.5 gives ic_volume_2.
     */
    private void updateVolumeIcon(ImageView icon, float level) {
        double value = level;
        if (value > 0.8) {
            icon.setImageResource(R.drawable.ic_volume_3);
        } else if (value > 0.4) {
            icon.setImageResource(R.drawable.ic_volume_2);
        } else if (value > 0.0) {
            icon.setImageResource(R.drawable.ic_volume_1);
        } else {
            icon.setImageResource(R.drawable.ic_volume_0);
        }
    }

    /**
     * Level thresholds: above 0.7 gives the brightest icon, above 0.1 the middle one, and anything
     * else the dimmest. The pop-up's indicator is updated too while it is shown.
     */
    private void updateBrightnessIcon(float level) {
        double value = level;
        if (value > 0.7) {
            if (brightnessShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_3);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_3);
        } else if (value > 0.1) {
            if (brightnessShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_2);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_2);
        } else {
            if (brightnessShown) {
                brightnessPanel.getImgStatusIndicator().setImageResource(R.drawable.ic_brightness_1);
            }
            brightnessIcon.setImageResource(R.drawable.ic_brightness_1);
        }
    }

    /**
     * Stacks subStatusText below statusText, using id 123 as the anchor, 30 dp from the top, both
     * centred and full width. The id only needs to be unique among rootView's children.
     */
    private void layoutStatusTexts() {
        statusParams = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
        statusParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        statusParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        statusText.setId(123);
        statusParams.setMargins(0, DeviceHelper.dpToPx(this, 30), 0, 0);
        statusText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusText.setTextColor(Color.WHITE);
        messageParams = (RelativeLayout.LayoutParams) subStatusText.getLayoutParams();
        messageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        messageParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        messageParams.addRule(RelativeLayout.BELOW, 123);
        messageParams.setMargins(0, 0, 0, 0);
        subStatusText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        subStatusText.setTextColor(Color.WHITE);
        statusText.setLayoutParams(statusParams);
        subStatusText.setLayoutParams(messageParams);
    }

    /**
     * A boot start is enqueued as a job: the job scheduler binds here and needs the job engine.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * The superclass is not called, so intents sent with startService are not queued as work.
     * START_STICKY_COMPATIBILITY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Null until the first long press on the brightness bar. Read only while brightnessShown is
     * true.
     */
    BrightnessView brightnessPanel;

    /**
     * Adds a BrightnessView over the panel and routes its events. Night shift toggles night mode
     * without a hint. Slider changes go through setBrightness. The auto-brightness button first
     * turns night mode off and retries itself after 100 ms.
     */
    private void showBrightnessPanel() {
        if (brightnessShown) {
            return;
        }

        brightnessShown = true;
        brightnessPanel = new BrightnessView(this);
        ((RelativeLayout) rootView).addView(brightnessPanel);
        brightnessParams = (RelativeLayout.LayoutParams) brightnessPanel.getLayoutParams();
        brightnessParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        brightnessParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        brightnessPanel.setLayoutParams(brightnessParams);

        mainView.setVisibility(View.INVISIBLE);
        brightnessPanel.setButtonNightShift(nightModeOn);
        brightnessPanel.setOnChangeBrighnessListenter(new BrightnessView.BrightnessListener() {
            @Override
            public void onNightShiftClicked() {
                toggleNightMode(false);
                brightnessPanel.getImgAutoBrightness().setSelected(false);
            }

            @Override
            public void onDismiss() {
                closeBrightnessPanel();
            }

            @Override
            public void onBrightnessChanged(int current) {
                setBrightness(current);
                if (ignoreBrightnessEvents) {
                    return;
                }
                brightnessPanel.getImgAutoBrightness().setSelected(false);
            }

            @Override
            public void onAutoBrightnessClicked() {
                Handler handler = new Handler();
                if (nightModeOn) {
                    toggleNightMode(false);
                    handler.postDelayed(this::onAutoBrightnessClicked, 100);
                    return;
                }

                // A null result leaves the UI untouched. Otherwise both bars are resynchronised
                // 250 ms later with events suppressed, so the new values are not written back.
                Boolean isAutoBrightness = state.toggleAutoBrightness();
                if (isAutoBrightness != null) {
                    brightnessPanel.getImgAutoBrightness().setSelected(isAutoBrightness);
                    ignoreBrightnessEvents = true;
                    handler.postDelayed(() -> {
                        ignoreBrightnessEvents = true;
                        brightnessSeek.setProgress(state.getScreenBrightness());
                        brightnessPanel.getSeekBarBrightness().setProgress(state.getScreenBrightness());
                        ignoreBrightnessEvents = false;
                    }, 250);
                }
            }
        });

    }

    /**
     * Refreshes the tiles before making mainView visible again and removing the pop-up.
     */
    private void closeBrightnessPanel() {
        refreshPanelState();
        brightnessShown = false;
        mainView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(brightnessPanel);
    }

    /**
     * Starts session tracking only when notification listener access is granted.
     */
    public void startMusicTracking() {
        if (DeviceHelper.isNotificationListenerEnabled(this)) {
            startSessionTracking();
        }
    }

    /**
     * Activated marks a transition in progress and selected marks Bluetooth on. The connected and
     * connecting values change only the hint.
     */
    private BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        showHint(getString(R.string.state_bluetooth_is_connected));
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        showHint(getString(R.string.state_bluetooth_is_connecting));
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothTile.setActivated(false);
                        bluetoothTile.setSelected(false);
                        showHint(getString(R.string.state_bluetooth_is_off));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothTile.setActivated(false);
                        bluetoothTile.setSelected(true);
                        showHint(getString(R.string.state_bluetooth_is_on));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothTile.setActivated(true);
                        showHint(getString(R.string.state_bluetooth_is_turning_off));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothTile.setActivated(true);
                        bluetoothTile.setSelected(false);
                        showHint(getString(R.string.state_bluetooth_is_turning_on));
                        break;
                }
            }
        };
    }

    /**
     * Registered without an export flag, unlike actionReceiver, since it listens for a system
     * broadcast.
     */
    private void registerBluetoothReceiver() {
        bluetoothReceiver = createBluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Adds the volume pop-up. On tablets its content gets the panel's left margin. The stream bars
     * are bound before their listeners are set, then the main panel is hidden until a tap outside
     * closes the pop-up.
     */
    private void showVolumePanel() {
        if (volumeShown) {
            return;
        }

        volumeShown = true;
        volumeView = View.inflate(this, R.layout.layout_volumn, null);
        ((RelativeLayout) rootView).addView(volumeView);
        volumeParams = (RelativeLayout.LayoutParams) volumeView.getLayoutParams();
        volumeParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        volumeParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        volumeView.setLayoutParams(volumeParams);
        if (tablet) {
            View content = volumeView.findViewById(R.id.ln_main_volumn);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            contentParams.leftMargin = tabletParams.leftMargin;
            volumeView.findViewById(R.id.ln_main_volumn).setLayoutParams(contentParams);

        }
        bindVolumeSliders();

        setupVolumeSeekBars();

        mainView.setVisibility(View.INVISIBLE);
        volumeView.setOnTouchListener((view, motionEvent) -> {
            hideVolumePanel();
            return true;
        });
    }

    /**
     * Refreshes the tiles, which redraws the timeout text, before showing the main panel again.
     */
    private void hideTimeoutPanel() {
        refreshPanelState();
        timeoutShown = false;
        mainView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(timeoutView);
    }

    /**
     * In night mode the bar value is the overlay intensity, kept at 1 or more, saved and
     * broadcast. Otherwise it becomes the system brightness. Example: dragging to 0 in night mode
     * stores and broadcasts 1.
     */
    private void setBrightness(int progress) {
        if (ignoreBrightnessEvents) {
            return;
        }
        if (nightModeOn) {
            if (progress == 0) {
                progress = 1;
            }
            config.getNightMode().setIntensity(progress);
            config.save();
            updateBrightnessIcon((float) progress / 220);
            broadcastNightMode(progress);
        } else {
            state.setScreenBrightnessLevel(progress);
            applyBrightnessIcon();
        }
    }

    /**
     * Sends the value to receivers of '<package>.ACTION_NIGHT_MODE'. toggleNightMode sends -2 and
     * -1 on this channel alongside the intensities 1 to 220.
     */
    private void broadcastNightMode(int progress) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra(".ACTION_NIGHT_MODE", progress);
        sendBroadcast(intent);
    }

    /**
     * Turning on broadcasts -2, starts NightModeService, saves the current system brightness as
     * the previous value and switches the bars through enableNightShift. Turning off broadcasts -1
     * and runs refreshBrightnessBar, which restores the saved brightness. The hint is optional,
     * because the brightness pop-up calls this without one.
     */
    private void toggleNightMode(boolean showHint) {
        Intent intent = new Intent(this, NightModeService.class);
        if (!nightModeOn) {
            broadcastNightMode(-2);
            startService(intent);
            if (brightnessShown) {
                brightnessPanel.setButtonNightShift(true);
            }
            nightModeTile.setSelected(true);
            config.getNightMode().setPreviousBrightness(state.getScreenBrightness());
            config.save();
            enableNightShift();
            if (showHint)
                showHint(getString(R.string.state_turn_on_night_mode));
        } else {
            broadcastNightMode(-1);
            if (brightnessShown) {
                brightnessPanel.setButtonNightShift(false);
            }
            nightModeTile.setSelected(false);
            refreshBrightnessBar();
            if (showHint)
                showHint(getString(R.string.state_turn_off_night_mode));
        }

    }

    /**
     * Marks the option matching the current timeout in whole seconds. Any value outside the eight
     * options leaves none selected.
     */
    private void highlightTimeoutOption() {
        int currentTimeout = state.getScreenOffTimeout() / 1000;
        View selected = null;
        switch (currentTimeout) {
            case 5:
                selected = timeoutView.findViewById(R.id.txt_5s);
                break;
            case 15:
                selected = timeoutView.findViewById(R.id.txt_15s);
                break;
            case 30:
                selected = timeoutView.findViewById(R.id.txt_30s);
                break;
            case 60:
                selected = timeoutView.findViewById(R.id.txt_1m);
                break;
            case 120:
                selected = timeoutView.findViewById(R.id.txt_2m);
                break;
            case 300:
                selected = timeoutView.findViewById(R.id.txt_5m);
                break;
            case 600:
                selected = timeoutView.findViewById(R.id.txt_10m);
                break;
            case 1800:
                selected = timeoutView.findViewById(R.id.txt_30m);
                break;
            default:
                break;
        }
        if (selected != null) {
            selected.setSelected(true);
        }

    }

    /**
     * After the pop-up closes, the main volume bar is set from the music volume, which the media
     * bar in the pop-up may have changed.
     */
    private void hideVolumePanel() {
        refreshPanelState();
        volumeShown = false;
        mainView.setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView).removeView(volumeView);
        volumeSeek.setProgress(state.getMusicVolume());
    }

    /**
     * Binds and styles the five stream bars, then sets each maximum before its progress, because
     * ProgressBar clamps progress to the maximum in force at the time.
     */
    private void bindVolumeSliders() {
        callSeek = volumeView.findViewById(R.id.seekbar_volumn_call);
        mediaSeek = volumeView.findViewById(R.id.seekbar_volumn_media);
        alarmSeek = volumeView.findViewById(R.id.seekbar_volumn_alarm);
        notificationSeek = volumeView.findViewById(R.id.seekbar_volumn_notification);
        systemSeek = volumeView.findViewById(R.id.seekbar_volumn_system);
        callIcon = volumeView.findViewById(R.id.img_volumn_call);
        mediaIcon = volumeView.findViewById(R.id.img_volumn_media);
        alarmIcon = volumeView.findViewById(R.id.img_volumn_alarm);
        notificationIcon = volumeView.findViewById(R.id.img_volumn_notification);
        systemIcon = volumeView.findViewById(R.id.img_volumn_system);

        callSeek.setPadding(0, 0, 0, 0);
        mediaSeek.setPadding(0, 0, 0, 0);
        alarmSeek.setPadding(0, 0, 0, 0);
        notificationSeek.setPadding(0, 0, 0, 0);

        callSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        mediaSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        alarmSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        notificationSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));
        systemSeek.setProgressDrawable(DeviceHelper.createSliderDrawable(this, config.getBackgroundButton(), config.getButtonRadius()));

        callSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        mediaSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        alarmSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        notificationSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));
        systemSeek.setBackground(DeviceHelper.createSelectorWithSelectedColor(config.getBackgroundButton(), config.getBackgroundButtonSelected(), config.getButtonRadius()));

        callSeek.setMax(state.getRingMaxVolume());
        mediaSeek.setMax(state.getMusicMaxVolume());
        alarmSeek.setMax(state.getAlarmMaxVolume());
        notificationSeek.setMax(state.getNotificationMaxVolume());
        systemSeek.setMax(state.getSystemMaxVolume());

        callSeek.setProgress(state.getRingVolume());
        mediaSeek.setProgress(state.getMusicVolume());
        alarmSeek.setProgress(state.getAlarmVolume());
        notificationSeek.setProgress(state.getNotificationVolume());
        systemSeek.setProgress(state.getSystemVolume());

        updateVolumeIcon(callIcon, (float) state.getRingVolume() / state.getRingMaxVolume());
        updateVolumeIcon(mediaIcon, (float) state.getMusicVolume() / state.getMusicMaxVolume());
        updateVolumeIcon(alarmIcon, (float) state.getAlarmVolume() / state.getAlarmMaxVolume());
        updateVolumeIcon(notificationIcon, (float) state.getNotificationVolume() / state.getNotificationMaxVolume());
        updateVolumeIcon(systemIcon, (float) state.getSystemVolume() / state.getSystemMaxVolume());

    }

    /**
     * Both actions reach the same receiver. Network-state intents carry no EXTRA_WIFI_STATE, so
     * the default matches no case there.
     */
    private void registerWifiReceiver() {
        wifiReceiver = createWifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * The hotspot actions are given as literal strings. The receiver ignores the intent's content
     * and reads the state again.
     */
    private void registerHotspotReceiver() {
        hotspotReceiver = createHotspotReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        registerReceiver(hotspotReceiver, filter);
    }

    /**
     * Rereads the hotspot state on every broadcast and sets the tile and hint from it.
     */
    private BroadcastReceiver createHotspotReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (state.isWifiApEnabled()) {
                    hotspotTile.setSelected(true);
                    showHint(getString(R.string.state_mobile_hotspot_is_enabled));
                } else {
                    hotspotTile.setSelected(false);
                    showHint(getString(R.string.state_mobile_hotspot_is_disabled));
                }
            }
        };
    }

    /**
     * Activated marks a transition in progress and selected marks Wi-Fi on, matching how the
     * Bluetooth receiver uses the two flags.
     */
    private BroadcastReceiver createWifiReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (extra) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiTile.setActivated(false);
                        wifiTile.setSelected(false);
                        showHint(getString(R.string.state_wifi_is_disabled));
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiTile.setActivated(true);
                        showHint(getString(R.string.state_wifi_is_disabling));
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiTile.setActivated(true);
                        wifiTile.setSelected(false);

                        showHint(getString(R.string.state_wifi_is_enabling));
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiTile.setActivated(false);
                        wifiTile.setSelected(true);

                        showHint(getString(R.string.state_wifi_is_enabled));
                        break;
                }
            }
        };
    }

    /**
     * Listens for screen on and off. Only screen off acts, sliding the panel away.
     */
    private void registerScreenReceiver() {
        screenReceiver = createScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Every configuration change reaches configReceiver, which stops the service.
     */
    private void registerConfigReceiver() {
        configReceiver = createConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);
    }

    /**
     * Listens for the playback broadcasts that various player apps send.
     */
    private void registerMusicReceivers() {
        musicReceiver = createMusicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.android.music.playbackcomplete");
        filter.addAction("com.android.music.queuechanged");
        filter.addAction("com.htc.music.playstatechanged");
        filter.addAction("com.htc.music.playbackcomplete");
        filter.addAction("com.htc.music.metachanged");
        filter.addAction("com.miui.player.playstatechanged");
        filter.addAction("com.miui.player.playbackcomplete");
        filter.addAction("com.miui.player.metachanged");
        filter.addAction("com.rdio.android.metachanged");
        filter.addAction("com.rdio.android.playstatechanged");
        filter.addAction("com.rhapsody.playstatechanged");
        filter.addAction("com.rhapsody.metachanged");
        filter.addAction("com.tbig.playerpro.metachanged");
        filter.addAction("com.tbig.playerpro.playstatechanged");
        filter.addAction("com.tbig.playerprotrial.metachanged");
        filter.addAction("com.tbig.playerprotrial.playstatechanged");
        filter.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
        filter.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
        filter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        filter.addAction("com.sec.android.app.music.playstatechanged");
        filter.addAction("com.sec.android.app.music.playbackcomplete");
        filter.addAction("com.sec.android.app.music.metachanged");
        filter.addAction("com.samsung.music.metachanged");
        filter.addAction("com.samsung.music.playbackcomplete");
        filter.addAction("com.samsung.music.playstatechanged");
        filter.addAction("com.samsung.sec.metachanged");
        filter.addAction("com.samsung.sec.playbackcomplete");
        filter.addAction("com.samsung.sec.playstatechanged");
        filter.addAction("com.samsung.sec.android.metachanged");
        filter.addAction("com.samsung.sec.android.playbackcomplete");
        filter.addAction("com.samsung.sec.android.playstatechanged");
        filter.addAction("com.samsung.MusicPlayer.metachanged");
        filter.addAction("com.samsung.MusicPlayer.playstatechanged");
        filter.addAction("com.samsung.MusicPlayer.playbackcomplete");
        filter.addAction("com.jrtstudio.AnotherMusicPlayer.metachanged");
        filter.addAction("com.jrtstudio.AnotherMusicPlayer.playstatechanged");
        filter.addAction("com.jrtstudio.music.metachanged");
        filter.addAction("com.jrtstudio.music.playstatechanged");
        filter.addAction("com.doubleTwist.androidPlayer.metachanged");
        filter.addAction("com.doubleTwist.androidPlayer.playstatechanged");
        filter.addAction("com.pandora.android.metachanged");
        filter.addAction("com.pandora.android.playstatechanged");
        filter.addAction("com.nullsoft.winamp.playstatechanged");
        filter.addAction("com.nullsoft.winamp.metachanged");
        filter.addAction("com.e8tracks.playstatechanged");
        filter.addAction("com.e8tracks.metachanged");
        filter.addAction("com.jetappfactory.jetaudio.playstatechanged");
        filter.addAction("com.jetappfactory.jetaudio.metachanged");
        filter.addAction("com.jetappfactory.jetaudioplus.playstatechanged");
        filter.addAction("com.jetappfactory.jetaudioplus.metachanged");
        filter.addAction("com.soundcloud.android.playstatechanged");
        filter.addAction("com.soundcloud.android.metachanged");
        filter.addAction("com.apple.android.music.playstatechanged");
        filter.addAction("com.apple.android.music.metachanged");
        filter.addAction("com.spotify.music.playbackstatechanged");
        filter.addAction("com.spotify.music.metachanged");
        filter.addAction("fm.last.android.metachanged");
        filter.addAction("com.amazon.mp3.metachanged");
        filter.addAction("com.andrew.apollo.metachanged");
        filter.addAction("com.real.IMP.playstatechanged");
        filter.addAction("com.real.IMP.playbackcomplete");
        filter.addAction("com.real.IMP.metachanged");
        filter.addAction("com.sonyericsson.music.metachanged");
        filter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY");
        filter.addAction("com.sonyericsson.music.TRACK_COMPLETED");
        filter.addAction("com.sonyericsson.music.playbackcomplete");
        filter.addAction("com.sonyericsson.music.playstatechanged");
        filter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        filter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
        filter.addAction("com.amazon.mp3.playstatechanged");
        filter.addAction("com.maxmpz.audioplayer.playstatechanged");
        filter.addAction("fm.last.android.metachanged");
        filter.addAction("fm.last.android.playbackpaused");
        filter.addAction("fm.last.android.playbackcomplete");
        filter.addAction("com.adam.aslfms.notify.playstatechanged");
        filter.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        registerReceiver(musicReceiver, filter);
    }

    private BroadcastReceiver createMusicReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // the extras are read but their values are not used further
                try {
                    String artist = extras.getString("artist");
                    extras.getString("album");
                    String track = extras.getString("track");
                    if (track == null || track.isEmpty()) {
                        extras.getString("TRACK_NAME");
                    }
                    if (artist == null || artist.isEmpty()) {
                        String artistName = extras.getString("ARTIST_NAME");
                        if (artistName != null) {
                            artistName.isEmpty();
                        }
                    }
                    String trackUri = extras.getString("TRACK_URI");
                    if (trackUri != null && !trackUri.isEmpty()) {
                        Uri uri = Uri.parse(trackUri);
                        Bitmap bitmap = null;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            if (uri != null) {
                                Uri emptyUri = Uri.EMPTY;
                            }
                            bitmap.recycle();
                        }
                    }
                } catch (BadParcelableException e) {
                    Log.d("CTService", "onReceive: " + e.toString());
                } catch (RuntimeException e) {
                    Log.d("CTService", "onReceive: " + e.toString());
                }
            }
        };
    }

    /**
     * Any configuration change, such as rotation, stops the service. If the window was hidden at
     * that moment, a stored flag makes the next instance start hidden. The restart alarm set in
     * onDestroy starts the service again about a second later.
     */
    private BroadcastReceiver createConfigReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (windowParams.width != WindowManager.LayoutParams.MATCH_PARENT && windowParams.width <= 0)
                    PrefsHelper.put("CT_HIDE_AFTER_CONFIGURATION_CHANGE", true);
                CTService.this.stopSelf();
            }
        };
    }

    private BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override

            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.d("CTService", "android.intent.action.SCREEN_OFF");
                    hidePanelAnimated();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d("CTService", "android.intent.action.SCREEN_ON");

                }
            }
        };
    }

    /**
     * actionReceiver is registered as not exported, so only this app's broadcasts reach it. This
     * method also claims media-button events for MediaBroadcastReceiver and starts session
     * tracking when a media app is configured. config must already be loaded, which onCreate does
     * with reloadSettings.
     */
    private void registerReceivers() {

        actionReceiver = createActionReceiver();
        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(getString(R.string.package_app) + ".ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaBroadcastReceiver.class.getName());

        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        registerWifiReceiver();
        registerHotspotReceiver();
        registerBluetoothReceiver();
        registerMusicReceivers();
        registerConfigReceiver();
        registerScreenReceiver();
        if (config != null && !TextUtils.isEmpty(config.getMediaApplication()))
            startMusicTracking();
    }

    /**
     * Action run on the PERMISSON_GRANTED command. Each new request overwrites it, so only the
     * latest one is kept.
     */
    PermissionCallback pendingPermission;

    /**
     * Tears down only when onCreate got as far as creating rootView. It removes the window if
     * attached, stops a running recording, sets a one-shot alarm that starts this service again a
     * second later, and unregisters the receivers, the session listener and the home-key monitor.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (rootView != null) {
            if (attached)
                windowManager.removeViewImmediate(rootView);
            if (recorder != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    recorder.stop();
                recorder = null;
            }
            Intent broadcastIntent = new Intent(this, CTService.class);
            broadcastIntent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(this,
                    2, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        pendingIntent);
            }
            unregisterReceiver(actionReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(hotspotReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(configReceiver);
            unregisterReceiver(musicReceiver);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            if (sessionsListener != null)
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            if (homeKeyMonitor != null)
                homeKeyMonitor.unregister();
            sendBroadcast(new Intent("YouWillNeverKillMe"));
        }
        super.onDestroy();

    }

    /**
     * Created by initHomeKeyMonitor, so it is null when onCreate ended before setupClickListeners
     * ran.
     */
    HomeKeyMonitor homeKeyMonitor;

    /**
     * Deferred action that the PERMISSON_GRANTED command runs once PermissionActivity reports a
     * grant.
     */
    interface PermissionCallback {
        void onGranted();
    }

    /**
     * Component handed to AudioManager for media-button events. It logs the action and whether a
     * key event is present.
     */
    public static class MediaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i("MediaBroadcastReceiver", action.toString() + " happended");

            // Do nothing if this is not a media button event
            if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                Log.i("MediaBroadcastReceiver", "no media button information");
                return;
            }

            // get the key event from the intent
            KeyEvent event = intent.getParcelableExtra(
                    Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                Log.i("MediaBroadcastReceiver", "no keypress");
            }
        }
    }


}
