/*
 * Ad-close callback that opens the screen from PremiumActivity.createIntent when proceed runs,
 * with a slide-in-from-right, slide-out-left transition.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenPremiumListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenPremiumListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(PremiumActivity.createIntent(activity));
        // This runs immediately after startActivity so it affects this transition.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
