/*
 * Bridges a service to the system screen-capture consent. A service builds the launch intent with
 * createIntent, which tags which service asked and sets the static captureRequested flag. onCreate
 * then asks for storage write permission if needed, followed by the capture consent. A granted
 * consent is rebroadcast under the app's action with a command chosen for the requesting service,
 * and the screen finishes on every path. Only a launch through createIntent gets past onCreate;
 * onDestroy clears the flag, so a recreated instance just finishes.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

public class ScreenShotActivity extends AppCompatActivity {
    private MediaProjectionManager projectionManager;
    /**
     * Static, so it is shared by every instance. createIntent sets it to true, onDestroy sets it
     * to false, and onCreate reads it.
     */
    static boolean captureRequested = false;


    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ScreenShotActivity.class);
        // Stays null when the context is neither AService nor CTService, and then no extra is
        // added.
        String requestClass = null;
        if (context instanceof AService) {
            requestClass = AService.class.getSimpleName();
        } else if (context instanceof CTService) {
            requestClass = CTService.class.getSimpleName();
        }
        if (!TextUtils.isEmpty(requestClass)) {
            // The key is this class's simple name, and onActivityResult reads the same key to
            // choose the command.
            intent.putExtra(ScreenShotActivity.class.getSimpleName(), requestClass);
        }
        captureRequested = true;
        return intent;
    }


    private void requestProjection() {
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 59706 must equal the value checked in onActivityResult, or the consent
        // result is ignored and the screen just finishes.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 59706);
    }

    public void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 112 is matched in onRequestPermissionsResult, which continues to
            // requestProjection only on a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        } else {
            requestProjection();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted projection is forwarded. Any result closes this screen.
        if (requestCode == 59706 && resultCode == Activity.RESULT_OK) {
            // Reuses the consent result intent, which carries the projection grant, as the
            // broadcast by giving it the app's action.
            data.setAction(getString(R.string.package_app) + ".ACTION");

            String requestClass = getIntent().getStringExtra(ScreenShotActivity.class.getSimpleName());
            if (requestClass.equals(AService.class.getSimpleName())) {
                data.putExtra(".ACTION", "A_START_SCREEN_SHOT");
            } else if (requestClass.equals(CTService.class.getSimpleName())) {
                data.putExtra(".ACTION", "CT_START_SCREEN_SHOT");
            }
            // Always RESULT_OK here, since the enclosing test requires it.
            data.putExtra("RESULT_CODE", resultCode);

            sendBroadcast(data);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch that did not go through createIntent, or a recreation after onDestroy reset the
        // flag, finishes at once.
        if (captureRequested) {
            checkStoragePermission();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // disallow recreate this activity
        captureRequested = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112:
                // An empty grantResults array counts as a denial and closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestProjection();
                } else {
                    finish();
                }
                break;
        }
    }
}
