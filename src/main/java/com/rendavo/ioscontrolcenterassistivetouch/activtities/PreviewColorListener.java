/*
 * Applies a picked color as the plain button background. It fills that swatch with the color,
 * saves it in settings, and has the activity redraw its row backgrounds.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class PreviewColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    PreviewColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.viewButtonColor.setBackgroundColor(color);
        activity.settings.setBackgroundButton(color);
        activity.updateRowBackgrounds();
    }
}
