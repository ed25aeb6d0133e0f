/*
 * Shows a RateDialog over a transparent window and counts each display in the OPEN_RATE_ME_COUNT
 * preference. A launch with an empty action is redirected to MainActivity's home intent instead.
 * isVisible is true between onStart and onStop.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.rendavo.ioscontrolcenterassistivetouch.dialog.RateDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

public class RateActivity extends Activity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RateActivity.class);
        intent.setAction("OPEN_RATE_ME");
        return intent;

    }

    public static boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(getIntent().getAction())) {
            startActivity(MainActivity.createHomeIntent(this));
            finish();
            return;
        }
        // The count defaults to 1 when the preference is absent, so the first showing stores 2 and
        // the next stores 3.
        int count = (int) PrefsHelper.get("OPEN_RATE_ME_COUNT", 1);
        PrefsHelper.put("OPEN_RATE_ME_COUNT", count + 1);


        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (TextUtils.isEmpty(getIntent().getAction())) {
            startActivity(MainActivity.createHomeIntent(this));
            finish();
            return;
        }

        RateDialog dialog = new RateDialog(this);
        dialog.show();
    }

    @Override
    protected void onStart() {
        isVisible = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
}
