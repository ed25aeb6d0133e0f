/*
 * Permission callback that flips the Bluetooth tile's selection, saves the new selection as the
 * Bluetooth setting, then clears the service's pending callback.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

class ToggleSelectedAction implements CTService.PermissionCallback {
    final CTService service;

    ToggleSelectedAction(CTService service) {
        this.service = service;
    }

    @Override
    public void onGranted() {
        service.bluetoothTile.setSelected(!service.bluetoothTile.isSelected());
        service.state.setBluetoothEnabled(service.bluetoothTile.isSelected());
        service.pendingPermission = null;
    }
}
