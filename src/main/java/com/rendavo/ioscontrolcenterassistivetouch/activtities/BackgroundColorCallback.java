/*
 * Color picker observer that stores the chosen color as the background color in the activity's
 * settings, then asks the activity to refresh its UI.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class BackgroundColorCallback extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;
    BackgroundColorCallback(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int newColor) {
        activity.settings.getBackground().setBackgroundColor(newColor);
        activity.refreshUi();
    }
}
