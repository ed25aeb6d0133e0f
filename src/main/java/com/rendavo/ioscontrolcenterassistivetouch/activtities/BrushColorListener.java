package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class BrushColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    BrushColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the stored brush color in the color style, then refreshes the activity's UI.
     */
    @Override
    public void a(int color) {
        activity.settings.getColorStyle().setBrushColor(color);
        activity.refreshUi();
    }
}
