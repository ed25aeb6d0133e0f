/*
 * Ad-close callback that starts the screen from CTFavoriteApplicationActivity.newIntent, with a
 * slide-in-from-right, slide-out-left transition.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenCTFavoriteListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenCTFavoriteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(CTFavoriteApplicationActivity.newIntent(activity));
        // It is placed right after startActivity so it applies to this switch.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
