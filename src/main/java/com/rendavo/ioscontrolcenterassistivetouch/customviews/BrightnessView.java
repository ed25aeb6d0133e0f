/*
 * A full-screen overlay holds a brightness slider plus night-shift and auto-brightness buttons.
 * All user actions go out through one BrightnessListener. The constructor first inflates the
 * layout and seeds the slider from current device or night-mode state. Only after that does it
 * attach the listeners. Because of that order, the initial setProgress calls happen while no
 * listener is set and are never reported.
 */
package com.rendavo.ioscontrolcenterassistivetouch.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

public class BrightnessView extends RelativeLayout {
    SeekBar seekBarBrightness;
    ImageView imgAutoBrightness, imgStatusIndicator, imgNightShift;
    BrightnessListener listener;
    /**
     * The slider's share of the screen width, used below to derive its corner radius.
     */
    float widthRatio = 0.28f;

    public ImageView getImgAutoBrightness() {
        return imgAutoBrightness;
    }

    public ImageView getImgStatusIndicator() {
        return imgStatusIndicator;
    }

    public SeekBar getSeekBarBrightness() {
        return seekBarBrightness;
    }

    public BrightnessView(Context context) {
        super(context);
        initViews(context);
        bindListeners();
    }

    private void initViews(Context context) {
        // The inflated layout fills this view, and the findViewById calls after it search inside
        // it.
        View backgroundView = inflate(context, R.layout.layout_brightness, null);
        this.addView(backgroundView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imgStatusIndicator = findViewById(R.id.imageView2);
        seekBarBrightness = findViewById(R.id.seekbar_brightness);
        imgNightShift = findViewById(R.id.imageView3);
        imgAutoBrightness = findViewById(R.id.imageView4);

        DeviceHelper deviceHelper = new DeviceHelper(context);

        ControlCenterSettings settings = ControlCenterSettings.load(context);
        // The static night-mode flag is read once, at construction. In night mode the slider edits
        // the night-mode intensity on a 0–220 scale. Otherwise it edits screen brightness on the
        // 0–255 scale.
        if (CTService.nightModeOn) {
            seekBarBrightness.setMax(220);
            seekBarBrightness.setProgress(settings.getNightMode().getIntensity());
        } else {
            seekBarBrightness.setMax(255);
            seekBarBrightness.setProgress(deviceHelper.getScreenBrightness());
        }

        // A stored screen width of 0 means none was saved, and the radius from settings is kept.
        // The cast applies to the product before the integer division: 1080 × 0.28 = 302.4, cast
        // to 302, then 302 / 3 = 100.
        int screenWidth = (int) PrefsHelper.get("SCREEN_WIDTH", 0);
        int radius = settings.getButtonRadius();

        if (screenWidth != 0) {
            radius = (int) (screenWidth * widthRatio) / 3;
        }
        // The same radius is used for the progress drawable and the pressed-state background, so
        // their corners match.
        seekBarBrightness.setProgressDrawable(DeviceHelper.createSliderDrawable(context, settings.getBackgroundButton(), radius));
        seekBarBrightness.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), radius));

        // The button's selected state shows the device's current auto-brightness mode. Later
        // changes arrive through setButtonAutoBrightness.
        if (deviceHelper.isBrightnessModeAuto()) {
            imgAutoBrightness.setSelected(true);
        } else {
            imgAutoBrightness.setSelected(false);
        }


    }

    public void setButtonAutoBrightness(boolean status) {
        imgAutoBrightness.setSelected(status);
    }

    public void setButtonNightShift(boolean status) {
        imgNightShift.setSelected(status);
    }

    /**
     * Only one listener is held; setting another replaces it, and null silences all callbacks.
     */
    public void setOnChangeBrighnessListenter(BrightnessListener listenter) {
        listener = listenter;
    }

    private void onAutoBrightnessClicked() {
        if (listener != null) {
            listener.onAutoBrightnessClicked();
        }
    }

    private void onNightShiftClicked() {
        if (listener != null) {
            listener.onNightShiftClicked();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // A tap on the main layout, outside the controls that handle their own clicks, asks the
        // listener to dismiss the overlay.
        findViewById(R.id.layout_main).setOnClickListener(v -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });

        imgNightShift.setOnClickListener(v -> {
            onNightShiftClicked();
        });
        imgAutoBrightness.setOnClickListener(v -> {
            onAutoBrightnessClicked();
        });
        // Returning false leaves the SeekBar's own touch handling intact; this only scales it to
        // 1.1 on press and back to 1.0 on release or cancel.
        seekBarBrightness.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate()
                            .scaleY(1.1f)
                            .scaleX(1.1f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate()
                            .scaleY(1.0f)
                            .scaleX(1.0f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator());
                    break;
            }
            return false;
        });
        // Every progress change is forwarded, whether or not it came from the user. The raw 0–220
        // or 0–255 value is passed on unchanged.
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onBrightnessChanged(progress);
                }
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
     * Callbacks from this view, all delivered on the UI thread from click, touch and seek-bar
     * events.
     */
    public interface BrightnessListener {
        void onNightShiftClicked();

        void onBrightnessChanged(int brightness);

        void onAutoBrightnessClicked();

        void onDismiss();
    }
}
