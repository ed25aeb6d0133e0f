/*
 * Applies a picked color as the selected-button color.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

import top.defaults.colorpicker.ColorPickerPopup;

class ButtonColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    ButtonColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        // The swatch gets a stroked background rather than a flat fill. The settings store the
        // color, and the activity then redraws its row backgrounds from those settings.
        activity.viewButtonSelectedColor.setBackground(DeviceHelper.createStrokedBackground(color));
        activity.settings.setBackgroundButtonSelected(color);
        activity.updateRowBackgrounds();
    }
}
