/*
 * Holds the assistive-touch background as a six-digit hex color string and an opacity, both set by
 * resetDefaults.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BackgroundConfig implements Serializable {
    @SerializedName("background_color")
    @Expose
    private String backgroundColor;

    @SerializedName("background_opacity")
    @Expose
    private int backgroundOpacity;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void resetDefaults() {
        backgroundColor = "4e4e4e";
        backgroundOpacity = 255;
    }

    public void setBackgroundColor(String backgroundColor) {
        // drop the alpha part of an AARRGGBB value
        if (backgroundColor.length() == 8) {
            backgroundColor = backgroundColor.substring(2);
        }
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundOpacity(int backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }
}
