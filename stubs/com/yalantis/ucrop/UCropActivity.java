// Stand-in for uCrop's UCropActivity: no crop UI. On create it reads the source image, crops the
// largest centred rectangle of the requested aspect ratio, scales it down to fit the max size,
// writes it to the destination (PNG for a ".png" path, else JPEG), returns RESULT_OK with the
// output Uri, or UCrop.RESULT_ERROR with the Throwable, and finishes.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(source, destination, in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0), in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0),
                    in.getIntExtra(UCrop.EXTRA_MAX_X, 0), in.getIntExtra(UCrop.EXTRA_MAX_Y, 0));
            // Only the output Uri goes back; uCrop's result also carries the crop's aspect ratio,
            // size and offset.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri source, Uri destination, float aspectX, float aspectY, int maxWidth, int maxHeight) throws IOException {
        if (source == null || destination == null) {
            throw new IOException("Missing source or destination Uri");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Decode at a reduced size when the whole image stays at least twice the max size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap image;
        try (InputStream stream = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(stream, null, options);
        }
        if (image == null) {
            throw new IOException("Cannot decode image " + source);
        }

        int width = image.getWidth();
        int height = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            float ratio = aspectX / aspectY;
            if ((float) width / height > ratio) {
                width = Math.max(1, Math.round(height * ratio));
            } else {
                height = Math.max(1, Math.round(width / ratio));
            }
        }
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                width, height, matrix, true);

        String path = destination.getPath() != null ? destination.getPath().toLowerCase(java.util.Locale.ROOT) : "";
        Bitmap.CompressFormat format = path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
            if (out == null || !cropped.compress(format, 90, out)) {
                throw new IOException("Cannot write " + destination);
            }
        }
    }
}
