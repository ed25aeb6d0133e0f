/*
 * Confirm dialog listener for the main screen. Both buttons dismiss the dialog, and confirming
 * then has the activity open the notification settings.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import com.rendavo.ioscontrolcenterassistivetouch.dialog.ConfirmDialog;

class MainDialogListener implements ConfirmDialog.ConfirmListener {
    final MainActivity activity;
    final ConfirmDialog dialog;

    MainDialogListener(MainActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        activity.openNotificationSettings();
    }
}
