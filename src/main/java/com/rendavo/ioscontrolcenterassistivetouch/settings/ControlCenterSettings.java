/*
 * Keeps every control center option, from home bar and button styling to text, background, night
 * mode, recording settings and favourite apps, and persists them as one JSON string under
 * SAVED_DATA_CONTROL_CENTER. load parses the stored JSON and keeps it if every favourite sits in a
 * known slot. If the check fails, or nothing is stored, load runs initialize, which saves.
 * initialize resets every field except adsRemoveTime and isPurchase. Setters only assign fields,
 * so callers must call save to persist a change, and the nested objects are returned live by their
 * getters.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class ControlCenterSettings {
    /**
     * initialize never touches this field, so it survives a reset after a failed validation. On a
     * newly built object it is 0.
     */
    @SerializedName("ads_remove_to")
    @Expose
    private long adsRemoveTime;

    @SerializedName("app_favorite")
    @Expose
    private List<FavoriteApp> appFavorites;

    @SerializedName("is_show_favorite")
    @Expose
    private boolean isShowFavorite;

    @SerializedName("is_show_home_bar")
    @Expose
    private boolean isShowHomeBar;

    @SerializedName("home_bar_width")
    @Expose
    private int homeBarWidth;

    @SerializedName("home_bar_height")
    @Expose
    private int homeBarHeight;

    @SerializedName("home_bar_padding")
    @Expose
    private int homeBarPadding;

    @SerializedName("home_bar_color")
    @Expose
    private int homeBarColor;

    @SerializedName("background_button")
    @Expose
    private int backgroundButton;

    @SerializedName("background_button_selected")
    @Expose
    private int backgroundButtonSelected;

    @SerializedName("button_radius")
    @Expose
    private int buttonRadius;

    @SerializedName("is_vibration_when_click_home_button")
    @Expose
    private boolean isVibrationWhenClickHomeButton;

    @SerializedName("text_size")
    @Expose
    private int textSize;

    @SerializedName("text_color")
    @Expose
    private int textColor;

    @SerializedName("background")
    @Expose
    private BackgroundStyle background;

    @SerializedName("nightmode")
    @Expose
    private NightMode nightMode;

    @SerializedName("video_settings")
    @Expose
    private RecordSettings videoSettings;

    @SerializedName("min_bottom")
    @Expose
    private int minBottom;

    @SerializedName("height_button_tablet")
    @Expose
    private int heightButtonTablet;

    @SerializedName("button_height")
    @Expose
    private int buttonHeight;

    /**
     * null after initialize, until setMediaApplication stores a value.
     */
    @SerializedName("media_application")
    @Expose
    private String mediaApplication;

    /**
     * Like adsRemoveTime, this is left alone by initialize, so a failed validation keeps the
     * stored value.
     */
    @SerializedName("is_purchase")
    @Expose
    private boolean isPurchase = false;

    public void initBackgroundButtons(Context mContext) {
        // "80000000" parses to 2147483648 as a long and becomes -2147483648 as an int.
        // Integer.parseInt would throw on it, hence Long.
        backgroundButton = (int) Long.parseLong("80000000", 16);
        backgroundButtonSelected = (int) Long.parseLong("ff4ea4fa", 16);
        buttonRadius = DeviceHelper.dpToPx(mContext, 20);
    }

    /**
     * appFavorites becomes an empty list, which isValid accepts, so a reset object passes the next
     * load. save runs last so the JSON includes every new default.
     */
    public void initialize(Context context) {
        isShowFavorite = false;
        isShowHomeBar = true;
        appFavorites = new ArrayList<>();
        isVibrationWhenClickHomeButton = false;
        initHomeBar(context);
        initBackgroundButtons(context);
        initText();
        initBackground();
        videoSettings = new RecordSettings();
        videoSettings.resetDefaults();
        nightMode = new NightMode();
        nightMode.resetDefaults();
        minBottom = 0;
        // heightButtonTablet depends on the context through dpToPx, while minBottom and
        // buttonHeight are plain 0.
        heightButtonTablet = DeviceHelper.dpToPx(context, 550);
        buttonHeight = 0;
        mediaApplication = null;

        save();
    }

    public void initHomeBar(Context context) {
        // Width is a raw 300, while height and padding go through dpToPx, so only width ignores
        // the context. -16777216 has the bit pattern ff000000 in hex, the same form the parsed
        // color strings produce.
        homeBarWidth = 300;
        homeBarHeight = DeviceHelper.dpToPx(context, 10);
        homeBarColor = -16777216;
        homeBarPadding = DeviceHelper.dpToPx(context, 3);
    }

    public int getBackgroundButton() {
        return backgroundButton;
    }

    public int getBackgroundButtonSelected() {
        return backgroundButtonSelected;
    }

    public void setHomeBarColor(int color) {
        this.homeBarColor = color;
    }

    public void setHomeBarHeight(int height) {
        this.homeBarHeight = height;
    }

    public void setHomeBarPadding(int padding) {
        this.homeBarPadding = padding;
    }

    public void setHomeBarWidth(int width) {
        this.homeBarWidth = width;
    }

    public int getHomeBarHeight() {
        return homeBarHeight;
    }

    public int getHomeBarPadding() {
        return homeBarPadding;
    }

    public int getHomeBarWidth() {
        return homeBarWidth;
    }

    public String getMediaApplication() {
        return mediaApplication;
    }

    public int getMinBottom() {
        return minBottom;
    }

    public NightMode getNightMode() {
        return nightMode;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public RecordSettings getVideoSettings() {
        return videoSettings;
    }

    public boolean isPurchase() {
        return isPurchase;
    }

    public boolean isShowFavorite() {
        return isShowFavorite;
    }

    public boolean isShowHomeBar() {
        return isShowHomeBar;
    }

    public boolean isVibrationWhenClickHomeButton() {
        return isVibrationWhenClickHomeButton;
    }

    /**
     * Writes the whole object under the key that load reads; without this call, setter changes
     * never reach storage.
     */
    public void save() {
        PrefsHelper.put("SAVED_DATA_CONTROL_CENTER", toJson());
    }

    public void initBackground() {
        background = new BackgroundStyle();
        background.resetDefaults();
    }

    public void initText() {
        textSize = 15;
        // The parsed "ffffffff" becomes -1 as an int.
        textColor = (int) Long.parseLong("ffffffff", 16);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
    }

    public void setHeightButtonTablet(int heightButtonTablet) {
        this.heightButtonTablet = heightButtonTablet;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public int getButtonRadius() {
        return buttonRadius;
    }

    public int getHeightButtonTablet() {
        return heightButtonTablet;
    }

    public int getHomeBarColor() {
        return homeBarColor;
    }

    public void setMinBottom(int minBottom) {
        this.minBottom = minBottom;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setVibrationWhenClickHomeButton(boolean isVibration) {
        this.isVibrationWhenClickHomeButton = isVibration;
    }

    public static ControlCenterSettings load(Context context) {
        String data = (String) PrefsHelper.get("SAVED_DATA_CONTROL_CENTER", "");
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(data)) {
            ControlCenterSettings settings = gson.fromJson(data, ControlCenterSettings.class);
            if (isValid(settings)) {
                return settings;
            }
            // Stored options are replaced here, except the two fields that initialize skips.
            // initialize saves once, and the next line saves the same JSON again.
            settings.initialize(context);
            settings.save();
            return settings;
        } else {
            // Nothing stored: unlike AssistiveTouchSettings.load, this builds, initializes and
            // saves defaults instead of returning null.
            ControlCenterSettings settings = new ControlCenterSettings();
            settings.initialize(context);
            settings.save();
            return settings;
        }
    }

    /**
     * Replaces the list reference. Once saved, a list holding an id outside the eight slots makes
     * the next load reset the settings.
     */
    public void setAppFavorites(List<FavoriteApp> appFavorites) {
        this.appFavorites = appFavorites;
    }

    public void setPurchase(boolean purchase) {
        isPurchase = purchase;
    }

    public void setShowHomeBar(boolean isShowHomeBar) {
        this.isShowHomeBar = isShowHomeBar;
    }

    public void setBackgroundButton(int backgroundButton) {
        this.backgroundButton = backgroundButton;
    }

    public BackgroundStyle getBackground() {
        return background;
    }

    public void setMediaApplication(String mediaApplication) {
        this.mediaApplication = mediaApplication;
    }

    public void setButtonHeight(int buttonHeight) {
        this.buttonHeight = buttonHeight;
    }

    public long getAdsRemoveTime() {
        return adsRemoveTime;
    }

    public void setAdsRemoveTime(long adsRemoveTime) {
        this.adsRemoveTime = adsRemoveTime;
    }

    // valid only if every favorite app sits in one of the known slots
    private static boolean isValid(ControlCenterSettings settings) {
        // An empty favourites list passes. One app whose slot id is not rl_slot_1 to rl_slot_8
        // fails the whole object. res/values/public.xml keeps those ids the same in every build,
        // so slot ids stored by an earlier build still pass.
        for (int i = 0; i< settings.getAppFavorites().size(); i++) {
            FavoriteApp app = settings.getAppFavorites().get(i);
            // break only leaves the switch, so the loop goes on to the next app.
            switch (app.getResourceId()) {
                case R.id.rl_slot_1:
                case R.id.rl_slot_2:
                case R.id.rl_slot_3:
                case R.id.rl_slot_4:
                case R.id.rl_slot_5:
                case R.id.rl_slot_6:
                case R.id.rl_slot_7:
                case R.id.rl_slot_8:
                    break;
                default:
                    return false;

            }
        }
        // Reached only when every app matched a slot.
        return true;
    }

    public List<FavoriteApp> getAppFavorites() {
        return appFavorites;
    }

    public void setShowFavorite(boolean showFavorite) {
        isShowFavorite = showFavorite;
    }

    public void setBackgroundButtonSelected(int backgroundButtonSelected) {
        this.backgroundButtonSelected = backgroundButtonSelected;
    }
}
