/*
 * Ad-close callback that opens the night mode settings screen from the main activity when proceed
 * runs, sliding in from the right.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.R;

class OpenNightModeListener implements MainActivity.AdCloseCallback {
    final MainActivity activity;

    OpenNightModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        activity.startActivity(NightModeSettingsActivity.createIntent(activity));
        // It is called right after startActivity so the slide applies to this change.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
