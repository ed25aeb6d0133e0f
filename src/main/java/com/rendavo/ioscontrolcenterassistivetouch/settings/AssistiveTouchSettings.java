/*
 * Holds the floating button's look, three grids of ControlItem cells and the actions for single
 * tap, double tap and 3D touch, and stores all of it as one JSON string under
 * SAVED_DATA_ASSISTIVE_TOUCH through PrefsHelper. initialize fills every part with defaults and
 * then saves. load parses the string back with Gson, checks it with isValid, and resets the whole
 * object to defaults when the check fails. The setters only assign fields, and the getters hand
 * out the live lists and nested objects, so any change reaches storage only after save is called.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssistiveTouchSettings implements Serializable {
    @SerializedName("button")
    @Expose
    private int buttonIcon;

    @SerializedName("button_color")
    @Expose
    private String buttonColor;

    @SerializedName("button_radius")
    @Expose
    private int buttonRadius;

    @SerializedName("button_size")
    @Expose
    private int buttonSize;

    @SerializedName("button_opacity")
    @Expose
    private int buttonOpacity;

    @SerializedName("button_idle_opacity")
    @Expose
    private int buttonIdleOpacity;

    @SerializedName("background")
    @Expose
    private BackgroundConfig background;

    /**
     * isValid looks only at this list, so the device and favourite lists are never checked on
     * load.
     */
    @SerializedName("item_structure")
    @Expose
    private List<ControlItem> itemStructures;

    @SerializedName("device_item_structures")
    @Expose
    private List<ControlItem> deviceItemStructures;

    @SerializedName("favorite_item_structures")
    @Expose
    private List<ControlItem> favoriteItemStructures;

    @SerializedName("single_tap")
    @Expose
    private TouchAction singleTap;

    @SerializedName("double_tap")
    @Expose
    private TouchAction doubleTap;

    @SerializedName("3d_touch")
    @Expose
    private TouchAction touch3D;


    /**
     * Sets only the button appearance, leaving the lists, background and gestures untouched, so on
     * a fresh object they stay null until initialize runs the create methods. Radius and size come
     * from DeviceHelper.dpToPx with this context, not from constants.
     */
    public void applyDefaults(Context context) {
        buttonIcon = R.drawable.ic_2;
        buttonRadius = DeviceHelper.dpToPx(context, 50);
        buttonSize = DeviceHelper.dpToPx(context, 50);
        buttonColor = "323c4d";
        buttonOpacity = 100;
        buttonIdleOpacity = 60;
    }

    /**
     * Gson calls this no-argument constructor before filling fields from JSON. An instance built
     * here has null lists until initialize runs.
     */
    public AssistiveTouchSettings() {
    }

    /**
     * Overwrites all thirteen fields, user choices included. save runs last so the JSON written
     * holds every new default.
     */
    public void initialize(Context context) {
        applyDefaults(context);

        createBackground();
        createItems();
        createDeviceItems();
        createFavoriteItems(context);
        createGestureActions();

        save();
    }

    /**
     * A cell whose app index is past the end of listApps is left empty, as ct555 always is.
     */
    public void createFavoriteItems(Context context) {
        favoriteItemStructures = new ArrayList<>();

        // AppUtils is built on each call, so the favourites follow the apps listed at that moment.
        // An empty list leaves all nine cells with a null action.
        AppUtils appUtils = new AppUtils(context);
        List<String> listApps = appUtils.listLaunchableApps();

        // Example with 4 apps: ct111, ct333 and ct444 get apps 0, 2 and 3, and ct666, ct777 and
        // ct888 stay empty. ct222 is empty too, because its check below needs more than 6 apps.
        ControlItem ct111 = new ControlItem(R.id.ct111,
                listApps.size() > 0 ? new TouchAction("MY_APPLICATION", listApps.get(0)) : null);
        ControlItem ct333 = new ControlItem(R.id.ct333,
                listApps.size() > 2 ? new TouchAction("MY_APPLICATION", listApps.get(2)) : null);
        ControlItem ct444 = new ControlItem(R.id.ct444,
                listApps.size() > 3 ? new TouchAction("MY_APPLICATION", listApps.get(3)) : null);
        ControlItem ct666 = new ControlItem(R.id.ct666,
                listApps.size() > 5 ? new TouchAction("MY_APPLICATION", listApps.get(5)) : null);
        ControlItem ct777 = new ControlItem(R.id.ct777,
                listApps.size() > 6 ? new TouchAction("MY_APPLICATION", listApps.get(6)) : null);
        ControlItem ct888 = new ControlItem(R.id.ct888,
                listApps.size() > 7 ? new TouchAction("MY_APPLICATION", listApps.get(7)) : null);

        // With 7 apps, ct222 holds app 1 while ct999 stays empty, since ct999 needs a ninth app.
        ControlItem ct222 = listApps.size() > 6 ?
                new ControlItem(R.id.ct222, new TouchAction("MY_APPLICATION", listApps.get(1))) :
                new ControlItem(R.id.ct222, null);
        // Cells are added in this order, not in id order: ct222, ct555, ct999, then ct111, ct333,
        // ct444, ct666, ct777 and ct888, nine in all.
        favoriteItemStructures.add(ct222);

        ControlItem ct555 = new ControlItem(R.id.ct555, null);
        favoriteItemStructures.add(ct555);

        ControlItem ct999 = listApps.size() > 8 ?
                new ControlItem(R.id.ct999, new TouchAction("MY_APPLICATION", listApps.get(8))) :
                new ControlItem(R.id.ct999, null);
        favoriteItemStructures.add(ct999);

        favoriteItemStructures.add(ct111);
        favoriteItemStructures.add(ct333);
        favoriteItemStructures.add(ct444);
        favoriteItemStructures.add(ct666);
        favoriteItemStructures.add(ct777);
        favoriteItemStructures.add(ct888);
    }

    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
    }

    public void setButtonSize(int buttonSize) {
        this.buttonSize = buttonSize;
    }

    public int getButtonOpacity() {
        return buttonOpacity;
    }

    public int getButtonRadius() {
        return buttonRadius;
    }

    public int getButtonSize() {
        return buttonSize;
    }

    public TouchAction getDoubleTap() {
        return doubleTap;
    }

    public List<ControlItem> getDeviceItemStructures() {
        return deviceItemStructures;
    }

    /**
     * Returns the live list, so edits made through it change this object and are stored only after
     * save.
     */
    public List<ControlItem> getItemStructures() {
        return itemStructures;
    }

    public List<ControlItem> getFavoriteItemStructures() {
        return favoriteItemStructures;
    }

    public TouchAction getSingleTap() {
        return singleTap;
    }

    /**
     * Writes the whole object, not just changed fields, under the key that load reads.
     */
    public void save() {
        PrefsHelper.put("SAVED_DATA_ASSISTIVE_TOUCH", toJson());
    }

    /**
     * Each default uses the one-argument TouchAction, so packageName stays null.
     */
    public void createGestureActions() {
        singleTap = new TouchAction("OPEN_ASSISTOUCH");
        doubleTap = new TouchAction("HOME");
        touch3D = new TouchAction("LOCKSCREEN");
    }

    public void createBackground() {
        background = new BackgroundConfig();
        background.resetDefaults();
    }

    public void createDeviceItems() {
        deviceItemStructures = new ArrayList<>();

        ControlItem ct11 = new ControlItem(R.id.ct11, new TouchAction("SCREEN_TIMEOUT"));
        ControlItem ct22 = new ControlItem(R.id.ct22, new TouchAction("BRIGHTNESS"));
        ControlItem ct33 = new ControlItem(R.id.ct33, new TouchAction("ROTATE_SCREEN"));
        ControlItem ct44 = new ControlItem(R.id.ct44, new TouchAction("VOLUME_DOWN"));
        ControlItem ct55 = new ControlItem(R.id.ct55, null);
        ControlItem ct66 = new ControlItem(R.id.ct66, new TouchAction("VOLUME_UP"));
        ControlItem ct77 = new ControlItem(R.id.ct77, new TouchAction("SCREEN_RECORDER"));
        ControlItem ct88 = new ControlItem(R.id.ct88, new TouchAction("FLASH_LIGHT"));
        ControlItem ct99 = new ControlItem(R.id.ct99, new TouchAction("LOCKSCREEN"));

        deviceItemStructures.add(ct11);
        deviceItemStructures.add(ct22);
        deviceItemStructures.add(ct33);
        deviceItemStructures.add(ct44);
        deviceItemStructures.add(ct55);
        deviceItemStructures.add(ct66);
        deviceItemStructures.add(ct77);
        deviceItemStructures.add(ct88);
        deviceItemStructures.add(ct99);
    }

    /**
     * Nine cells, ct1 to ct9, of which ct3, ct4 and ct5 have no action. ct1 has an action and a
     * known id, so a freshly built object passes isValid on the first item checked.
     */
    public void createItems() {
        itemStructures = new ArrayList<>();

        ControlItem ct1 = new ControlItem(R.id.ct1, new TouchAction("SCREENSHOT"));
        ControlItem ct2 = new ControlItem(R.id.ct2, new TouchAction("NOTIFICATION"));
        ControlItem ct3 = new ControlItem(R.id.ct3, null);
        ControlItem ct4 = new ControlItem(R.id.ct4, null);
        ControlItem ct5 = new ControlItem(R.id.ct5, null);
        ControlItem ct6 = new ControlItem(R.id.ct6, new TouchAction("FAVORITE"));
        ControlItem ct7 = new ControlItem(R.id.ct7, new TouchAction("CONTROL_CENTER"));
        ControlItem ct8 = new ControlItem(R.id.ct8, new TouchAction("HOME"));
        ControlItem ct9 = new ControlItem(R.id.ct9, new TouchAction("DEVICE"));

        itemStructures.add(ct1);
        itemStructures.add(ct2);
        itemStructures.add(ct3);
        itemStructures.add(ct4);
        itemStructures.add(ct5);
        itemStructures.add(ct6);
        itemStructures.add(ct7);
        itemStructures.add(ct8);
        itemStructures.add(ct9);
    }

    /**
     * A new Gson is built per call. Nested BackgroundConfig, ControlItem and TouchAction objects
     * are written inline, and null fields are left out, as Gson does by default.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public int getButtonIdleOpacity() {
        return buttonIdleOpacity;
    }

    /**
     * Returns null when nothing has been stored, so a caller must build and initialize a first
     * instance itself. Stored ids are resource ids, which res/values/public.xml keeps the same in
     * every build.
     */
    public static AssistiveTouchSettings load(Context context) {
        // The result is cast to String. With no entry, the empty default makes TextUtils.isEmpty
        // true, and the method returns null.
        String data = (String) PrefsHelper.get("SAVED_DATA_ASSISTIVE_TOUCH", "");
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(data)) {
            AssistiveTouchSettings settings = gson.fromJson(data, AssistiveTouchSettings.class);
            // Valid data is returned as parsed, and no defaults are merged in for keys missing
            // from the JSON.
            if (isValid(settings)) {
                return settings;
            }
            // On failure the parsed values are thrown away: initialize overwrites every field and
            // saves, and the next line writes the same JSON again.
            settings.initialize(context);
            settings.save();
            return settings;
        } else {
            return null;
        }
    }

    public void setButtonIcon(int buttonIcon) {
        this.buttonIcon = buttonIcon;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public BackgroundConfig getBackground() {
        return background;
    }

    public TouchAction get3DTouch() {
        return touch3D;
    }

    public void setDoubleTap(TouchAction doubleTap) {
        this.doubleTap = doubleTap;
    }

    public void set3DTouch(TouchAction touch3D) {
        this.touch3D = touch3D;
    }

    public void setButtonIdleOpacity(int buttonIdleOpacity) {
        this.buttonIdleOpacity = buttonIdleOpacity;
    }

    // the first item that has an action decides: valid only if it uses a known control id
    private static boolean isValid(AssistiveTouchSettings settings) {
        // Items with a null action are skipped until one with an action is found. For example, if
        // ct1 had no action and ct2 had one, ct2's id decides. An empty list, or one with no
        // actions at all, ends at false.
        for (int i = 0; i< settings.getItemStructures().size(); i++) {
            ControlItem item = settings.getItemStructures().get(i);
            if (item.getAction() != null) {
                switch (item.getControlId()) {
                    case R.id.ct1:
                    case R.id.ct2:
                    case R.id.ct3:
                    case R.id.ct4:
                    case R.id.ct5:
                    case R.id.ct6:
                    case R.id.ct7:
                    case R.id.ct8:
                    case R.id.ct9:
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    public int getButtonIcon() {
        return buttonIcon;
    }

    public void setButtonOpacity(int buttonOpacity) {
        this.buttonOpacity = buttonOpacity;
    }

    public void setSingleTap(TouchAction singleTap) {
        this.singleTap = singleTap;
    }
}
