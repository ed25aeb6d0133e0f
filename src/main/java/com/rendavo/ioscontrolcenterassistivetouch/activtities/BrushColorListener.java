/*
 * Stores a picked color as the start color of the settings' background, then asks the activity to
 * refresh its UI so the change appears.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class BrushColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    BrushColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.settings.getBackground().setStartColor(color);
        activity.refreshUi();
    }
}
