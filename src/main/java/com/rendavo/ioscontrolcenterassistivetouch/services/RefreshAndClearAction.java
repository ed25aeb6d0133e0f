/*
 * Permission callback that toggles the flashlight through CTService, then clears the service's
 * pending callback.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

class RefreshAndClearAction implements CTService.PermissionCallback {
    final CTService service;

    RefreshAndClearAction(CTService service) {
        this.service = service;
    }

    @Override
    public void onGranted() {
        service.toggleFlashlight();
        service.pendingPermission = null;
    }
}
