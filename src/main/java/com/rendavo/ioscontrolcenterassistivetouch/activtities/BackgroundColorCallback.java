package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class BackgroundColorCallback extends f_2.e_2 {
    final CTApprearanceActivity activity;
    BackgroundColorCallback(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int newColor) {
        activity.settings.getBackground().setColor(newColor);
        activity.refreshUi();
    }
}
