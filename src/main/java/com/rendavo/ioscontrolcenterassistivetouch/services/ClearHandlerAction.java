package com.rendavo.ioscontrolcenterassistivetouch.services;

/**
 * Permission callback that only drops panelTouchListener; pendingPermission stays unchanged.
 */
class ClearHandlerAction implements CTService.PermissionCallback {
    final CTService service;

    ClearHandlerAction(CTService service) {
        this.service = service;
    }

    @Override
    public void onGranted() {
        service.panelTouchListener = null;
    }
}
