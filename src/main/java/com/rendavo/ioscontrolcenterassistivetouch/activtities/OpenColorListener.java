/*
 * Ad-close callback that starts the color screen from AColorActivity.createIntent when proceed
 * runs, sliding in from the right.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenColorListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenColorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(AColorActivity.createIntent(activity));
        // It follows startActivity directly so this transition uses the slide.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
