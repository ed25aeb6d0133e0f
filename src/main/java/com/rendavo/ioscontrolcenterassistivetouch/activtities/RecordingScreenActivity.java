/*
 * Gets the user's consent for screen capture and hands it to the rest of the app by broadcast.
 * createIntent sets the static recordingRequested flag; onCreate proceeds only when it is set, and
 * onDestroy clears it. Before asking for capture it requests storage write permission and then
 * audio recording, one at a time. Each grant moves to the next step and any denial finishes. On
 * approval, the capture result Intent is rebroadcast on the app's general action with the
 * requested action name and result code.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;

public class RecordingScreenActivity extends AppCompatActivity {
    /**
     * Set by createIntent before the activity exists. An instance started without it, or after a
     * previous instance's onDestroy, sees false and finishes at once.
     */
    static boolean recordingRequested;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static Intent createIntent(Context context, String actionName) {
        Intent intent = new Intent(context, RecordingScreenActivity.class);
        recordingRequested = true;
        intent.putExtra("SCREEN_RECORDER", actionName);
        return intent;
    }

    private MediaProjectionManager projectionManager;

    private void requestScreenCapture() {
        projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                projectionManager.createScreenCaptureIntent(),
                1234);
    }

    /**
     * Asks for one permission at a time, each with its own request code. The result handler calls
     * back here or into requestScreenCapture, so the steps always run as storage, then audio, then
     * capture.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112
            );
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    121
            );
            return;
        }
        requestScreenCapture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1234 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned data Intent carries the capture grant, so it is reused as the
                // broadcast with the action and extras added. A receiver needs resultCode together
                // with this data to obtain a MediaProjection.
                data.setAction(getString(R.string.package_app) + ".ACTION");
                data.putExtra(".ACTION", actionName);
                data.putExtra("RESULT_CODE", resultCode);
                sendBroadcast(data);
            }
            // Finishes on a cancelled capture too, without broadcasting.
            finish();
        }
    }

    private String actionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (recordingRequested) {
            checkPermissions();
        } else {
            finish();
        }
        // Read after checkPermissions, but it is only used in onActivityResult, which runs later.
        actionName = getIntent().getStringExtra("SCREEN_RECORDER");

    }

    @Override
    protected void onDestroy() {
        recordingRequested = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (112 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            } else {
                finish();
            }
        }
        // A grant here goes straight to capture because storage was already checked before the
        // audio request.
        if (121 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            } else {
                finish();
            }
        }
    }
}
