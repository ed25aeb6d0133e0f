package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A window manager that refuses overlay windows, as Android does once the user has revoked the
 * app's overlay permission. Use with {@code @Config(shadows = NoOverlayPermission.class)}.
 */
@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
public class NoOverlayPermission extends ShadowWindowManagerImpl {
    @Implementation
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        throw new WindowManager.BadTokenException("Unable to add window -- permission denied for window type 2038");
    }
}
