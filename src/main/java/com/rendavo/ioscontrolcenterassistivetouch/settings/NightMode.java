/*
 * Holds a hex color string, an intensity and a previous brightness value, all plain fields with
 * defaults from resetDefaults. ControlCenterSettings creates and resets one in initialize.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NightMode implements Serializable {
    @SerializedName("color")
    @Expose
    private String color;

    @SerializedName("intensity")
    @Expose
    private int intensity;

    @SerializedName("previous_brightness")
    @Expose
    private int previousBrightness;

    public String getColor() {
        return color;
    }

    public int getIntensity() {
        return intensity;
    }

    public int getPreviousBrightness() {
        return previousBrightness;
    }

    public void resetDefaults() {
        color = "fb902e";
        intensity = 40;
        // Stays -1 until setPreviousBrightness stores a value; nothing here bounds intensity or
        // brightness.
        previousBrightness = -1;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPreviousBrightness(int previousBrightness) {
        this.previousBrightness = previousBrightness;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }
}
