/*
 * Star-rating prompt with a transparent window that cannot be cancelled by back or outside taps. A
 * zero rating is rejected with a toast, and the dialog stays open. Any other rating sets the
 * OPEN_RATE_ME preference to false, then opens the store page or shows a thanks toast, and
 * finishes the host activity. Cancel finishes the activity and leaves the preference untouched.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

public class RateDialog extends Dialog {
    private Activity activity;

    public RateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rate);
        RatingBar ratingBar = findViewById(R.id.ratingBar3);
        TextView txtCancel = findViewById(R.id.txt_cancel);
        TextView txtOk = findViewById(R.id.txt_ok);
        txtOk.setOnClickListener(v -> {
            // The toast sits at the top, offset 100 px down, and the early return keeps the dialog
            // open for another try.
            if (ratingBar.getRating() == 0) {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.please_give_5_star), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
                return;
            }
            // This is written before the rating is split, so both high and low ratings clear it.
            PrefsHelper.put("OPEN_RATE_ME", false);
            // For example, 4 or 5 stars opens the store page, while 3 stars or less shows the
            // thanks toast instead.
            if (ratingBar.getRating() >= 4) {
                DeviceHelper.openAppStorePage(activity);
            } else {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.thanks_for_your_feed_back), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            }
            // Both paths end by finishing the host activity rather than dismissing the dialog.
            activity.finish();
        });
        txtCancel.setOnClickListener(v -> activity.finish());
    }
}
