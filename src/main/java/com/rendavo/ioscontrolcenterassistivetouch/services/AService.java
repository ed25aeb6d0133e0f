/*
 * Runs a floating assistive-touch overlay as a long-lived foreground service: one window holds a
 * draggable button, three 3x3 tile panels (top, device, favorite) and a recording-time label, and
 * the window switches between a small square around the button and full screen. Touches on the
 * button become single tap, double tap or a held press, and each is mapped through the saved
 * settings to an action name that handleAction sends to panel navigation, device controls,
 * screenshots or screen recording. Settings start as JSON in prefs, and broadcasts to the app's
 * ".ACTION" receiver reload parts of them, toggle visibility or pass in media projection results.
 * overlayParams.width is shared state read by several receivers: 0 means hidden, 1.15 times the
 * button size means collapsed, and MATCH_PARENT means a panel is open. onCreate must load
 * settings, add the window and cache the tile views before refreshAll and the receivers run,
 * because they all use those fields.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.gson.Gson;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.PermissionActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RateActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.VolumeView;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.HomeKeyMonitor;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.ScreenCapture;
import com.rendavo.ioscontrolcenterassistivetouch.helper.ScreenRecorder;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;

import java.io.File;
import java.util.Random;

/**
 * Extends JobIntentService, but onHandleWork is empty and onStartCommand returns
 * START_STICKY_COMPATIBILITY, so the work happens in onCreate, the receivers and the overlay's
 * listeners, as in a plain started foreground service.
 */
public class AService extends JobIntentService {
    /**
     * Set true only after onCreate's visibility check passes, and cleared in onDestroy; it is
     * public and static, so other classes can read it without a reference to the service.
     */
    public static boolean running = false;

    /**
     * Fetched when the first projection result arrives; the screenshot branch reuses it if the
     * recording branch already set it.
     */
    private MediaProjectionManager projectionManager;
    private WindowManager windowManager;

    View centerTopView;
    /**
     * The only view added to the window manager. A null value means no window exists, and
     * onDestroy checks that before removing views and unregistering receivers.
     */
    RelativeLayout rootLayout = null;
    View centerDeviceView;
    View centerFavoriteView;
    ConstraintLayout floatButton;
    ImageView floatButtonImage;
    BroadcastReceiver actionReceiver;
    BroadcastReceiver screenOnReceiver;
    BroadcastReceiver configReceiver;
    /**
     * Counts panel openings during this service's lifetime and starts at 0 on each creation; the
     * rate prompt looks for the value 2.
     */
    int openCount = 0;
    /**
     * Top-left corner of the collapsed window in pixels. It persists across drags and collapses
     * and is clamped to the display each time the window params are rebuilt.
     */
    int windowX = 0;
    int windowY = 0;
    /**
     * Screen width minus 40 dp, set in applySettings' delayed task; with scale it sizes the
     * shrunken top panel so it matches the button.
     */
    int expandedSize;
    /**
     * Offset of the button inside the collapsed window, 8% of the button size. Example: a 160 px
     * button gets a 184 px window and a margin of 12 (12.8 truncated), which leaves 12 px on the
     * far side too, so the button sits centred.
     */
    int edgeMargin = 0;
    HomeKeyMonitor homeKeyMonitor;
    DeviceHelper deviceHelper;
    AssistiveTouchSettings config;
    /**
     * Local view of the torch state. It is flipped before each attempt and never read back from
     * the device.
     */
    boolean flashlightOn = false;
    /**
     * screenWidth and screenHeight are read from the default display after the window is added;
     * until then they are 0, so the first updateOverlayParams call clamps windowY to 0.
     */
    int screenHeight;
    int screenWidth;
    TextView recordingTimer;
    /**
     * displayWidth and displayHeight are read by readScreenSize early in onCreate, before the
     * overlay params are built, because the horizontal clamp needs them.
     */
    int displayHeight;
    int displayWidth;
    WindowManager.LayoutParams overlayParams;

    // Tile layouts
    ConstraintLayout tile1Layout, tile2Layout, tile3Layout;
    /**
     * The nine top-panel tiles, cached by findTileViews. hideAllTiles dereferences all of them, so
     * findTileViews must run before refreshAll or any settings reload.
     */
    ConstraintLayout tile4Layout, tile5Layout, tile6Layout;
    ConstraintLayout tile7Layout, tile8Layout, tile9Layout;

    // Volume overlay
    long lastVolumeTime = 0;
    /**
     * volumeView and volumeIcon point at the bar and icon of whichever panel was visible at the
     * last volume change. They stay null until the first change, and showVolumeLevel returns early
     * in that case.
     */
    VolumeView volumeView = null;
    View volumeIcon;

    /**
     * The tile that opened each sub-panel; the fan-out methods place the sub-panel's tiles from
     * its position and do nothing while it is null.
     */
    View deviceAnchor = null;
    View favoriteAnchor = null;

    // Touch timing
    long lastTapTime = 0;
    /**
     * lastTapTime and previousTapTime hold the last two ACTION_DOWN times, and a gap under 200 ms
     * is a double tap. pressStartTime is non-zero only while a press could still become a held
     * press, and moveCount counts MOVE events since the last ACTION_UP.
     */
    long previousTapTime = 0;
    long pressStartTime = 0;
    int moveCount = 0;

    /**
     * True from openPanel until collapse; while set, MOVE events do not drag the window.
     */
    boolean transitioning = false;
    /**
     * Remembered so that updateMuteTile(null), called each time the panel opens, can refresh the
     * tile without being handed it again.
     */
    View lastMuteTile;
    /**
     * Ratio of the button size to expandedSize, used to shrink the top panel onto the button. It
     * stays 1 until applySettings' delayed task runs. Example: a 160 px button on a 1080 px screen
     * at density 3 gives expandedSize 960 and scale of about 0.167.
     */
    float scale = 1;
    /**
     * Computed in openPanel, only when the orientation is not landscape; they stay 0 if the panel
     * has only opened in landscape.
     */
    int panelSize = 0, panelOffsetY = 0;
    /**
     * Shared by the top and device tiles. The view id is looked up in the top item list, then the
     * device item list, and an id with no entry, or an entry with no action, gives null and is
     * ignored.
     */
    public View.OnClickListener buttonClickListener = view -> {
        String action = findActionForTile(view.getId());
        if (TextUtils.isEmpty(action)) return;
        handleAction(action, view);
    };
    /**
     * On any configuration change the service stops itself, and onDestroy then schedules a
     * restart. If the overlay was hidden (width 0), a pref records that so the next onCreate hides
     * it again after 200 ms.
     */
    private BroadcastReceiver createConfigReceiver() {

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (overlayParams.width == 0) {
                    PrefsHelper.put("A_HIDE_AFTER_CONFIGURATION_CHANGE", true);
                }
                stopSelf();
            }
        };

    }

    /**
     * Created with no looper argument while the service is constructed, so it runs on the main
     * thread. It carries the alpha fade, timer ticks, volume-bar hiding and delayed activity
     * launches.
     */
    Handler mainHandler = new Handler();
    /**
     * Milliseconds after the last touch before the button drops to its idle opacity.
     */
    int alphaDelay = 500;
    
    /**
     * When the screen turns on and the overlay is not hidden, any open panel collapses back to the
     * button.
     */
    private BroadcastReceiver createScreenOnReceiver() {

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (overlayParams.width == 0) return;
                collapse();
            }
        };

    }

    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The ".ACTION" extra selects the branch; an intent without it is ignored, as is
                // any name not listed below.
                String action = intent.getStringExtra(".ACTION");
                if (action == null)
                    return;
                switch (action) {
                    // The current rotation is given to the recorder. The projection is rebuilt
                    // from RESULT_CODE, which defaults to 0, and from this broadcast intent
                    // itself, which is passed as the projection data.
                    case "A_START_RECORD_SCREEN":
                        int rotation = windowManager.getDefaultDisplay().getRotation();
                        screenRecorder = new ScreenRecorder(AService.this, rotation);

                        int code = intent.getIntExtra("RESULT_CODE", 0);
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                        try {
                            screenRecorder.setMediaProjection(projectionManager.getMediaProjection(code, intent));
                            screenRecorder.start();

                            // The count restarts at 0, and the label becomes visible at once only
                            // if a panel is open (full-screen window); otherwise openPanel shows
                            // it later.
                            recordingSeconds = 0;
                            if (overlayParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                                recordingTimer.setVisibility(View.VISIBLE);
                            }
                        } catch (IllegalStateException e1) {
                            // Not recording: the timer below stops at its first tick, and the
                            // next tap on the recorder tile starts a new recording.
                            screenRecorder = null;
                        }

                        // Updates the recording time label every second while recording
                        Runnable countRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Each tick adds one second, then stops rescheduling once
                                // screenRecorder is null, which happens after a stop or a failed
                                // start. The first tick is posted through recordingHandler and
                                // later ones through mainHandler; both were built on the service's
                                // thread.
                                recordingSeconds++;
                                if (screenRecorder == null) {
                                    return;
                                }
                                recordingTimer.setText(String.format(getString(R.string.recording_screen_s), DeviceHelper.formatTime(recordingSeconds)));
                                mainHandler.postDelayed(this, 1000);
                            }
                        };
                        recordingHandler.postDelayed(countRunnable, 1000);

                        break;

                    // A swipe-down broadcast collapses any open panel to the button.
                    case "ACTION_SWIPE_DOWN":
                        collapse();
                        break;
                    case "A_START_SCREEN_SHOT":
                        // Any running ScreenShotService is stopped before a new capture begins.
                        Intent serviceIntent = new Intent(AService.this, ScreenShotService.class);
                        stopService(serviceIntent);

                        ScreenCapture screenCapture = new ScreenCapture(AService.this);

                        int code1 = intent.getIntExtra("RESULT_CODE", 0);
                        // Reused when the recording branch already fetched it.
                        if (projectionManager == null) {
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        }
                        // If getMediaProjection throws IllegalStateException, the exception is
                        // dropped: no capture starts and no message is shown.
                        try {
                            screenCapture.setMediaProjection(projectionManager.getMediaProjection(code1, intent));
                            screenCapture.setWindowManager(windowManager);
                            screenCapture.setHandler(new Handler());
                            screenCapture.startCapture();
                        } catch (IllegalStateException e1) {
                        }
                        break;
                    case "A_STOP_SCREEN_SHOT":
                        // The saved image path is handed over through a static field before the
                        // service is started. An empty path returns from the whole receiver
                        // without starting it.
                        String path = intent.getStringExtra("SCREEN_SHOT_PATH");
                        if (TextUtils.isEmpty(path))
                            return;
                        ScreenShotService.screenshotPath = path;
                        Intent serviceIntent1 = new Intent(AService.this, ScreenShotService.class);
                        startService(serviceIntent1);
                        break;
                    // Each settings branch below reloads config through SettingsLoader and then
                    // refreshes only the views that depend on that part; SAVED_DATA only reloads.
                    case "BACKGROUND":
                        config = SettingsLoader.loadAssistiveTouch(AService.this);
                        updateBackground();
                        break;
                    case "BUTTON":
                        config = SettingsLoader.loadAssistiveTouch(AService.this);
                        updateTopTiles();
                        break;
                    case "FAVORITE":
                        config = SettingsLoader.loadAssistiveTouch(AService.this);
                        setupFavoriteTiles();
                        break;
                    // The button is restyled and resized, and the collapsed window is rebuilt
                    // around it and clamped again. The window update is posted to rootLayout so it
                    // runs on the view's thread after the new size is set. applySettings also
                    // collapses again 200 ms later.
                    case "FLOAT_BUTTON":
                        config = SettingsLoader.loadAssistiveTouch(AService.this);
                        applySettings();
                        updateFloatButtonSize();
                        updateOverlayParams();
                        rootLayout.post(() -> windowManager.updateViewLayout(rootLayout, overlayParams));
                        break;
                    case "SAVED_DATA":
                        config = SettingsLoader.loadAssistiveTouch(AService.this);
                        break;
                    // MATCH_PARENT is -1, so while a panel is open this test also takes the show
                    // path, which collapses to the button instead of hiding it. Only a collapsed
                    // window with a positive width is hidden.
                    case "A_SHOW_OR_HIDE":
                        if (overlayParams.width <= 0) {
                            showFloatButton();
                        } else {
                            hideOverlay();
                        }
                        break;

                }
            }
        };
    }

    /**
     * A non-null screenRecorder means a recording is running. toggleScreenRecord, openPanel and
     * the timer tick all branch on it, and it is set to null when the recording stops or fails to
     * start.
     */
    Handler recordingHandler = new Handler();
    int recordingSeconds = 0;
    ScreenRecorder screenRecorder;

    /**
     * Posts the foreground notification with id 2. Its one action sends A_SHOW_OR_HIDE back
     * through the action receiver. The fixed request code and FLAG_UPDATE_CURRENT reuse one
     * PendingIntent across calls; it differs from CTService's, whose intent is otherwise the same.
     * The visible argument chooses the text and icon for the next step: hide while shown, show
     * while hidden.
     */
    private void showNotification(boolean visible) {
        Intent hideIntent = new Intent();
        hideIntent.setAction(getString(R.string.package_app) + ".ACTION");
        hideIntent.putExtra(".ACTION", "A_SHOW_OR_HIDE");
        PendingIntent pendingHideIntent = PendingIntent.getBroadcast(this, 12346, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String showText = getString(R.string.tap_to_show);
        if (visible) {
            showText = getString(R.string.tap_to_hide);
        }

        String CHANNEL_ID = "1";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(showText);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        NotificationCompat.Action show = new NotificationCompat.Action(visible ? R.drawable.ic_visibility_off_black_24dp : R.drawable.ic_visibility_black_24dp, visible ? getString(R.string.hide) : getString(R.string.show), pendingHideIntent);
        mBuilder.addAction(show);

        Notification notification = mBuilder.build();
        // Each call reuses id 2, so showing or hiding replaces the one foreground notification
        // instead of adding another.
        startForeground(2, notification);
    }

    /**
     * Picks one of three sun icons from the level: below 100 uses the first, 100 to 199 the
     * second, and 200 or more the third. cycleBrightness only produces 50, 100 and 200, so each of
     * its steps has its own icon. Every ImageView child of the tile gets the new drawable.
     */
    private void setBrightnessIcon(ConstraintLayout layout, int value) {
        int resId = R.drawable.ic_sun3;
        if (value < 100)
            resId = R.drawable.ic_sun1;
        else if (value < 200)
            resId = R.drawable.ic_sun2;

        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView)
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, resId));
        }
    }

    /**
     * Undoes fanOutDeviceTiles over 220 ms: each tile slides back to its layout position with no
     * translation and becomes fully opaque.
     */
    public void animateDeviceTilesIn() {
        centerDeviceView.findViewById(R.id.ct11).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct22).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct33).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct44).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct55).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct66).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct77).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct88).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerDeviceView.findViewById(R.id.ct99).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Converts the screen-off timeout from milliseconds to whole seconds and formats it. Examples:
     * 45000 gives "45s", 120000 gives "2m", and 90000 gives "1m30s".
     */
    private String formatScreenTimeout() {
        int totalSeconds = deviceHelper.getScreenOffTimeout() / 1000;
        String label;
        if (totalSeconds < 60) {
            label = totalSeconds + "s";
        } else {
            label = totalSeconds / 60 + "m";
            int leftover = totalSeconds % 60;
            if (leftover != 0) label += leftover + "s";
        }
        return label;
    }

    /**
     * All favorite tiles are hidden except ct555, the centre tile that leads back to the top
     * panel. Then each favorite with an action is shown at its control id and bound as an app
     * shortcut, whatever its action type.
     */
    private void setupFavoriteTiles() {
        centerFavoriteView.findViewById(R.id.ct111).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct222).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct333).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct444).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct555).setVisibility(View.VISIBLE);
        centerFavoriteView.findViewById(R.id.ct666).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct777).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct888).setVisibility(View.GONE);
        centerFavoriteView.findViewById(R.id.ct999).setVisibility(View.GONE);

        for (int i = 0; i < config.getFavoriteItemStructures().size(); i++) {
            ControlItem control = config.getFavoriteItemStructures().get(i);
            if (control.getAction() == null)
                continue;
            ConstraintLayout tile = centerFavoriteView.findViewById(control.getControlId());
            tile.setVisibility(View.VISIBLE);
            bindAppTile(tile, control);
        }

        // The centre tile returns to the top panel and hides the other two panels.
        centerFavoriteView.findViewById(R.id.ct555).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerFavoriteView.setVisibility(View.GONE);
                centerTopView.setVisibility(View.VISIBLE);
                centerDeviceView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Moves all nine favorite tiles, as translations, toward the anchor tile's position and fades
     * them out, so animateFavoriteTilesIn can grow them back. d is one grid cell: the top panel
     * background width minus two gaps, divided by 3. Example: a 900 px background and a 42 px gap
     * (14 dp at density 3) give d = 272. The tile in column c and row r is translated to ox - c*d,
     * oy - r*d.
     */
    private void fanOutFavoriteTiles(int duration) {
        int gap = DeviceHelper.dpToPx(this, 14);
        if (favoriteAnchor == null)
            return;

        float ox = favoriteAnchor.getX() - gap;
        float oy = favoriteAnchor.getY() - gap;
        float d = (centerTopView.findViewById(R.id.ct_background).getWidth() - gap * 2) / 3f;

        fadeOutTo(centerFavoriteView.findViewById(R.id.ct111), ox, oy, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct222), ox - d, oy, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct333), ox - d * 2, oy, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct444), ox, oy - d, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct555), ox - d, oy - d, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct666), ox - d * 2, oy - d, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct777), ox, oy - d * 2, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct888), ox - d, oy - d * 2, duration);
        fadeOutTo(centerFavoriteView.findViewById(R.id.ct999), ox - d * 2, oy - d * 2, duration);
    }

    /**
     * The window covers the whole screen from the top-left corner. Width MATCH_PARENT is what the
     * receivers and the home-key listener treat as "panel open".
     */
    private void setFullScreenParams() {
        overlayParams.gravity = Gravity.START | Gravity.TOP;
        overlayParams.x = 0;
        overlayParams.y = 0;
        overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Width and height 0, together with GONE, make the state the rest of the service treats as
     * hidden. The notification then offers "show".
     */
    private void hideOverlay() {
        overlayParams.width = 0;
        overlayParams.height = 0;
        rootLayout.setVisibility(View.GONE);
        windowManager.updateViewLayout(rootLayout, overlayParams);
        showNotification(false);
    }

    /**
     * The volume only rises while it is below the maximum reported by deviceHelper, and the level
     * bar is then shown.
     */
    private void volumeUp() {
        int vol = deviceHelper.getMusicVolume();
        if (vol < deviceHelper.getMusicMaxVolume()) {
            deviceHelper.setMusicVolume(vol + 1);
        }
        showVolumeLevel(vol + 1);
    }

    /**
     * The filter action is the package_app string plus ".ACTION", the same action
     * showNotification's PendingIntent sends.
     */
    private void registerActionReceiver() {
        this.actionReceiver = createActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.package_app) + ".ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only this app and its own pending intents may deliver these actions
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * The config change receiver is registered in code, the only way to receive
     * ACTION_CONFIGURATION_CHANGED.
     */
    private void registerConfigReceiver() {
        this.configReceiver = createConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);
    }

    private void registerScreenOnReceiver() {
        this.screenOnReceiver = createScreenOnReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);
    }

    /**
     * The collapsed window side is 1.15 times the button size, and the position is clamped so the
     * window stays on screen. Example: a 160 px button gives a 184 px window, and on a 1080 px
     * wide display a windowX of 1000 is clamped to 896. windowX and windowY are written back, so
     * the clamped position persists.
     */
    private void updateOverlayParams() {
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        int collapsedSize = (int) (config.getButtonSize() * 1.15);
        overlayParams.width = collapsedSize;
        overlayParams.height = collapsedSize;
        if (windowX > displayWidth - overlayParams.width)
            windowX = displayWidth - overlayParams.width;
        if (windowX < 0)
            windowX = 0;
        if (windowY > screenHeight - overlayParams.height)
            windowY = screenHeight - overlayParams.height;
        if (windowY < 0)
            windowY = 0;
        overlayParams.x = windowX;
        overlayParams.y = windowY;
    }

    /**
     * Starts the lock-screen action, then collapses the overlay.
     */
    private void lockScreen() {
        deviceHelper.launchLockScreen();
        collapse();
    }

    /**
     * Same return animation as animateDeviceTilesIn, applied to the favorite panel's tiles.
     */
    public void animateFavoriteTilesIn() {
        centerFavoriteView.findViewById(R.id.ct111).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct222).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct333).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct444).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct555).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct666).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct777).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct888).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
        centerFavoriteView.findViewById(R.id.ct999).animate().translationX(0).translationY(0).alpha(1).setDuration(220).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Each gesture reads its TouchAction from config at the moment it fires, so a settings reload
     * takes effect on the next touch. A null TouchAction is ignored.
     */
    private void run3DTouchAction() {
        handleActionInfo(config.get3DTouch());
    }

    private void runDoubleTapAction() {
        handleActionInfo(config.getDoubleTap());
    }

    private void runSingleTapAction() {
        handleActionInfo(config.getSingleTap());
    }

    /**
     * Sets the button to its full configured opacity at once. After 500 ms it drops to the idle
     * opacity, but only if no press is in progress and the last ACTION_DOWN is more than 400 ms
     * old. Example: tap at t, release at t+100; the check posted at the release runs at t+600,
     * finds 600 ms elapsed and fades. Each call posts its own check, and an older check that finds
     * a newer tap does nothing.
     */
    private void updateAlpha() {
        float alpha = (float) config.getButtonOpacity() / 100;
        floatButton.setAlpha(alpha);
        // Fades the button to its idle opacity once it has not been touched for a while
        mainHandler.postDelayed(() -> {
            if (pressStartTime == 0 && (System.currentTimeMillis() - lastTapTime) > alphaDelay - 100) {
                float idleAlpha = (float) config.getButtonIdleOpacity() / 100;
                floatButton.setAlpha(idleAlpha);
            }
        }, alphaDelay);
    }

    /**
     * The three receivers registered here are all unregistered in onDestroy. Both happen only when
     * the window was added, so registration and cleanup stay paired.
     */
    private void registerReceivers() {
        registerActionReceiver();
        registerScreenOnReceiver();
        registerConfigReceiver();
    }

    /**
     * Returns without any window or receivers if the visibility prefs say hidden. running then
     * stays false. If the window is refused, it stops itself without receivers.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();

        VisibilityState visibilityState = new VisibilityState().load();
        if (!visibilityState.isVisible() || !visibilityState.isAssistiveTouchVisible())
            return;
        running = true;
        // Settings must be loaded first: the button size, the overlay params and refreshAll all
        // read config.
        loadConfig();
        deviceHelper = new DeviceHelper(this);
        // Constructed only for its effect on AppUtils; the instance is not kept.
        new AppUtils(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Fills displayWidth and displayHeight, which the clamp in createOverlayParams needs
        // before the window is added.
        readScreenSize(windowManager);

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.layout_dialog, null);
        centerTopView = inflater.inflate(R.layout.layout_center_top_constrant, null);
        centerDeviceView = inflater.inflate(R.layout.layout_center_device, null);
        centerFavoriteView = inflater.inflate(R.layout.layout_center_favorite, null);
        floatButton = (ConstraintLayout) inflater.inflate(R.layout.layout_float_button, null);
        floatButtonImage = floatButton.findViewById(R.id.img_your_button);
        recordingTimer = new TextView(this);

        recordingTimer.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_text_time_recorder));
        recordingTimer.setTextColor(Color.WHITE);
        recordingTimer.setPadding(10, 10, 10, 10);
        recordingTimer.setVisibility(View.GONE);
        // The root consumes BACK at the overlay and logs every key code; other keys go through
        // normal dispatch.
        rootLayout = new RelativeLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.e("KEY_EVENT", "dispatchKeyEvent:" + event.getKeyCode());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void setOnKeyListener(OnKeyListener l) {
                super.setOnKeyListener(l);
            }
        };

        // Children draw in the order they are added, so the button sits above the panels and the
        // recording label above everything.
        rootLayout.addView(centerTopView);
        rootLayout.addView(centerDeviceView);
        rootLayout.addView(centerFavoriteView);
        rootLayout.addView(floatButton);
        rootLayout.addView(recordingTimer);
        // These calls cast getLayoutParams to RelativeLayout.LayoutParams. Views inflated with a
        // null parent get those params only when they are added to rootLayout, so these calls must
        // follow addView.
        fillTopLayout();
        fillDeviceLayout();
        fillFavoriteLayout();
        updateFloatButtonSize();
        layoutRecordingTimer();
        // The params must exist before addView; they start at the collapsed size at windowX and
        // windowY.
        createOverlayParams();
        // If the window is refused, the service gives up before any receivers or listeners are
        // set.
        try {
            windowManager.addView(rootLayout, overlayParams);
        } catch (WindowManager.BadTokenException ex) {
            // The window was never added, so there is nothing to remove; onDestroy skips its
            // cleanup on the null rootLayout.
            rootLayout = null;
            stopSelf();
            return;
        }

        // Touches on the root, anywhere in the collapsed window, drive taps, drags and held
        // presses.
        rootLayout.setOnTouchListener(createTouchListener());
        // Must run before refreshAll, which calls hideAllTiles on the cached tiles.
        findTileViews();
        refreshAll();

        setupClickListeners();

        registerReceivers();
        showNotification(true);

        // Read after refreshAll, but applySettings' task that uses screenWidth and screenHeight
        // runs 200 ms later, so it sees these values.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        
        // After 200 ms, a hide flag left by the config receiver before the previous stop is
        // cleared and the overlay is hidden, restoring the hidden state across the restart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Boolean hidden = false;
                if ((Boolean) PrefsHelper.get("A_HIDE_AFTER_CONFIGURATION_CHANGE", hidden)) {
                    PrefsHelper.put("A_HIDE_AFTER_CONFIGURATION_CHANGE", hidden);
                    hideOverlay();
                }
            }}, 200);
        
    }

    /**
     * A null argument reuses the last known mute tile and returns if there is none; a non-null one
     * replaces it. The state is read 500 ms later. Below API 23 a silent ringer shows the unmute
     * icon. From API 23 on, any interruption filter other than ALL shows the unmute icon, and
     * otherwise the mute icon is shown.
     */
    public void updateMuteTile(final View v) {
        if (v == null) {
            if (lastMuteTile == null) {
                return;
            }
        } else {
            lastMuteTile = v;
        }

        final View view = v != null ? v : lastMuteTile;

        int delay = 500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (deviceHelper.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        setTileIconAndLabel((ViewGroup) view, R.drawable.ic_unmute, R.string.un_mute);
                    } else {
                        setTileIconAndLabel((ViewGroup) view, R.drawable.ic_mute, R.string.mute);
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        setTileIconAndLabel((ViewGroup) view, R.drawable.ic_unmute, R.string.un_mute);
                    } else {
                        setTileIconAndLabel((ViewGroup) view, R.drawable.ic_mute, R.string.mute);
                    }
                }
            }
        }, delay);
    }

    /**
     * Returns to the collapsed state. The panels are hidden, the window is shrunk to the button
     * square at windowX and windowY, the button moves to edgeMargin inside it and reappears 50 ms
     * later, and drags are enabled again.
     */
    private void collapse() {
        transitioning = false;

        centerTopView.setVisibility(View.GONE);
        centerDeviceView.setVisibility(View.GONE);
        centerFavoriteView.setVisibility(View.GONE);
        updateOverlayParams();
        Handler handler = new Handler();

        rootLayout.post(() -> windowManager.updateViewLayout(rootLayout, overlayParams));
        floatButton.animate().x(edgeMargin).y(edgeMargin).setDuration(0);

        handler.postDelayed(() -> floatButton.setVisibility(View.VISIBLE), 50);

        // The top panel is scaled and moved at once onto the button so openPanel can grow it from
        // there. Example: screenWidth 1080, windowX 0, scale 1/6 and expandedSize 960 give
        // translationX 0 - 540 + 80 = -460, which puts the panel's centre 80 px, half the button,
        // from the left edge.
        centerTopView.animate().scaleX(scale).scaleY(scale)
                      .translationX(windowX - (screenWidth >> 1) + (scale * expandedSize / 2))
                      .translationY(windowY - (screenHeight >> 1) + (scale * expandedSize / 2))
                      .setDuration(0);
        updateAlpha();
        recordingTimer.setVisibility(View.GONE);
    }

    /**
     * Builds an ARGB int by joining the opacity in hex with the colour's hex text and parsing the
     * result in base 16. Example: opacity 255 and colour 336699 give "ff336699"; the int cast
     * keeps the low 32 bits. Opacity below 16 gives a single digit, so 10 becomes "a336699", which
     * is still alpha 0x0a. The same drawable is set on all three panels.
     */
    private void updateBackground() {
        StateListDrawable drawable = DeviceHelper.createSelectorDrawable((int) Long.parseLong(Integer.toHexString(config.getBackground().getBackgroundOpacity()) + "" + config.getBackground().getBackgroundColor(), 16), DeviceHelper.dpToPx(this, 16));
        centerTopView.findViewById(R.id.ct_background).setBackground(drawable);
        centerDeviceView.findViewById(R.id.ct_background).setBackground(drawable);
        centerFavoriteView.findViewById(R.id.ct_background).setBackground(drawable);
    }

    /**
     * Caches the nine top-panel tiles by id; hideAllTiles and updateTopTiles rely on these.
     */
    public void findTileViews() {
        tile1Layout = centerTopView.findViewById(R.id.ct1);
        tile2Layout = centerTopView.findViewById(R.id.ct2);
        tile3Layout = centerTopView.findViewById(R.id.ct3);
        tile4Layout = centerTopView.findViewById(R.id.ct4);
        tile5Layout = centerTopView.findViewById(R.id.ct5);
        tile6Layout = centerTopView.findViewById(R.id.ct6);
        tile7Layout = centerTopView.findViewById(R.id.ct7);
        tile8Layout = centerTopView.findViewById(R.id.ct8);
        tile9Layout = centerTopView.findViewById(R.id.ct9);

        ImageView imageView1 = centerTopView.findViewById(R.id.imageView1);
        ImageView imageView2 = centerTopView.findViewById(R.id.imageView2);
        ImageView imageView3 = centerTopView.findViewById(R.id.imageView3);
        ImageView imageView4 = centerTopView.findViewById(R.id.imageView4);
        ImageView imageView5 = centerTopView.findViewById(R.id.imageView5);
        ImageView imageView6 = centerTopView.findViewById(R.id.imageView6);
        ImageView imageView7 = centerTopView.findViewById(R.id.imageView7);
        ImageView imageView8 = centerTopView.findViewById(R.id.imageView8);
        ImageView imageView9 = centerTopView.findViewById(R.id.imageView9);

        TextView textView1 = centerTopView.findViewById(R.id.textView1);
        TextView textView2 = centerTopView.findViewById(R.id.textView2);
        TextView textView3 = centerTopView.findViewById(R.id.textView3);
        TextView textView4 = centerTopView.findViewById(R.id.textView4);
        TextView textView5 = centerTopView.findViewById(R.id.textView5);
        TextView textView6 = centerTopView.findViewById(R.id.textView6);
        TextView textView7 = centerTopView.findViewById(R.id.textView7);
        TextView textView8 = centerTopView.findViewById(R.id.textView8);
        TextView textView9 = centerTopView.findViewById(R.id.textView9);
    }

    /**
     * Rebuilds every panel and the button from config. It is used once in onCreate, after the
     * tiles are cached.
     */
    private void refreshAll() {
        updateTopTiles();
        updateBackground();
        setupDeviceTiles();
        setupFavoriteTiles();
        applySettings();
    }

    /**
     * The home-key monitor is created here, and onDestroy unregisters it. A tap on a panel that no
     * tile consumes collapses the overlay.
     */
    private void setupClickListeners() {
        setupHomeKeyMonitor();
        centerTopView.setOnClickListener(view -> collapse());
        centerDeviceView.setOnClickListener(view -> collapse());
        centerFavoriteView.setOnClickListener(view -> collapse());
    }

    private void openPanel() {
        // Blocks drags, swaps the button for the top panel at alpha 0 and makes the window full
        // screen. The window update is posted and any exception from it is dropped.
        transitioning = true;
        floatButton.setVisibility(View.GONE);
        centerTopView.setVisibility(View.VISIBLE);
        centerTopView.setAlpha(0);
        setFullScreenParams();
        rootLayout.post(() -> {
            try {
                windowManager.updateViewLayout(rootLayout, overlayParams);
            } catch (Exception e) {

            }
        });
        
        int targetY = 0;
        // When orientation is not landscape, panelSize is the panel side (display width minus 80 dp), and
        // panelOffsetY is the top of that square when it is centred vertically. targetY centres
        // the panel on the button, clamped near the top and bottom edges. Example: 1080x2160 at
        // density 3 gives panelSize 840 and panelOffsetY 660. With windowY 1000 and a 160 px
        // button, targetY is 660, so there is no vertical shift.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int buttonSpace = DeviceHelper.dpToPx(this, 80);
            panelSize = displayWidth - buttonSpace;
            panelOffsetY = (displayHeight - panelSize) / 2;
            targetY = windowY - (panelSize / 2) + (floatButton.getHeight() / 2);
            if (targetY < buttonSpace / 2) {
                targetY = buttonSpace / 2;
            }
            if (targetY + panelSize + buttonSpace > displayHeight) {
                targetY = displayHeight - panelSize - buttonSpace / 2;
            }
        }
        final int finalTargetY = targetY;

        // Runs after the full-screen layout is posted: a 40 ms fade-in, then a 200 ms grow from
        // the button scale to full size. All three panels move by the same vertical offset so the
        // sub-panels line up with the top panel.
        rootLayout.post(() -> {
            centerTopView.animate().alpha(1).setDuration(40);

            int yTranslate = 0;
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // Shifts the vertically centred panel so its top lands at targetY; in landscape
                // the panel stays centred.
                yTranslate = finalTargetY - panelOffsetY;
            }
            centerTopView.animate().scaleX(1).scaleY(1).translationX(0).translationY(yTranslate).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);
            centerDeviceView.animate().translationX(0).translationY(yTranslate).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);
            centerFavoriteView.animate().translationX(0).translationY(yTranslate).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);
            updateAlpha();
            if (screenRecorder != null) {
                recordingTimer.setVisibility(View.VISIBLE);
            }
        });
        // Refreshes the mute tile and the timeout label each time the panel opens, since either
        // may have changed outside the overlay.
        updateTimerText();
        openCount++;
        // Occasionally asks the user to rate the app
        if (screenRecorder == null) {
            boolean show = false;
            // Applies only while "OPEN_RATE_ME" is true and the rate screen is not already
            // visible. With a stored count of 0 it shows on the second opening of this service
            // lifetime. For counts 1 to 14 a random 0 to 999 must exceed 850 + 10 * count; for
            // count 5 that is above 900, 99 values in 1000. From 15 on it never shows. The
            // activity starts 1 s later.
            if ((Boolean) PrefsHelper.get("OPEN_RATE_ME", true) && !RateActivity.isVisible) {
                int count = (Integer) PrefsHelper.get("OPEN_RATE_ME_COUNT", 0);
                if (count == 0) {
                    if (openCount == 2) {
                        show = true;
                    }
                } else {
                    if (count < 15 && new Random().nextInt(1000) > (850 + count * 10)) {
                        show = true;
                    }
                }
            }

            if (show) {
                mainHandler.postDelayed(() -> startActivity(RateActivity.createIntent(AService.this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), 1000);
            }
        }
    }

    /**
     * Makes the root visible again, shrinks the window back to the button and switches the
     * notification to "hide".
     */
    private void showFloatButton() {
        rootLayout.setVisibility(View.VISIBLE);
        collapse();
        showNotification(true);
    }

    /**
     * Looks for the id-111 label in the top panel first, then in the device panel. Without a
     * screen-timeout tile there is no label to update.
     */
    private void updateTimerText() {
        // The mute tile is refreshed along with the label.
        updateMuteTile(null);
        View centerTile = centerTopView.findViewById(111);
        if (centerTile == null)
            centerTile = centerDeviceView.findViewById(111);
        if (centerTile != null)
            ((TextView) centerTile).setText(formatScreenTimeout());
    }

    /**
     * flashlightOn is flipped before the call and is not restored when setTorchEnabled returns
     * false; only a toast reports the failure.
     */
    private void toggleFlashlight() {
        flashlightOn = !flashlightOn;
        boolean result = deviceHelper.setTorchEnabled(flashlightOn);
        if (!result) {
            Toast.makeText(this, getString(R.string.error_camera_using_fail_turn_flashlight), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without the camera permission the overlay collapses and PermissionActivity opens; the torch
     * is not changed on that tap.
     */
    private void requestCameraFlashlight() {
        if (!DeviceHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            collapse();
            requestPermission(Manifest.permission.CAMERA);
            new Placeholder() {};
        } else {
            toggleFlashlight();
        }
    }

    interface Placeholder {

    }

    /**
     * With no recording running, it collapses and opens RecordingScreenActivity with
     * A_START_RECORD_SCREEN, the same name the action receiver's recording branch handles.
     * Otherwise it stops the recorder, asks for a media scan of the output file by broadcast and
     * by MediaScannerConnection, and clears screenRecorder, which also ends the timer ticks.
     */
    private void toggleScreenRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recordingTimer.setVisibility(View.GONE);
            if (screenRecorder == null) {
                collapse();
                startActivity(RecordingScreenActivity.createIntent(this, "A_START_RECORD_SCREEN").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                screenRecorder.stop();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(screenRecorder.getOutputPath()))));
                MediaScannerConnection.scanFile(this, new String[]{screenRecorder.getOutputPath()}, null, (path, uri) -> Log.d("AService", "Finished scanning " + path + " New row: " + uri));
                screenRecorder = null;
            }
        } else {
            Toast.makeText(this, getString(R.string.noti_not_support_pre_lollipop), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses first, and the screenshot activity starts 100 ms later.
     */
    private void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            collapse();
            mainHandler.postDelayed(() -> startActivity(ScreenShotActivity.createIntent(AService.this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)), 100);
        } else {
            Toast.makeText(this, getString(R.string.noti_not_support_pre_lollipop), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The volume only falls while it is above 0, and the level bar is then shown.
     */
    private void volumeDown() {
        int vol = deviceHelper.getMusicVolume();
        if (vol > 0) {
            deviceHelper.setMusicVolume(vol - 1);
        }
        showVolumeLevel(vol - 1);
    }

    /**
     * The system may recreate the service after killing it; the start intent itself is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cleanup and the restart alarm happen only if onCreate built the overlay. When the visibility
     * prefs stopped it early, or the window was refused, rootLayout is null and the service is not
     * rescheduled. The alarm is one-shot on the elapsed-realtime clock, 1000 ms ahead.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (rootLayout != null) {
            windowManager.removeViewImmediate(rootLayout);

            // Schedules the service to start again one second later
            Intent restartServiceIntent = new Intent(this, AService.class);
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                long time = SystemClock.elapsedRealtime() + 1000;
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, time, pendingIntent);
            }

            // homeKeyMonitor and the three receivers exist here because onCreate set them up once
            // the window was added, the same condition as rootLayout being non-null.
            homeKeyMonitor.unregister();

            unregisterReceiver(actionReceiver);
            unregisterReceiver(screenOnReceiver);
            unregisterReceiver(configReceiver);

            // After cleanup, sends a broadcast with this fixed action string.
            sendBroadcast(new Intent("YouWillNeverKillMe"));
        }
        super.onDestroy();
    }

    /**
     * Parses the JSON stored under "SAVED_DATA_ASSISTIVE_TOUCH". Later reloads from the receiver
     * go through SettingsLoader instead.
     */
    private void loadConfig() {
        String savedData = (String) PrefsHelper.get("SAVED_DATA_ASSISTIVE_TOUCH", "");
        config = new Gson()
                .fromJson(savedData, AssistiveTouchSettings.class);
    }

    /**
     * The item's action must be non-null; all callers skip items without one. "MY_APPLICATION"
     * items become app shortcuts. The timeout label (111) and lock overlay (112) of an earlier
     * bind are removed first, so a rebind adds them again only where the new action needs them.
     */
    private void bindTile(ConstraintLayout tile, ControlItem control) {
        tile.removeView(tile.findViewById(111));
        tile.removeView(tile.findViewById(112));
        tile.setVisibility(View.VISIBLE);
        String type = control.getAction().getAction();
        boolean isAppShortcut = type.equals("MY_APPLICATION");
        if (isAppShortcut) {
            bindAppTile(tile, control);
        } else {
            bindActionTile(tile, control);
        }
    }

    /**
     * A null TouchAction does nothing; otherwise its action name is dispatched with no tile view.
     */
    private void handleActionInfo(TouchAction touchAction) {
        if (touchAction == null)
            return;
        handleAction(touchAction.getAction(), null);
    }

    /**
     * Searches the top items first, then the device items, and the first control id match wins.
     * Favorites are not searched, because their tiles get their own launch listeners in
     * bindAppTile.
     */
    private String findActionForTile(int controlId) {
        for (int i = 0; i < config.getItemStructures().size(); i++) {
            ControlItem control = config.getItemStructures().get(i);
            if (control.getControlId() == controlId) {
                return control.getAction() != null ? control.getAction().getAction() : null;
            }
        }
        for (int i = 0; i < config.getDeviceItemStructures().size(); i++) {
            ControlItem control = config.getDeviceItemStructures().get(i);
            if (control.getControlId() == controlId) {
                return control.getAction() != null ? control.getAction().getAction() : null;
            }
        }
        return null;
    }

    /**
     * Chooses the bar of whichever of the top or device panel is visible and hides that panel's
     * icon. If neither is visible, the bar from the last change is reused, or the method returns
     * if there was none. Every change resets lastVolumeTime, so the bar hides only after 800 ms
     * without one. Example: changes at 0 and 500 ms; the check at 900 finds 400 ms and skips, and
     * the check at 1400 finds 900 ms and hides.
     */
    private void showVolumeLevel(final int level) {
        lastVolumeTime = System.currentTimeMillis();
        if (centerTopView.getVisibility() == View.VISIBLE) {
            volumeView = centerTopView.findViewById(R.id.volumn_view);
            volumeIcon = centerTopView.findViewById(R.id.imageView5);
            volumeIcon.setVisibility(View.GONE);
        } else if (centerDeviceView.getVisibility() == View.VISIBLE) {
            volumeView = centerDeviceView.findViewById(R.id.volumn_view_device);
            volumeIcon = centerDeviceView.findViewById(R.id.imageView55);
            volumeIcon.setVisibility(View.GONE);
        }

        if (volumeView == null)
            return;

        if (volumeView.getVisibility() == View.GONE) {
            volumeView.setVisibility(View.VISIBLE);
        }
        volumeView.setMax(deviceHelper.getMusicMaxVolume());
        volumeView.setCurrent(level);
        volumeView.invalidate();

        mainHandler.postDelayed(() -> {
            if (System.currentTimeMillis() - lastVolumeTime > 800) {
                volumeView.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
        }, 900);
    }

    /**
     * The label takes id 111 so bindTile can remove it on a rebind and updateTimerText can find
     * it. Once added to the ConstraintLayout its params are ConstraintLayout params, and it is
     * centred over the tile's ImageView; with several ImageViews the last one wins.
     */
    private void addTimeoutText(ConstraintLayout tile) {
        TextView timerLabel = new TextView(this);
        timerLabel.setText(formatScreenTimeout());
        timerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timerLabel.setTextColor(Color.WHITE);
        timerLabel.setId(111);
        tile.addView(timerLabel);

        for (int i = 0; i < tile.getChildCount(); i++) {
            View child = tile.getChildAt(i);
            if (child instanceof ImageView) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) timerLabel.getLayoutParams();
                lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                lp.topToTop = child.getId();
                lp.bottomToBottom = child.getId();
                lp.leftToLeft = child.getId();
                lp.rightToRight = child.getId();
                timerLabel.setLayoutParams(lp);
            }
        }
    }

    /**
     * Only the first two children are checked. The first ImageView found spins once in 500 ms, and
     * a new ImageView with id 112 is added with that child's layout params object, so it covers
     * the icon. Auto-rotate on shows ic_lock_off, and off shows ic_lock_on. It returns after one
     * overlay.
     */
    private void showLockIcon(ConstraintLayout tile) {
        for (int i = 0; i < 2; i++) {
            View child = tile.getChildAt(i);
            if (child instanceof ImageView) {
                ObjectAnimator spin = ObjectAnimator.ofFloat(child, "rotation", 0f, 360f);
                spin.setDuration(500);
                spin.start();

                ImageView lockOverlay = new ImageView(this);
                lockOverlay.setId(112);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
                tile.addView(lockOverlay);
                lockOverlay.setLayoutParams(lp);
                lockOverlay.setImageResource(deviceHelper.isAutoRotateOn() ? R.drawable.ic_lock_off : R.drawable.ic_lock_on);
                return;
            }
        }
    }

    /**
     * Button icon, colour, radius, opacity and edgeMargin change at once. After 200 ms
     * expandedSize and scale are recomputed from screenWidth and the overlay collapses, so the
     * panel's shrink matches the new button size.
     */
    private void applySettings() {
        new Handler().postDelayed(() -> {
            int padding = DeviceHelper.dpToPx(AService.this, 40);
            expandedSize = screenWidth - padding;
            scale = (float) config.getButtonSize() / expandedSize;
            collapse();
        }, 200);

        edgeMargin = (int) (config.getButtonSize() * 0.08);
        floatButtonImage.setImageDrawable(ContextCompat.getDrawable(AService.this, config.getButtonIcon()));
        floatButton.setBackground(DeviceHelper.createSelectorFromHex(config.getButtonColor(), config.getButtonRadius()));
        floatButton.setAlpha((float) config.getButtonOpacity() / 100);
    }

    /**
     * A control id not found in the top panel returns at once, leaving the remaining items unbound
     * and the volume bar in its old state.
     */
    private void updateTopTiles() {
        hideAllTiles();
        for (int i = 0; i < config.getItemStructures().size(); i++) {
            ControlItem control = config.getItemStructures().get(i);
            if (control.getAction() == null)
                continue;
            ConstraintLayout tile = centerTopView.findViewById(control.getControlId());
            if (tile == null)
                return;

            tile.setVisibility(View.VISIBLE);
            bindTile(tile, control);
        }
        centerTopView.findViewById(R.id.volumn_view).setVisibility(View.GONE);
    }

    /**
     * Tile 5 is made INVISIBLE rather than GONE, so it keeps its layout space while the other
     * eight collapse.
     */
    private void hideAllTiles() {
        tile1Layout.setVisibility(View.GONE);
        tile2Layout.setVisibility(View.GONE);
        tile3Layout.setVisibility(View.GONE);
        tile4Layout.setVisibility(View.GONE);
        tile5Layout.setVisibility(View.INVISIBLE);
        tile6Layout.setVisibility(View.GONE);
        tile7Layout.setVisibility(View.GONE);
        tile8Layout.setVisibility(View.GONE);
        tile9Layout.setVisibility(View.GONE);
    }

    /**
     * A control id not found in the device panel returns before the listeners below are set. The
     * centre tile ct55 leads back to the top panel; the others resolve their action through
     * buttonClickListener, which also searches the device items.
     */
    private void setupDeviceTiles() {
        resetDeviceTiles();
        for (int i = 0; i < config.getDeviceItemStructures().size(); i++) {
            ControlItem control = config.getDeviceItemStructures().get(i);
            if (control.getAction() == null)
                continue;
            ConstraintLayout tile = centerDeviceView.findViewById(control.getControlId());
            if (tile == null)
                return;

            bindTile(tile, control);
        }
        centerDeviceView.findViewById(R.id.volumn_view_device).setVisibility(View.GONE);

        centerDeviceView.findViewById(R.id.ct11).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct22).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct33).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct44).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct55).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerDeviceView.setVisibility(View.GONE);
                centerTopView.setVisibility(View.VISIBLE);
            }
        });
        centerDeviceView.findViewById(R.id.ct66).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct77).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct88).setOnClickListener(buttonClickListener);
        centerDeviceView.findViewById(R.id.ct99).setOnClickListener(buttonClickListener);
    }

    /**
     * Same reset as setupFavoriteTiles: only the centre tile stays visible until items are bound.
     */
    private void resetDeviceTiles() {
        centerDeviceView.findViewById(R.id.ct11).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct22).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct33).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct44).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct55).setVisibility(View.VISIBLE);
        centerDeviceView.findViewById(R.id.ct66).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct77).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct88).setVisibility(View.GONE);
        centerDeviceView.findViewById(R.id.ct99).setVisibility(View.GONE);
    }

    /**
     * actionView is the tapped tile, or null when the action comes from a gesture; the rotate,
     * brightness and timeout cases use it to update a tile. Names not listed do nothing.
     */
    private void handleAction(String actionName, View actionView) {
        switch (actionName) {
            case "OPEN_ASSISTOUCH":
                openPanel();
                break;
            case "NOTIFICATION":
                deviceHelper.expandNotifications();
                collapse();
                break;
            case "DEVICE":
                openDevicePanel(actionView);
                break;
            case "HOME":
                DeviceHelper.goHome(this);
                collapse();
                break;
            case "VOLUME_MUTE":
                toggleMute(actionView);
                break;
            case "VOLUME_DOWN":
                volumeDown();
                break;
            case "VOLUME_UP":
                volumeUp();
                break;
            case "ROTATE_SCREEN":
                toggleRotationLock((ConstraintLayout) actionView);
                break;
            case "SCREENSHOT":
                takeScreenshot();
                break;
            case "CONTROL_CENTER":
                openControlCenter();
                break;
            case "LOCKSCREEN":
                lockScreen();
                break;
            case "SCREEN_TIMEOUT":
                updateTimeoutLabel(actionView);
                break;
            case "FAVORITE":
                openFavoritePanel(actionView);
                break;
            case "FLASH_LIGHT":
                requestCameraFlashlight();
                break;
            case "BRIGHTNESS":
                cycleBrightness((ConstraintLayout) actionView);
                break;
            case "SCREEN_RECORDER":
                toggleScreenRecord();
                break;
        }
    }

    /**
     * The device tiles jump to their fanned-out positions at once (duration 0) while hidden. After
     * the panel is shown, the grow-in animation is posted so it starts after the next layout.
     */
    private void openDevicePanel(View anchor) {
        deviceAnchor = anchor;
        fanOutDeviceTiles(0);
        centerTopView.setVisibility(View.GONE);
        centerFavoriteView.setVisibility(View.GONE);
        centerDeviceView.setVisibility(View.VISIBLE);
        centerDeviceView.findViewById(R.id.ct99).post(AService.this::animateDeviceTilesIn);
    }

    private void openFavoritePanel(View anchor) {
        favoriteAnchor = anchor;
        fanOutFavoriteTiles(0);
        centerTopView.setVisibility(View.GONE);
        centerDeviceView.setVisibility(View.GONE);
        centerFavoriteView.setVisibility(View.VISIBLE);
        centerFavoriteView.findViewById(R.id.ct999).post(AService.this::animateFavoriteTilesIn);
    }

    /**
     * Below API 23 the ringer mode is cycled. From API 23 on, the interruption filter can only be
     * changed with notification policy access; without it the overlay collapses and the access
     * settings screen opens, and any failure to open it is dropped. With access, ALL becomes NONE,
     * and any other filter, such as PRIORITY, becomes ALL.
     */
    private void toggleMute(final View tile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deviceHelper.cycleRingerMode();
            updateMuteTile(tile);
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (!nm.isNotificationPolicyAccessGranted()) {
                collapse();
                try {
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                } catch (Exception ignored) {

                }
            } else {
                int newFilter;
                if (nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    newFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
                } else {
                    newFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
                }
                nm.setInterruptionFilter(newFilter);
                updateMuteTile(tile);
            }
        }
    }

    /**
     * Flips auto-rotate, then replaces the id-112 lock overlay so its icon shows the new state.
     */
    private void toggleRotationLock(ConstraintLayout tile) {
        deviceHelper.setAutoRotate(!deviceHelper.isAutoRotateOn());
        ImageView existing = tile.findViewById(112);
        if (existing != null)
            tile.removeView(existing);
        showLockIcon(tile);
    }

    /**
     * Steps the device to its next screen-off timeout, then rewrites the id-111 label from the new
     * value.
     */
    private void updateTimeoutLabel(View anchor) {
        deviceHelper.nextScreenTimeout();
        View centerTile = centerTopView.findViewById(111);
        if (centerTile == null)
            centerTile = centerDeviceView.findViewById(111);
        ((TextView) centerTile).setText(formatScreenTimeout());
    }

    /**
     * Apps with no launch intent do nothing and leave the panel open.
     */
    private void launchApp(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            collapse();
        }
    }

    /**
     * The home key collapses the overlay only while a panel is open; when hidden (width 0) or
     * collapsed (1.15 times the button size) it is ignored. Recent-apps presses do nothing.
     */
    public void setupHomeKeyMonitor() {
        homeKeyMonitor = new HomeKeyMonitor(this);
        homeKeyMonitor.setListener(new HomeKeyMonitor.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                if (overlayParams.width == 0 || overlayParams.width == (int) (config.getButtonSize() * 1.15))
                    return;
                collapse();
            }

            @Override
            public void onRecentAppsPressed() {
            }
        });
        homeKeyMonitor.register();
    }

    private void readScreenSize(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
    }

    /**
     * Steps the brightness 50 to 100 to 200 and back to 50, choosing from the current level: below
     * 100 goes to 100, below 200 goes to 200, and anything else goes to 50. Example: a current
     * level of 150 becomes 200.
     */
    private void cycleBrightness(ConstraintLayout tile) {
        int current = deviceHelper.getScreenBrightness();
        int next = current < 100 ? 100 : (current < 200 ? 200 : 50);
        deviceHelper.setScreenBrightnessLevel(next);
        setBrightnessIcon(tile, next);
    }

    private void openControlCenter() {
        deviceHelper.showControlCenter();
        collapse();
    }

    /**
     * The button is a square whose side is the configured size in pixels; the collapsed window is
     * sized from the same value.
     */
    private void updateFloatButtonSize() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floatButton.getLayoutParams();
        lp.width = config.getButtonSize();
        lp.height = config.getButtonSize();
        floatButton.setLayoutParams(lp);
    }

    /**
     * The recording label is centred horizontally, 80 px below the top of the root.
     */
    private void layoutRecordingTimer() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recordingTimer.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = 80;
        recordingTimer.setLayoutParams(lp);
    }

    /**
     * Each panel fills the root, so it spans the screen when the window is full screen.
     */
    private void fillTopLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerTopView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        centerTopView.setLayoutParams(lp);
    }

    private void fillDeviceLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerDeviceView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        centerDeviceView.setLayoutParams(lp);
    }

    private void fillFavoriteLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerFavoriteView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        centerFavoriteView.setLayoutParams(lp);
    }

    /**
     * From API 26 on, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE. Both variants
     * are not focusable, so key input stays with the app underneath. The WRAP_CONTENT size is
     * replaced at once by updateOverlayParams.
     */
    private void createOverlayParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
        } else {
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        }
        updateOverlayParams();
    }

    public View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A DOWN within 200 ms of the previous DOWN runs the double-tap action and
                        // returns false, so the rest of that gesture is not delivered here and no
                        // single-tap check is posted.
                        pressStartTime = System.currentTimeMillis();
                        previousTapTime = lastTapTime;
                        lastTapTime = System.currentTimeMillis();
                        if (lastTapTime - previousTapTime < 200) {
                            runDoubleTapAction();
                            return false;
                        }

                        startX = windowX;
                        startY = windowY;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();

                        // The single-tap check runs 210 ms after DOWN. It fires only if no newer
                        // DOWN came (lastTapTime more than 200 ms old), the window moved less than
                        // 20 px on both axes, and there were at most 2 MOVE events. Example: DOWNs
                        // at 0 and 150 ms; the first check at 210 ms finds 60 ms and skips, and
                        // the second DOWN ran the double tap.
                        new Handler().postDelayed(() -> {
                            long current = System.currentTimeMillis();
                            if (current - lastTapTime > 200 && Math.abs(startX - windowX) < 20 && Math.abs(startY - windowY) < 20) {
                                if (moveCount > 2)
                                    return;
                                runSingleTapAction();
                            }
                        }, 210);
                        updateAlpha();
                        return true;
                    case MotionEvent.ACTION_UP:
                        moveCount = 0;
                        pressStartTime = 0;
                        updateAlpha();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (transitioning)
                            return true;
                        moveCount++;
                        // The window follows the finger by its offset from the press start and is
                        // clamped the same way as in updateOverlayParams. The shrunken top panel
                        // is moved with it so a later open grows from the new spot.
                        int x = (int) (event.getRawX() - startRawX);
                        int y = (int) (event.getRawY() - startRawY);
                        windowX = startX + x;
                        windowY = startY + y;
                        if (windowX > displayWidth - overlayParams.width)
                            windowX = displayWidth - overlayParams.width;
                        if (windowX < 0)
                            windowX = 0;
                        if (windowY > screenHeight - overlayParams.height)
                            windowY = screenHeight - overlayParams.height;
                        if (windowY < 0)
                            windowY = 0;
                        overlayParams.x = windowX;
                        overlayParams.y = windowY;
                        windowManager.updateViewLayout(rootLayout, overlayParams);

                        centerTopView.animate().translationX(windowX - (screenWidth >> 1) + (scale * expandedSize / 2))
                                     .translationY(windowY - (screenHeight >> 1) + (scale * expandedSize / 2))
                                     .setDuration(0);
                        // A press held for more than 200 ms while the window stays within 20 px of
                        // its start runs the 3D-touch setting after another 130 ms. Clearing
                        // pressStartTime when that task is posted stops later moves of the same
                        // press from qualifying again.
                        if (pressStartTime > 0 && System.currentTimeMillis() - pressStartTime > 200 && Math.abs(startY - windowY) < 20) {
                            if (Math.abs(startX - windowX) < 20) {
                                pressStartTime = 0;
                                new Handler().postDelayed(() -> run3DTouchAction(), 130);
                            }
                        }
                        return true;
                }
                // Any other action, such as CANCEL, is not consumed.
                return false;
            }
        };
    }

    /**
     * A tap launches the stored package. A missing icon or an empty label hides the tile, but the
     * loop still sets the values. The tint is cleared so the app icon keeps its own colours, and
     * it gets 9 dp of padding.
     */
    private void bindAppTile(ConstraintLayout container, ControlItem control) {
        container.setOnClickListener(v -> launchApp(control.getAction().getPackageName()));

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable appIcon = AppUtils.getAppIcon(this, control.getAction().getPackageName());
                if (appIcon == null) container.setVisibility(View.GONE);

                ImageView iv = (ImageView) child;
                iv.setImageDrawable(appIcon);
                ImageViewCompat.setImageTintList(iv, null);
                int pad = DeviceHelper.dpToPx(this, 9);
                child.setPadding(pad, pad, pad, pad);
            } else if (child instanceof TextView) {
                String appName = AppUtils.getAppLabel(this, control.getAction().getPackageName());
                if (TextUtils.isEmpty(appName)) container.setVisibility(View.GONE);
                ((TextView) child).setText(appName);
            }
        }
    }

    /**
     * Only the first two children are checked. A ROTATE_SCREEN tile also gets the lock overlay,
     * icons are tinted white, and a SCREEN_TIMEOUT tile gets its label after the loop.
     */
    private void bindActionTile(ConstraintLayout container, ControlItem control) {
        container.setOnClickListener(buttonClickListener);

        for (int i = 0; i < 2; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                if (control.getAction().getAction().equals("ROTATE_SCREEN")) {
                    showLockIcon(container);
                }
                int iconRes = DeviceHelper.getControlIcon(control.getAction());
                ImageView iv = (ImageView) child;
                iv.setImageDrawable(ContextCompat.getDrawable(this, iconRes));
                ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            } else if (child instanceof TextView) {
                String label = DeviceHelper.getControlTitle(control.getAction());
                ((TextView) child).setText(label);
            }
        }

        if (control.getAction().getAction().equals("SCREEN_TIMEOUT")) {
            addTimeoutText(container);
        }
    }

    /**
     * Same placement as fanOutFavoriteTiles, for the device panel and deviceAnchor; d is also
     * measured from the top panel's background.
     */
    public void fanOutDeviceTiles(int duration) {
        int gap = DeviceHelper.dpToPx(this, 14);
        if (deviceAnchor == null)
            return;

        float ox = deviceAnchor.getX() - gap;
        float oy = deviceAnchor.getY() - gap;
        float d = (centerTopView.findViewById(R.id.ct_background).getWidth() - gap * 2) / 3f;

        fadeOutTo(centerDeviceView.findViewById(R.id.ct11), ox, oy, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct22), ox - d, oy, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct33), ox - d * 2, oy, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct44), ox, oy - d, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct55), ox - d, oy - d, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct66), ox - d * 2, oy - d, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct77), ox, oy - d * 2, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct88), ox - d, oy - d * 2, duration);
        fadeOutTo(centerDeviceView.findViewById(R.id.ct99), ox - d * 2, oy - d * 2, duration);
    }

    /**
     * Opens PermissionActivity in a new task, since a service has no task of its own.
     */
    public void requestPermission(String permission) {
        startActivity(PermissionActivity.createIntent(this, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Every ImageView child gets the icon and every TextView child gets the label.
     */
    private void setTileIconAndLabel(ViewGroup container, int iconRes, int labelRes) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, iconRes));
            } else if (child instanceof TextView) {
                ((TextView) child).setText(labelRes);
            }
        }
    }

    /**
     * Translation and alpha animate together; a duration of 0 applies them at once.
     */
    public void fadeOutTo(View v, float targetX, float targetY, int duration) {
        v.animate().translationX(targetX).translationY(targetY).alpha(0).setDuration(duration);
    }

    /**
     * Work enqueued through JobIntentService is accepted and does nothing.
     */
    @Override
    protected void onHandleWork(Intent intent) {

    }
}
