/*
 * Passes a color picked in the popup to the activity: it paints the home-bar swatch, stores the
 * color in settings, then empties and rebuilds the home-bar preview so the preview shows it.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import top.defaults.colorpicker.ColorPickerPopup;

class BackgroundColorListener extends ColorPickerPopup.ColorPickerObserver {
    final CTApprearanceActivity activity;

    BackgroundColorListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorPicked(int color) {
        activity.viewHomeBarColor.setBackgroundColor(color);
        activity.settings.setHomeBarColor(color);
        activity.previewHomeBar.removeAllViews();
        activity.rebuildPreview();
    }
}
