/*
 * Screen-recording settings, serialized with Gson. They store small index codes for frame rate and
 * bit rate and translate them to fps, bits per second and display labels.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecordSettings {

    /**
     * The Expose and SerializedName annotations set the JSON keys Gson reads and writes.
     */
    @Expose
    @SerializedName("frame_rate")
    private int frameRate;

    @Expose
    @SerializedName("bit_rate")
    private int bitRate; // 0-1mbps, 1-2mbps, 2-3mbps, 3-5mbps, 4-7mbps, 5-10mbps, 6-15mbps

    @Expose
    @SerializedName("is_enable_sound")
    private Boolean soundEnabled;

    public int getBitRate() {
        return this.bitRate;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Maps the index codes: 0→1M, 1→2M, 2→3M, 3→5M, 4→7M, 5→10M, 6→15M bits per second. Any other
     * value falls back to 5,000,000. For example, bitRate 4 returns 7,000,000.
     */
    public int getBitRateBps() {
        int i = this.bitRate;
        if (i == 0) {
            return 1000000;
        }
        if (i == 1) {
            return 2000000;
        }
        if (i != 2) {
            return i != 3 ? i != 4 ? i != 5 ? i != 6 ? 5000000 : 15000000 : 10000000 : 7000000 : 5000000;
        }
        return 3000000;
    }

    /**
     * 0→24 fps, 1→30 fps, 2→60 fps, and any other value gives 30 fps.
     */
    public int getFrameRateFps() {
        int i = this.frameRate;
        if (i == 0) {
            return 24;
        }
        return i != 1 ? i != 2 ? 30 : 60 : 30;
    }

    public boolean isSoundEnabled() {
        if (this.soundEnabled == null) {
            return true;
        }
        return soundEnabled;
    }

    /**
     * The defaults are index 1 (30 fps) and index 3 (5 Mbps), with sound on.
     */
    public void resetDefaults() {
        this.frameRate = 1;
        this.bitRate = 3;
        this.soundEnabled = true;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * The label arrays line up with the index codes. An index outside them throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getFrameRateLabel(int i) {
        return (String) getFrameRateLabels()[i];
    }

    public String getBitRateLabel(int i) {
        return (String) getBitRateLabels()[i];
    }

    /**
     * A new array is built on each call.
     */
    public CharSequence[] getBitRateLabels() {
        return new CharSequence[]{"1 Mbps", "2 Mbps", "3 Mbps", "5 Mbps", "7 Mbps", "10 Mbps", "15 Mbps"};
    }

    public CharSequence[] getFrameRateLabels() {
        return new CharSequence[]{"24 fps", "30 fps", "60 fps"};
    }
}
