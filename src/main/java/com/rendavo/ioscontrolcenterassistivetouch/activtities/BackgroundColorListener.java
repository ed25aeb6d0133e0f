package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.f_2;

class BackgroundColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    BackgroundColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the swatch and the saved color, then clears the home bar preview so rebuildPreview
     * starts from an empty container.
     */
    @Override
    public void a(int color) {
        activity.viewHomeBarColor.setBackgroundColor(color);
        activity.settings.setHomeBarColor(color);
        activity.previewHomeBar.removeAllViews();
        activity.rebuildPreview();
    }
}
