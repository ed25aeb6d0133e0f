/*
 * Ad-close callback that opens the recorded video list from ListVideoActivity.newIntent, with a
 * slide-in-from-right, slide-out-left transition.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenVideoListListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenVideoListListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(ListVideoActivity.newIntent(activity));
        // It is called right after startActivity so the slide applies to this screen.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
