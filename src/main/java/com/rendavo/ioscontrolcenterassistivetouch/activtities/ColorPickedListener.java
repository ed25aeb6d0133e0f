/*
 * Handles the confirm click of the color picker dialog by sending the picked color, as hex, to the
 * activity's selectColor.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.DialogInterface;

import com.flask.colorpicker.builder.ColorPickerClickListener;

class ColorPickedListener implements ColorPickerClickListener {
    final AColorActivity activity;

    ColorPickedListener(AColorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int intColor, Integer[] allColors) {
        // Integer.toHexString gives lowercase hex with no leading "#" and no padding, so
        // 0xFF00A0FF becomes "ff00a0ff".
        activity.selectColor(null, Integer.toHexString(intColor));
    }
}
