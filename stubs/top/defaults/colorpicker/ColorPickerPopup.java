// Stand-in for duanhong169 ColorPicker's ColorPickerPopup: an AlertDialog (not a PopupWindow) with a
// ColorPickerView started at the initial colour, optional brightness and alpha bars, an optional
// swatch/hex value, and OK / Cancel. OK hands the chosen ARGB colour to the observer; the colour
// stays the initial one until the user moves something.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPopup {

    public abstract static class ColorPickerObserver implements ColorObserver {
        public abstract void onColorPicked(int color);

        @Override
        public final void onColor(int color, boolean fromUser, boolean shouldPropagate) {
        }
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.WHITE;
        private boolean enableBrightness;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            this.initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            this.enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            this.enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            this.okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            this.cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            this.showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            this.showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    private final Builder options;
    private int wheelColor;
    private int brightness;
    private int alpha;
    private boolean changed;

    private ColorPickerPopup(Builder options) {
        this.options = options;
    }

    /** Shows the picker; the parent view is not used as an anchor, the picker is a dialog. */
    public void show(View parent, ColorPickerObserver observer) {
        Context context = options.context;
        float[] hsv = new float[3];
        Color.colorToHSV(options.initialColor, hsv);
        wheelColor = options.initialColor;
        brightness = Math.round(hsv[2] * 255);
        alpha = Color.alpha(options.initialColor);
        changed = false;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        ColorPickerView picker = new ColorPickerView(context);
        picker.setInitialColor(options.initialColor);
        layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        Runnable refresh = () -> {
            int color = pickedColor();
            if (options.showIndicator) {
                indicator.setBackgroundColor(color);
                indicator.setTextColor(hsvValue(color) > 0.6f && Color.alpha(color) > 128 ? Color.BLACK : Color.WHITE);
            }
            if (options.showValue) {
                indicator.setText(String.format("#%08X", color));
            }
        };
        picker.subscribe((color, fromUser, propagate) -> {
            if (fromUser) {
                wheelColor = color;
                if (!options.enableBrightness) {
                    brightness = 255;
                }
                changed = true;
                refresh.run();
            }
        });
        // In the library, the brightness and alpha sliders sit inside ColorPickerView and count in
        // its getColor(). In this stub they are SeekBars that the popup adds, so picker.getColor()
        // holds only the wheel colour at full brightness.
        if (options.enableBrightness) {
            addBar(layout, "Brightness", brightness, value -> brightness = value, refresh);
        }
        if (options.enableAlpha) {
            addBar(layout, "Alpha", alpha, value -> alpha = value, refresh);
        }
        if (options.showIndicator || options.showValue) {
            layout.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            refresh.run();
        }

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(options.okTitle, (dialog, which) -> observer.onColorPicked(pickedColor()))
                .setNegativeButton(options.cancelTitle, null)
                .show();
    }

    private interface IntSetter {
        void set(int value);
    }

    private void addBar(LinearLayout layout, String label, int start, IntSetter setter, Runnable refresh) {
        TextView title = new TextView(layout.getContext());
        title.setText(label);
        layout.addView(title);
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(255);
        bar.setProgress(start);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setter.set(progress);
                    changed = true;
                    refresh.run();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static float hsvValue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    /** The initial colour until the user changes something; then wheel hue/saturation + bars. */
    private int pickedColor() {
        if (!changed) {
            return options.initialColor;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(wheelColor, hsv);
        hsv[2] = brightness / 255f;
        return Color.HSVToColor(options.enableAlpha ? alpha : 0xFF, hsv);
    }
}
