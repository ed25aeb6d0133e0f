/*
 * Ad-close callback that opens the screen from ScreenRecordedSettingActivity.createIntent when
 * proceed runs, sliding in from the right.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenScreenRecordListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenScreenRecordListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(ScreenRecordedSettingActivity.createIntent(activity));
        // It must follow startActivity directly to set this transition's animation.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
