/*
 * One-button dialog listener for the main screen. Confirming turns the control center and
 * assistive touch switches on, restarts the controller by stopping and then starting it, and
 * dismisses the dialog.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.dialog.OneButtonDialog;

class ResetConfirmListener implements OneButtonDialog.OneButtonListener {
    final MainActivity activity;
    final OneButtonDialog dialog;

    ResetConfirmListener(MainActivity activity, OneButtonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        activity.controlCenterSwitch.setChecked(true);
        activity.assistiveTouchSwitch.setChecked(true);
        activity.stopController();
        activity.startController();
        dialog.dismiss();
    }
}
