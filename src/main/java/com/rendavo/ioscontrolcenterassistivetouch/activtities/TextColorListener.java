/*
 * Applies a picked color as the text color. It puts a stroked swatch in that color, saves the
 * color in settings, and recolors the activity's status text right away.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

import top.defaults.colorpicker.ColorPickerPopup;

class TextColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    TextColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.viewTextColor.setBackground(DeviceHelper.createStrokedBackground(color));
        activity.settings.setTextColor(color);
        activity.txtStatus.setTextColor(color);
    }
}
