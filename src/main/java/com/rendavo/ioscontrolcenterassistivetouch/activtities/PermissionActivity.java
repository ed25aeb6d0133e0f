/*
 * Asks for one runtime permission named in the PERMISSION extra and then finishes, without setting
 * any layout. If the permission is already held or the user grants it, it broadcasts
 * PERMISSON_GRANTED on the app's general action so the component that launched it can carry on. A
 * denial just finishes with no broadcast.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;

public class PermissionActivity extends Activity {

    public static Intent createIntent(Context context, String permission) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("PERMISSION", permission);
        return intent;
    }

    String permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra("PERMISSION");
        requestPermission(permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 10111 matches the request code used in requestPermission. Only the first result is
            // checked because just one permission is requested. An empty result array, as when the
            // request is interrupted, counts as denied.
            case 10111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendPermissionGranted();
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the permission is already granted, the grant broadcast is sent at once and no system
     * dialog appears.
     */
    public void requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{permission}, 10111);
        else {
            sendPermissionGranted();
            finish();
        }
    }

    private void sendPermissionGranted() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "PERMISSON_GRANTED");
        sendBroadcast(intent);
    }
}
