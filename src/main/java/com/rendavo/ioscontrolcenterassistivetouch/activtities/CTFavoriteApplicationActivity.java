/*
 * Lets the user assign apps to eight slot buttons in a preview of the control panel and keeps them
 * in the saved control-center settings. onCreate parses the settings from preferences, paints each
 * slot's icon, styles the sliders, toggles and slots, and sets the background. After the first
 * layout it works out the panel height the occupied slots need. A tap on a slot removes its app or
 * opens a picker to add one; each change saves the settings and, when favorites are shown,
 * recomputes the height and broadcasts an update. Every method reads the settings and favoriteApps
 * that loadFavorites fills.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.MyScrollView;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.AppPickerDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.BackgroundStyle;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.FavoriteApp;

import java.util.List;

/**
 * Serves as the click listener for all eight slots, so onClick sees each slot's view id.
 */
public class CTFavoriteApplicationActivity extends AppCompatActivity implements View.OnClickListener {

    SeekBar vSeekbarBrightness;
    SeekBar vSeekbarVolume;
    MyScrollView mainScrollView;
    Switch vSwFavorite;

    /**
     * Pixel size of the default display, read once in onCreate. On phones positionSlotView
     * measures a slot's distance from screenHeight, or from screenWidth in landscape.
     */
    int screenHeight;
    int screenWidth;

    /**
     * The list returned by settings.getAppFavorites(). Add and remove change it, then pass it back
     * through setAppFavorites before each save.
     */
    List<FavoriteApp> favoriteApps;

    /**
     * Minimum tablet panel heights in pixels: 650dp for slots 1–4 and 760dp for slots 5–8. They
     * stay zero until onCreate sets them, which happens before the posted applyFavoritePositions
     * runs.
     */
    int bottomSlotLimit = 0;
    int topSlotLimit = 0;

    /**
     * Chooses which value the layout code writes: the tablet button height, or the phone
     * minBottom.
     */
    boolean isTablet = false;

    /**
     * Created in loadFavorites; addFavoriteSlot uses it again for picked apps.
     */
    private AppUtils iconLoader;

    ControlCenterSettings settings;
    RelativeLayout vRlVibrationLayout;
    RelativeLayout vRlRotationLayout;
    RelativeLayout vRlLookLayout;
    RelativeLayout vRlWifiLayout;
    RelativeLayout vRlAirplaneLayout;
    RelativeLayout vRlBluetoothLayout;
    RelativeLayout vRlHotspotLayout;
    RelativeLayout vRlFlashlightLayout;
    RelativeLayout vRlNightModeLayout;
    RelativeLayout vRlRecordScreenLayout;
    RelativeLayout vRlScreenShotLayout;
    RelativeLayout vRlSettingsLayout;
    ImageView backImage;
    RelativeLayout slot1Layout;
    RelativeLayout slot2Layout;
    RelativeLayout slot3Layout;
    RelativeLayout slot4Layout;

    RelativeLayout slot5Layout;
    RelativeLayout slot6Layout;
    RelativeLayout slot7Layout;

    RelativeLayout slot8Layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
        isTablet = getResources().getBoolean(R.bool.isTablet);

        View mView = View.inflate(this, R.layout.activity_favorite_application_ct, null);
        setContentView(mView);

        vSeekbarBrightness = mView.findViewById(R.id.seekbar_brightness);
        // Zero padding lets the custom progress drawable set in applySliderStyles reach the bar's
        // edges.
        vSeekbarBrightness.setPadding(0, 0, 0, 0);
        vSeekbarVolume = mView.findViewById(R.id.seekbar_volumn);
        vSeekbarVolume.setPadding(0, 0, 0, 0);
        mainScrollView = mView.findViewById(R.id.scrollView);
        mainScrollView.setScrolling(false);
        vSwFavorite = findViewById(R.id.switch_show_favorite);

        MyScrollView scrollView = this.findViewById(R.id.scrollView);
        scrollView.setScrolling(true);

        vRlVibrationLayout = findViewById(R.id.rl_vibration);
        vRlRotationLayout = findViewById(R.id.rl_rotation);
        vRlLookLayout = findViewById(R.id.rl_look);

        vRlWifiLayout = findViewById(R.id.rl_wifi);
        vRlBluetoothLayout = findViewById(R.id.rl_bluetooth);
        vRlAirplaneLayout = findViewById(R.id.rl_airmode);
        vRlHotspotLayout = findViewById(R.id.rl_mobile_hotspot);
        vRlFlashlightLayout = findViewById(R.id.rl_flashlight);
        vRlNightModeLayout = findViewById(R.id.rl_night_mode);

        ImageView brightnessIcon = findViewById(R.id.img_brightness);
        vRlRecordScreenLayout = findViewById(R.id.rl_record_screen);
        vRlScreenShotLayout = findViewById(R.id.rl_screen_shot);
        vRlSettingsLayout = findViewById(R.id.rl_settings);


        RelativeLayout vRlMain = mView.findViewById(R.id.rl_main);
        backImage = mView.findViewById(R.id.img_back);
        slot1Layout = mView.findViewById(R.id.rl_slot_1);
        slot2Layout = mView.findViewById(R.id.rl_slot_2);
        slot3Layout = mView.findViewById(R.id.rl_slot_3);
        slot4Layout = mView.findViewById(R.id.rl_slot_4);
        slot5Layout = mView.findViewById(R.id.rl_slot_5);
        slot6Layout = mView.findViewById(R.id.rl_slot_6);
        slot7Layout = mView.findViewById(R.id.rl_slot_7);
        slot8Layout = mView.findViewById(R.id.rl_slot_8);

        // Any click id other than img_back reaches onClick's default branch and is treated as a
        // slot id.
        slot1Layout.setOnClickListener(this);
        slot2Layout.setOnClickListener(this);
        slot3Layout.setOnClickListener(this);
        slot4Layout.setOnClickListener(this);
        slot5Layout.setOnClickListener(this);
        slot6Layout.setOnClickListener(this);
        slot7Layout.setOnClickListener(this);
        slot8Layout.setOnClickListener(this);

        // Must come first: it parses settings, which the next four calls and the switch listener
        // all read.
        loadFavorites();
        // The saved state is restored before the listener is attached below, so this setChecked
        // neither saves nor broadcasts.
        vSwFavorite.setChecked(settings.isShowFavorite());
        applySliderStyles();
        applySlotStyles();
        applyBackground();

        topSlotLimit = DeviceHelper.dpToPx(this, 650);
        bottomSlotLimit = DeviceHelper.dpToPx(this, 760);

        backImage.setOnClickListener(view -> onBackPressed());
        // Each toggle saves and broadcasts. Turning off resets the panel to its base size. Turning
        // on rebuilds it from the current favorites.
        vSwFavorite.setOnCheckedChangeListener((compoundButton, onOff) -> {
            settings.setShowFavorite(onOff);

            if (!onOff) {
                if (isTablet) {
                    // Tablet base height is a fixed 550dp. On phones the base comes from
                    // computeHeight and is stored as minBottom.
                    settings.setHeightButtonTablet(DeviceHelper.dpToPx(CTFavoriteApplicationActivity.this, 550));
                } else {
                    int sliderTop = DeviceHelper.computeHeight(CTFavoriteApplicationActivity.this, screenWidth, screenHeight);
                    settings.setMinBottom(sliderTop);
                }
            } else {
                applyFavoritePositions();
            }
            settings.save();
            sendUpdateBroadcast();
        });

        // Slot positions are read from the screen, so this waits for the first layout.
        mView.post(this::applyFavoritePositions);
    }

    /**
     * Parses the settings JSON stored under the preferences key. Each FavoriteApp holds the view
     * id of its slot, and its icon goes into that slot's first child, which must be an ImageView.
     * A favorite whose id matches no view in this layout is skipped.
     */
    private void loadFavorites() {
        String data = (String) PrefsHelper.get("SAVED_DATA_CONTROL_CENTER", "");
        Gson gson = new Gson();
        settings = gson.fromJson(data, ControlCenterSettings.class);
        favoriteApps = settings.getAppFavorites();
        iconLoader = new AppUtils(this);

        for (int i = 0; i < favoriteApps.size(); i++) {
            FavoriteApp favoriteApp = favoriteApps.get(i);
            Drawable iconDrawable = iconLoader.getAppIcon(favoriteApp.getPackageName());
            ViewGroup rootView = findViewById(favoriteApp.getResourceId());
            if (rootView != null)
                ((ImageView) rootView.getChildAt(0)).setImageDrawable(iconDrawable);
        }
    }

    /**
     * Picks the panel background. With the iOS image style, randomImage -1 picks a random blurred
     * image and any other value picks that blurred image. Otherwise the saved colour (gradient or
     * solid) is used, or the saved image file.
     */
    private void applyBackground() {
        BackgroundStyle background = settings.getBackground();
        if (background.isImageIos()) {
            if (background.getRandomImage() == -1) {
                mainScrollView.setBackground(DeviceHelper.getRandomBlurBackground(CTFavoriteApplicationActivity.this));
            } else {
                mainScrollView.setBackground(DeviceHelper.getBlurBackground(CTFavoriteApplicationActivity.this, background.getRandomImage()));
            }
        } else {
            if (background.isUseBackgroundColor()) {
                if (background.isGradient()) {
                    mainScrollView.setBackground(DeviceHelper.createGradientFromScheme(background));
                } else {
                    mainScrollView.setBackgroundColor(settings.getBackground().getBackgroundColor());
                }
            } else {
                // No custom image saved: fall back to the bundled background
                if (settings.getBackground().getBackgroundImage() == null) {
                    mainScrollView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
                } else {
                    mainScrollView.setBackground(Drawable.createFromPath(settings.getBackground().getBackgroundImage()));
                }
            }
        }
    }

    /**
     * The sliders and most toggles use the saved button colour, selected colour and radius. Wifi,
     * airplane, Bluetooth and hotspot use a fixed colour and radius 1000 instead, and share only
     * the selected colour.
     */
    private void applySliderStyles() {
        vSeekbarBrightness.setProgressDrawable(DeviceHelper.createSliderDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));
        vSeekbarVolume.setProgressDrawable(DeviceHelper.createSliderDrawable(this, settings.getBackgroundButton(), settings.getButtonRadius()));

        vSeekbarBrightness.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vSeekbarVolume.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        // The hex string is parsed as a long and narrowed to int, which keeps its low 32 bits as
        // the colour value.
        vRlWifiLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));
        vRlAirplaneLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));
        vRlBluetoothLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));
        vRlHotspotLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor((int) Long.parseLong("30ffffff", 16), settings.getBackgroundButtonSelected(), 1000));

        vRlVibrationLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlRotationLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlLookLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlFlashlightLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlNightModeLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlRecordScreenLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlScreenShotLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        vRlSettingsLayout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * Slots take the same selector style as the plain toggles, built once per slot view.
     */
    private void applySlotStyles() {
        slot1Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot2Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot3Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot4Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot5Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot6Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot7Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        slot8Layout.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    /**
     * Recomputes the panel size from scratch: reset to a base, then let each occupied slot raise
     * it. With no favorites, the tablet goes back to 550dp and the phone to its computeHeight
     * value. Otherwise the phone minBottom is set to 0, which positionSlotView treats as unset, so
     * the first slot always sets a value.
     */
    public void applyFavoritePositions() {
        if (favoriteApps.size() == 0) {
            if (isTablet) {
                settings.setHeightButtonTablet(DeviceHelper.dpToPx(CTFavoriteApplicationActivity.this, 550));
            } else {
                int sliderTop = DeviceHelper.computeHeight(CTFavoriteApplicationActivity.this, screenWidth, screenHeight);

                settings.setMinBottom(sliderTop);
            }
            settings.save();
        } else {
            if (isTablet) {
                settings.setHeightButtonTablet(DeviceHelper.dpToPx(CTFavoriteApplicationActivity.this, 550));
            } else {
                settings.setMinBottom(0);
            }
            // Walks the favorites in list order. On phones the final value can depend on which
            // slots are occupied, as traced in positionSlotView.
            for (int i = 0; i < favoriteApps.size(); i++) {
                View slotView = findViewById(favoriteApps.get(i).getResourceId());
                positionSlotView(slotView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back: {
                onBackPressed();
                break;
            }
            default: {
                // removeFavoriteSlot both tests and removes. True means the slot held an app,
                // which is now cleared and shows the add icon. False means the slot was empty, so
                // the picker opens.
                if (removeFavoriteSlot(v.getId())) {
                    ((ImageView) ((RelativeLayout) v).getChildAt(0)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_60dp));
                } else {
                    addFavoriteSlot(v.getId());
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Sets the exit animation. The broadcast on every stop lets receivers reload whatever this
        // screen saved.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
        sendUpdateBroadcast();
        super.onStop();
    }

    /**
     * Opens the app picker for one slot. On selection it closes the dialog, shows the app's icon
     * in the slot and appends a FavoriteApp with the slot id and an empty third value, then saves.
     * The panel size is updated only while favorites are shown.
     */
    private void addFavoriteSlot(int resourcesId) {
        AppPickerDialog appPickerDialog = new AppPickerDialog(this);
        appPickerDialog.setListener(new AppPickerDialog.AppPickListener() {
            @Override
            public void onAppSelected(String packageName) {
                appPickerDialog.dismiss();
                Drawable icon = iconLoader.getAppIcon(packageName);
                ((ImageView) ((RelativeLayout) findViewById(resourcesId)).getChildAt(0)).setImageDrawable(icon);

                favoriteApps.add(new FavoriteApp(packageName, resourcesId, ""));
                settings.setAppFavorites(favoriteApps);
                // Saved before positionSlotView, which saves again once the height is updated.
                settings.save();
                if (settings.isShowFavorite()) {
                    positionSlotView(findViewById(resourcesId));
                    sendUpdateBroadcast();
                }
            }
        });
        appPickerDialog.show();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, CTFavoriteApplicationActivity.class);
    }

    // Grows the stored panel height so the given slot stays visible
    private void positionSlotView(View slotView) {
        int location[] = new int[2];
        // Null when a stored id names no view in this layout; settings are then left unsaved.
        if (slotView == null) {
            return;
        }
        // Screen coordinates are only valid after layout, which is why onCreate posts
        // applyFavoritePositions. Only the y value is used.
        slotView.getLocationOnScreen(location);
        int slotTop = location[1];
        int slotBottom = location[1];
        // On tablets the height only rises. For example, at 550dp slot 6 raises it to 760dp, and a
        // later slot 2 (650dp) leaves it at 760dp.
        if (isTablet) {
            switch (slotView.getId()) {
                case R.id.rl_slot_1:
                case R.id.rl_slot_2:
                case R.id.rl_slot_3:
                case R.id.rl_slot_4:
                    if (settings.getHeightButtonTablet() < topSlotLimit) {
                        settings.setHeightButtonTablet(topSlotLimit);
                    }
                    break;
                default:
                    if (settings.getHeightButtonTablet() < bottomSlotLimit) {
                        settings.setHeightButtonTablet(bottomSlotLimit);
                    }
                    break;
            }
        } else {
            // A phone slot resets minBottom when it is unset (0), equal to screenHeight, or larger
            // than the slot's distance to the bottom. Example: screenHeight 2000, 60dp = 180px,
            // slots at y 1400 and 1600. The 1400 slot gives 2000-1400+180 = 780. Then the 1600
            // slot passes, since 780 > 400, and gives 580. In the reverse order, 580 > 600 fails
            // and 580 stays, so the lower slot decides.
            if (settings.getMinBottom() == 0 || settings.getMinBottom() == screenHeight || settings.getMinBottom() > (screenHeight - slotBottom)) {
                // In landscape the distance is taken from screenWidth, and slot 1 uses slot 7's y
                // position in place of its own.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (slotView.getId() == R.id.rl_slot_1) {
                        View slot7 = findViewById(R.id.rl_slot_7);
                        slot7.getLocationOnScreen(location);
                        slotTop = location[1];
                        settings.setMinBottom(screenWidth - slotTop + DeviceHelper.dpToPx(this, 60));
                    } else {
                        settings.setMinBottom(screenWidth - slotTop + DeviceHelper.dpToPx(this, 60));
                    }
                } else {
                    settings.setMinBottom(screenHeight - slotBottom + DeviceHelper.dpToPx(CTFavoriteApplicationActivity.this, 60));
                }
            }
        }
        // Saves on every non-null call, even when no value changed.
        settings.save();
    }

    /**
     * Removes only the first entry for this slot id. Because onClick adds only when this finds
     * nothing, this screen never puts a slot id in the list twice. While favorites are shown, the
     * panel size is rebuilt from the remaining apps, so it can shrink.
     */
    private boolean removeFavoriteSlot(int resourcesId) {
        for (int i = 0; i < favoriteApps.size(); i++) {
            if (favoriteApps.get(i).getResourceId() == resourcesId) {
                favoriteApps.remove(i);
                settings.setAppFavorites(favoriteApps);
                settings.save();
                if (settings.isShowFavorite()) {
                    applyFavoritePositions();
                    sendUpdateBroadcast();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Receivers must filter on the package_app string plus ".ACTION" and read the
     * "UPDATE_FAVORITE" value under the ".ACTION" extra key.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "UPDATE_FAVORITE");
        sendBroadcast(intent);
    }

}
