/*
 * Two-button confirmation dialog that shows a caller-supplied title and message. Back presses and
 * outside taps cannot close it, and neither button dismisses it. The ConfirmListener therefore
 * decides what happens and must close the dialog. The button labels are always the app's cancel
 * and OK strings.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.rendavo.ioscontrolcenterassistivetouch.R;

public class ConfirmDialog extends Dialog {
    private ConfirmListener listener;
    private String title;
    private String message;

    public ConfirmDialog(Activity activity, String title, String message) {
        super(activity);
        this.title = title;
        this.message = message;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain the title, message, cancel and OK views looked up below.
        setContentView(R.layout.layout_dialog);
        TextView txtTitleTurnOn = findViewById(R.id.txt_title_turn_on);
        TextView txtMessage = findViewById(R.id.txt_message);
        TextView txtCancel = findViewById(R.id.txt_cancel);
        TextView txtOk = findViewById(R.id.txt_ok);

        txtCancel.setText(R.string.cancel);
        txtOk.setText(R.string.str_ok);

        txtTitleTurnOn.setText(title);
        txtMessage.setText(message);
        // The listener field is read at click time, so setListener may run any time before the
        // first tap.
        txtOk.setOnClickListener(v -> listener.onConfirm());
        txtCancel.setOnClickListener(v -> listener.onCancel());
    }


    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
