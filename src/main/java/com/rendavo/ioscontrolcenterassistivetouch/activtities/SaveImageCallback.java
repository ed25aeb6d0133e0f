/*
 * Save listener for the screenshot editor. On success it has the media scanner index the image at
 * the activity's screenShotPath and closes the editor. On failure it shows a long toast and leaves
 * the editor open, so the user can try again.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.rendavo.ioscontrolcenterassistivetouch.R;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.io.File;

class SaveImageCallback implements PhotoEditor.OnSaveListener {
    final CropScreenShotActivity activity;

    SaveImageCallback(CropScreenShotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String s) {
        // The scan uses the activity's path, not the path s passed in, so both must name the same
        // file.
        MediaScannerConnection.scanFile(activity, new String[]{activity.screenShotPath}, new String[]{"image/png"}, null);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(activity.screenShotPath))));
        activity.finish();
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(activity, activity.getString(R.string.fail_to_save_your_image), Toast.LENGTH_LONG).show();
    }
}
