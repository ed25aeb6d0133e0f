/*
 * Stores a picked color as the end color of the settings' background, then asks the activity to
 * refresh its UI so the change appears.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class ShadowColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    ShadowColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.settings.getBackground().setEndColor(color);
        activity.refreshUi();
    }
}
