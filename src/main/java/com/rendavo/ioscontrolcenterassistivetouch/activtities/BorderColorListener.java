/*
 * Stores a picked color as the center color of the settings' background, then asks the activity to
 * refresh its UI so the change appears.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class BorderColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    BorderColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.settings.getBackground().setCenterColor(color);
        activity.refreshUi();
    }
}
