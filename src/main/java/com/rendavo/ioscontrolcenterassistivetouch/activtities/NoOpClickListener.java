/*
 * Dialog click listener whose handler does nothing, so it holds no state and has no effect.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(AColorActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
