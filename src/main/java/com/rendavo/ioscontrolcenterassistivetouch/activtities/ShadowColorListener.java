package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class ShadowColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    ShadowColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the stored shadow color in the color style, then refreshes the activity's UI.
     */
    @Override
    public void a(int color) {
        activity.settings.getColorStyle().setShadowColor(color);
        activity.refreshUi();
    }
}
