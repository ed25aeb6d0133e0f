// Stand-in for QuadFlask colorpicker's ColorPickerDialogBuilder: an AlertDialog whose content is a
// ColorPickerView. There is no alpha slider: showAlphaSlider(false) makes the colour opaque, and
// otherwise the initial colour's alpha is kept. allColors holds just the selected colour.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final ColorPickerView pickerView;
    private int initialColor = Color.WHITE;
    private boolean alphaSlider = true;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        pickerView = new ColorPickerView(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    public ColorPickerDialogBuilder showAlphaSlider(boolean showAlphaSlider) {
        this.alphaSlider = showAlphaSlider;
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        pickerView.setWheelType(wheelType);
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        pickerView.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        pickerView.addOnColorSelectedListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> {
            int color = pickerView.getSelectedColor();
            listener.onClick(dialog, color, new Integer[]{color});
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        // Or-ing 0xFF000000 sets the alpha byte to FF, so 0x80FF0000 becomes 0xFFFF0000. With the
        // slider left on, the stub only keeps the given alpha, whereas the library lets the user
        // change it.
        pickerView.setInitialColor(alphaSlider ? initialColor : initialColor | 0xFF000000);
        FrameLayout frame = new FrameLayout(builder.getContext());
        int pad = (int) (16 * builder.getContext().getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(pickerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        builder.setView(frame);
        return builder.create();
    }
}
