/*
 * Receives frames from the capture's virtual display through an ImageReader sized to the default
 * display, and turns each frame into PNG bytes that it passes to ScreenCapture.saveScreenshot. The
 * owner must already have its window manager and handler set when this is constructed, because
 * both are read here.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenFrameReader implements ImageReader.OnImageAvailableListener {
    private final ImageReader reader;
    private final int width;
    private final int height;
    private Bitmap bitmap = null;
    private final ScreenCapture owner;

    public ScreenFrameReader(ScreenCapture owner) {
        this.owner = owner;

        Display d = owner.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        width = size.x;
        height = size.y;

        // Holds at most two images; each one is closed after copying so the reader can keep
        // delivering frames.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, owner.getHandler());
    }

    public int getHeight() {
        return height;
    }

    public Surface getSurface() {
        return reader.getSurface();
    }

    public int getWidth() {
        return width;
    }

    public void close() {
        reader.close();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = reader.acquireLatestImage();

        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image. With width 1080, pixelStride 4 and rowStride 4352,
            // rowPadding is 32 bytes and effectiveWidth is 1080 + 8 = 1088 pixels, so the bitmap
            // matches the buffer row for row.
            int rowPadding = rowStride - pixelStride * width;
            int effectiveWidth = width + rowPadding / pixelStride;

            // The bitmap is reused across frames and recreated only when the padded size changes.
            if (bitmap == null || bitmap.getWidth() != effectiveWidth
                    || bitmap.getHeight() != height) {

                if (bitmap != null) {
                    bitmap.recycle();
                }

                bitmap = Bitmap.createBitmap(effectiveWidth, height, Bitmap.Config.ARGB_8888);
            }

            bitmap.copyPixelsFromBuffer(buffer);
            if (image != null) {
                image.close();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Cropping back to width drops the padding columns before encoding.
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            cropped.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();
            owner.saveScreenshot(bitmapdata);
        }
    }
}
