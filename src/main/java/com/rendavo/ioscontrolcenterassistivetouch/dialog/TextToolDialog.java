/*
 * Non-cancellable dialog for entering a text string and choosing its color. The constructor seeds
 * the picker's color, and the subscription keeps the color field in step with the picker. OK hands
 * the trimmed input and that color to TextToolListener. Neither button dismisses the dialog, so
 * the listener must be set before any tap and must close the dialog.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.rendavo.ioscontrolcenterassistivetouch.R;

import top.defaults.colorpicker.ColorPickerView;

public class TextToolDialog extends Dialog {

    private TextToolListener listener;
    private ColorPickerView colorPicker;
    private EditText input;
    private int color;

    public TextToolDialog(Activity activity, int color) {
        super(activity);
        this.color = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tool_text);
        colorPicker = findViewById(R.id.colorPicker);
        input = findViewById(R.id.edt);
        colorPicker.setInitialColor(color);
        // Each picker change overwrites the field, so OK always reports the color last shown.
        colorPicker.subscribe((newColor, fromUser, propagate) -> {
            this.color = newColor;
        });
        findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            listener.onCancel();
        });
        findViewById(R.id.txt_ok).setOnClickListener(v -> {
            // Trimming removes leading and trailing whitespace, so input made only of spaces
            // arrives as an empty string. Nothing here rejects that.
            listener.onApply(input.getText().toString().trim(), color);
        });
    }

    public void setListener(TextToolListener listener) {
        this.listener = listener;
    }

    public interface TextToolListener {
        void onCancel();

        void onApply(String text, int color);
    }

}
