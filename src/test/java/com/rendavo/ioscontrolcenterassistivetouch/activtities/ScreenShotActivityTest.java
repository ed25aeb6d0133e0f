/*
 * Covers the two ways ScreenShotActivity closes without a capture. In the first, the storage
 * permission is refused; in the second, it is granted but the consent screen is cancelled.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The ways out of the screenshot consent screen other than a granted capture. */
public class ScreenShotActivityTest extends AppTest {

    @Test
    public void refusedStorageOrConsentCloseItWithoutCapture() {
        Activity activity = Robolectric.buildActivity(ScreenShotActivity.class, ScreenShotActivity.createIntent(app)).setup().get();
        // Takes the consent request started at launch off the queue, so the later null check sees
        // only what the refusal started.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        // Answers the permission prompt with a denial for the one requested permission.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(ScreenShotActivity.class, ScreenShotActivity.createIntent(app)).setup().get();
        // Returns RESULT_CANCELED with no data to the consent request the activity started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // No broadcast was sent, which shows no capture went on.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
