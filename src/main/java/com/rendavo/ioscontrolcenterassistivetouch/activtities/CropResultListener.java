/*
 * Takes the path of a picked image and opens the uCrop screen on the activity. The crop output
 * goes to the activity's image file, and its shape and size are limited to the screen's
 * proportions and dimensions.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.net.Uri;

import com.yalantis.ucrop.UCrop;

import media.image.picker.ImagePicker;

import java.io.File;
import java.io.IOException;

class CropResultListener implements ImagePicker.Callback {
    final CTApprearanceActivity activity;

    CropResultListener(CTApprearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPicked(String path, int width, int height) {
        // Crop to the screen's aspect ratio, reduced by the greatest common divisor
        int gcd = CTApprearanceActivity.gcd(activity.screenWidth, activity.screenHeight);
        // If creating the file throws, the error is only printed, and the crop still starts with
        // whatever imagePath currently holds.
        try {
            activity.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, a 1080x1920 screen has gcd 120, so the aspect ratio is 9:16 and the result
        // is capped at 1080x1920.
        UCrop.of(Uri.fromFile(new File(path)), Uri.fromFile(new File(activity.imagePath)))
            .withAspectRatio(activity.screenWidth / gcd, activity.screenHeight / gcd)
            .withMaxResultSize(activity.screenWidth, activity.screenHeight)
            .start(activity);
    }

    /**
     * Cancelling the pick starts no crop and changes nothing.
     */
    @Override
    public void onCancelled() {

    }
}
