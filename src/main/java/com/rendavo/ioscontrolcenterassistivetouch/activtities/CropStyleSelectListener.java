/*
 * Text tool dialog listener for the screenshot editor. Applying selects the clicked tool button
 * alone, records the text color as the activity's brush color, adds the text to the photo editor
 * and closes the dialog. Cancel only closes it.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.dialog.TextToolDialog;

class CropStyleSelectListener implements TextToolDialog.TextToolListener {
    final CropScreenShotActivity activity;
    final View view;
    final TextToolDialog dialog;

    CropStyleSelectListener(CropScreenShotActivity activity, View view, TextToolDialog dialog) {
        this.activity = activity;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onApply(String text, int textColor) {
        // Clearing all tool buttons first means the view selected next is the only one shown as
        // selected.
        activity.deselectToolButtons();
        view.setSelected(true);
        activity.brushColor = textColor;
        activity.photoEditor.addText(text, textColor);
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
