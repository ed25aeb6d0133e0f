/*
 * Brush dialog listener for the screenshot editor. Applying clears the other tool buttons, selects
 * the clicked one, stores the brush color and size on the activity, applies them and closes the
 * dialog. Cancelling only closes the dialog.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.dialog.BrushDialog;

class CropSizeSelectListener implements BrushDialog.BrushListener {
    final CropScreenShotActivity activity;
    final View view;
    final BrushDialog dialog;

    CropSizeSelectListener(CropScreenShotActivity activity, View view, BrushDialog dialog) {
        this.activity = activity;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onApply(int color, int size) {
        activity.deselectToolButtons();
        view.setSelected(true);
        activity.brushColor = color;
        activity.brushSize = size;
        // This runs after both fields are set, so it sees the new color and size together.
        activity.applyBrushSettings();
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
