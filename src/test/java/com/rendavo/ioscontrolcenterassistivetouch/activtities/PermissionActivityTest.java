/*
 * Checks that a control centre tile that needs the Bluetooth permission hands the request to
 * PermissionActivity and carries out its action only once the permission is granted. The Bluetooth
 * tile is read from the running CTService. Each tap must open PermissionActivity, which asks for
 * Bluetooth first and stays open until the result arrives. A denied result finishes it and leaves
 * the tile's selection as it was; a granted result finishes it and flips the selection.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

public class PermissionActivityTest extends AppTest {

    /**
     * Clicks the tile and builds PermissionActivity from the very intent the tap started.
     */
    private PermissionActivity ask(View tile) {
        tile.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // The first permission requested must be Bluetooth, and the activity must wait for the
        // answer rather than finish.
        assertEquals(Manifest.permission.BLUETOOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        return activity;
    }

    @Test
    public void grantedPermissionLetsTheControlCentreRunItsPendingAction() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);
        CTService ct = Robolectric.buildService(CTService.class).create().startCommand(0, 1).get();
        idle();

        // the Bluetooth tile without the Bluetooth permission asks for it; a refusal changes nothing
        View tile = (View) Probe.field(ct, "bluetoothTile");
        boolean selected = tile.isSelected();
        PermissionActivity refused = ask(tile);
        refused.onRequestPermissionsResult(10111, new String[]{Manifest.permission.BLUETOOTH},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(refused.isFinishing());
        assertEquals(selected, tile.isSelected());

        PermissionActivity activity = ask(tile);
        // Granted on the application as well as reported in the result passed to the callback.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        activity.onRequestPermissionsResult(10111, new String[]{Manifest.permission.BLUETOOTH},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(!selected, tile.isSelected());
    }
}
