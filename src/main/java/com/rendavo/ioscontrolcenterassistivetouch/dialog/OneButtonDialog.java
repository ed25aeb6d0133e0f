/*
 * Single-button notice dialog that shows a caller-supplied title and message with an OK button.
 * Back presses and outside taps cannot close it, and OK only calls the listener. The listener must
 * therefore be set before the tap and is responsible for dismissing the dialog.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.R;

public class OneButtonDialog extends Dialog {
    private OneButtonListener listener;
    private String title;
    private String message;

    public OneButtonDialog(Activity activity, String title, String message) {
        super(activity);
        this.title = title;
        this.message = message;
    }

    public void setListener(OneButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_one_button);
        TextView txtTitleTurnOn = findViewById(R.id.txt_title_turn_on);
        TextView txtMessage = findViewById(R.id.txt_message);
        TextView txtOk = findViewById(R.id.txt_ok);

        txtOk.setText(R.string.str_ok);

        txtTitleTurnOn.setText(title);
        txtMessage.setText(message);
        // The listener field is read when OK is clicked, not when the dialog is built.
        txtOk.setOnClickListener(v -> listener.onConfirm());
    }

    public interface OneButtonListener {
        void onConfirm();
    }
}
