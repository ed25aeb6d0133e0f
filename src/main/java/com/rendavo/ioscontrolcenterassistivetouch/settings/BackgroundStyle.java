/*
 * Bundles the control center background choices: whether to use a plain color, an image, a
 * gradient or the iOS image, together with the colors and image reference each one needs.
 * resetDefaults gives every field a starting value. Each setter assigns one field, so setting one
 * flag never clears another; nothing here keeps the flags consistent with each other.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BackgroundStyle implements Serializable{
    @SerializedName("is_use_background_color")
    @Expose
    private boolean isUseBackgroundColor;

    /**
     * Stored as an int, unlike the hex string in BackgroundConfig.
     */
    @SerializedName("background_color")
    @Expose
    private int backgroundColor;

    @SerializedName("background_image")
    @Expose
    private String backgroundImage;

    @SerializedName("is_gradient")
    @Expose
    private boolean isGradient;

    @SerializedName("is_image_ios")
    @Expose
    private boolean isImageIos;

    /**
     * Set to -1 by resetDefaults; setRandomImage accepts any int.
     */
    @SerializedName("random_image")
    @Expose
    private int randomImage;

    @SerializedName("start_color")
    @Expose
    private int startColor;

    @SerializedName("center_color")
    @Expose
    private int centerColor;

    @SerializedName("end_color")
    @Expose
    private int endColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * May be null, as resetDefaults leaves it.
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setUseBackgroundColor(boolean isBackgroundColor) {
        this.isUseBackgroundColor = isBackgroundColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public void setStartColor(int backgroundStartColor) {
        this.startColor = backgroundStartColor;
    }

    public int getStartColor() {
        return startColor;
    }

    public boolean isGradient() {
        return isGradient;
    }

    public boolean isImageIos() {
        return isImageIos;
    }

    public boolean isUseBackgroundColor() {
        return isUseBackgroundColor;
    }

    public void resetDefaults() {
        isUseBackgroundColor = false;
        // Long.parseLong is needed because values such as ffa5abaa exceed Integer.MAX_VALUE and
        // would make Integer.parseInt throw. The int cast keeps the low 32 bits, so each of these
        // colors becomes a negative int.
        backgroundColor = (int) Long.parseLong("ffa5abaa", 16);
        // isImageIos is the only flag that resetDefaults leaves true, and backgroundImage is
        // cleared to null.
        backgroundImage = null;
        isGradient = false;
        isImageIos = true;
        randomImage = -1;
        startColor = (int) Long.parseLong("ff2a4656", 16);
        centerColor = (int) Long.parseLong("ff6fe4de", 16);
        endColor = (int) Long.parseLong("ffeab98b", 16);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCenterColor(int backgroundCenter) {
        this.centerColor = backgroundCenter;
    }

    public int getCenterColor() {
        return centerColor;
    }

    public void setRandomImage(int backgroundRandomImageIndex) {
        this.randomImage = backgroundRandomImageIndex;
    }

    public int getRandomImage() {
        return randomImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setImageIos(boolean isImageIos) {
        this.isImageIos = isImageIos;
    }

    public void setEndColor(int backgroundEndColor) {
        this.endColor = backgroundEndColor;
    }

    public void setGradient(boolean gradient) {
        this.isGradient = gradient;
    }
}
