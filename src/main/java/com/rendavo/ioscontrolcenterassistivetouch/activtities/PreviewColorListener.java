package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class PreviewColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    PreviewColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows and saves the button color, then redraws the row backgrounds.
     */
    @Override
    public void a(int color) {
        activity.viewButtonColor.setBackgroundColor(color);
        activity.settings.setButtonColor(color);
        activity.updateRowBackgrounds();
    }
}
