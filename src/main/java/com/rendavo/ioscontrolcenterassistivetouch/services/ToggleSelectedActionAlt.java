package com.rendavo.ioscontrolcenterassistivetouch.services;

/**
 * Permission callback that flips the Bluetooth tile's selection, stores it in state, then clears
 * the pending callback.
 */
class ToggleSelectedActionAlt implements CTService.PermissionCallback {
    final CTService service;

    ToggleSelectedActionAlt(CTService service) {
        this.service = service;
    }

    @Override
    public void onGranted() {
        service.bluetoothTile.setSelected(!service.bluetoothTile.isSelected());
        service.state.setBluetoothEnabled(service.bluetoothTile.isSelected());
        service.pendingPermission = null;
    }
}
