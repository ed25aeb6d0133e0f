package com.rendavo.ioscontrolcenterassistivetouch.services;

/**
 * Permission callback that toggles the hotspot, then clears the pending callback.
 */
class ClearHandlerAction implements CTService.PermissionCallback {
    final CTService service;

    ClearHandlerAction(CTService service) {
        this.service = service;
    }

    @Override
    public void onGranted() {
        service.state.setHotspotEnabled(!service.hotspotTile.isSelected());
        service.pendingPermission = null;
    }
}
