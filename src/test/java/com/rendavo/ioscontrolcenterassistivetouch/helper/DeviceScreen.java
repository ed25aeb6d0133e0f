package com.rendavo.ioscontrolcenterassistivetouch.helper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Looper;
import android.view.Surface;

import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.services.ScreenShotService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/**
 * The device's part of screen capture, which Robolectric lacks: the consent screen's result (a
 * media projection) and the screen that a virtual display mirrors. Robolectric's surfaces keep no
 * pixels and its acquireLatestImage never returns, so the frame on the screen reaches the app's
 * ImageReader as an RGBA image with padded rows, as a phone gives it. Use with
 * {@code @Config(shadows = DeviceScreen.Reader.class)}.
 */
public class DeviceScreen {
    public static boolean projectionStopped;
    static Surface surface;
    static Bitmap frame;

    /** The result data of the system's consent screen: it carries the projection. */
    public static Intent consent() {
        projectionStopped = false;
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": projectionStopped = true; callback[0].onStop(); return null;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                }), IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    /** The screen shows this frame: a virtual display, if the app made one, posts it to its reader. */
    public static void show(Bitmap screen) {
        if (virtualDisplays().length == 0) return;
        frame = screen;
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The displays besides the phone's own. */
    public static String[] virtualDisplays() {
        return Arrays.stream(RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays())
                .filter(d -> d.getDisplayId() != 0).map(android.view.Display::getName).toArray(String[]::new);
    }

    /** The user agrees to ScreenShotActivity's consent screen, then the screen shows a frame. */
    public static String shoot(Intent started, Bitmap screen, long captureDelayMs) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity shot = Robolectric.buildActivity(ScreenShotActivity.class, started).setup().get();
        shadowOf(shot).receiveResult(shadowOf(shot).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(captureDelayMs));
        show(screen);
        for (int i = 0; i < 500 && ScreenShotService.screenshotPath == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ScreenShotService.screenshotPath;
    }

    /** Hands the frame on the screen to the reader as an image, rows padded by 8 pixels. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Implementation
        protected Surface nativeGetSurface() {
            return surface = super.nativeGetSurface();
        }

        @Implementation
        protected Image acquireLatestImage() {
            if (frame == null) return null;
            int width = frame.getWidth(), height = frame.getHeight();
            Bitmap padded = Bitmap.createBitmap(width + 8, height, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(frame, 0, 0, null);
            ByteBuffer pixels = ByteBuffer.allocate(padded.getByteCount());
            padded.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image() {
                @Override public int getFormat() { return PixelFormat.RGBA_8888; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { frame = null; }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        @Override public int getRowStride() { return (width + 8) * 4; }
                        @Override public int getPixelStride() { return 4; }
                        @Override public ByteBuffer getBuffer() { return pixels; }
                    }};
                }
            };
        }
    }
}
