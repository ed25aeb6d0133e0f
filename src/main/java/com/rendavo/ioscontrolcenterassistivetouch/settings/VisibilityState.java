/*
 * Holds three visibility flags, persisted as JSON under SAVED_DATA_CONTROLLER. The constructor and
 * reset both set all three to true. load does not refresh this object from storage; it returns a
 * new instance parsed from the stored JSON, writing defaults first when nothing is stored.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

import java.io.Serializable;

public class VisibilityState implements Serializable {
    @SerializedName("is_visible")
    @Expose
    private boolean isVisible;

    @SerializedName("is_control_center_visible")
    @Expose
    private boolean isControlCenterVisible;

    @SerializedName("is_assistive_touch_visible")
    @Expose
    private boolean isAssistiveTouchVisible;

    /**
     * Gson calls this constructor before applying JSON, so any flag missing from the stored string
     * reads as true.
     */
    public VisibilityState() {
        isVisible = true;
        isControlCenterVisible = true;
        isAssistiveTouchVisible = true;
    }

    public void setAssistiveTouchVisible(boolean assistiveTouchVisible) {
        isAssistiveTouchVisible = assistiveTouchVisible;
    }

    public void setControlCenterVisible(boolean controlCenterVisible) {
        isControlCenterVisible = controlCenterVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void save() {
        PrefsHelper.put("SAVED_DATA_CONTROLLER", toJson());
    }

    public void reset() {
        isVisible = true;
        isControlCenterVisible = true;
        isAssistiveTouchVisible = true;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public VisibilityState load() {
        String data = (String) PrefsHelper.get("SAVED_DATA_CONTROLLER", "");
        if (TextUtils.isEmpty(data)) {
            // reset and save act on this object here, so on a first run load also sets this
            // instance's flags to true and stores them; the re-read then parses that fresh string.
            reset();
            save();
            data = (String) PrefsHelper.get("SAVED_DATA_CONTROLLER", "");
        }
        Gson gson = new Gson();
        // Returns a separate object, so callers must use the return value.
        return gson.fromJson(data, VisibilityState.class);
    }

    public boolean isAssistiveTouchVisible() {
        return isAssistiveTouchVisible;
    }

    public boolean isControlCenterVisible() {
        return isControlCenterVisible;
    }
}
