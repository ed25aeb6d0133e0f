/*
 * Non-cancellable dialog for choosing a brush color and a progress value from 0 to 100. The
 * constructor seeds both values. The picker subscription keeps the color field current as the user
 * drags. OK reports that color together with the seek bar's progress at tap time. Neither button
 * dismisses the dialog, so the listener must be set before any tap and must close the dialog
 * itself.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.R;

import top.defaults.colorpicker.ColorPickerView;

public class BrushDialog extends Dialog {

    private BrushListener listener;
    private ColorPickerView colorPicker;
    private SeekBar seekBar;
    /**
     * Starts as the constructor's color and is overwritten on every picker change, so it always
     * holds the last color shown.
     */
    private int color;
    private int progress;

    public BrushDialog(Activity activity, int color, int progress) {
        super(activity);
        this.color = color;
        this.progress = progress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tool_brush);
        colorPicker = findViewById(R.id.colorPicker);
        seekBar = findViewById(R.id.seekBar);
        // The seek bar holds values in 0..100, so a seeded progress outside that range is clamped.
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        colorPicker.setInitialColor(color);
        colorPicker.subscribe((newColor, fromUser, propagate) -> {
            this.color = newColor;
        });
        findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            listener.onCancel();
        });
        findViewById(R.id.txt_ok).setOnClickListener(v -> {
            // With no drag, the seeded color is returned unchanged. Progress is read live from the
            // bar instead of from the stored field.
            listener.onApply(color, seekBar.getProgress());
        });
    }

    public void setListener(BrushListener listener) {
        this.listener = listener;
    }

    public interface BrushListener {
        void onCancel();

        void onApply(int color, int progress);
    }

}
