package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class BorderColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    BorderColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the stored border color in the color style, then refreshes the activity's UI.
     */
    @Override
    public void a(int color) {
        activity.settings.getColorStyle().setBorderColor(color);
        activity.refreshUi();
    }
}
