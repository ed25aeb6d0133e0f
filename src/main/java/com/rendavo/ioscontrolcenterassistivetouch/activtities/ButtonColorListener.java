package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

import top.defaults.colorpicker.f_2;

class ButtonColorListener extends f_2.e_2 {
    final CTApprearanceActivity activity;

    ButtonColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    /**
     * The selected-color swatch uses a stroked background, and the color is saved before the row
     * backgrounds are redrawn.
     */
    @Override
    public void a(int color) {
        activity.viewButtonSelectedColor.setBackground(DeviceHelper.createStrokedBackground(color));
        activity.settings.setButtonSelectedColor(color);
        activity.updateRowBackgrounds();
    }
}
