package com.rendavo.ioscontrolcenterassistivetouch.helper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * The device's part of screen capture, which Robolectric lacks: the consent screen's result (a
 * media projection), and the screen that a virtual display mirrors into its surface. Robolectric's
 * surfaces keep no pixels and its acquireLatestImage never returns, so the frame the screen shows
 * reaches the app's ImageReader as an RGBA image with padded rows, as a phone gives it. Use with
 * {@code @GraphicsMode(NATIVE) @Config(shadows = {DeviceScreen.Display.class, DeviceScreen.Reader.class})}.
 */
public class DeviceScreen {
    public static VirtualDisplay display;
    public static boolean projectionStopped;
    static Bitmap frame;

    /** The result data that the system's consent screen returns: it carries the projection. */
    public static Intent consent() {
        display = null;
        projectionStopped = false;
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": projectionStopped = true; callback[0].onStop(); return null;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    /** The screen shows this frame: the virtual display posts it to its surface. */
    public static void show(Bitmap screen) {
        frame = screen;
        Surface surface = display.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /**
     * The user agrees on the consent screen that ScreenShotActivity (started as {@code started})
     * opens, and the screen then shows {@code screen}. Returns the path of the screenshot that
     * reached ScreenShotService, or null.
     */
    public static String shoot(Intent started, Bitmap screen, long captureDelayMs) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity shot = Robolectric.buildActivity(ScreenShotActivity.class, started).setup().get();
        Intent ask = shadowOf(shot).getNextStartedActivityForResult().intent;
        shadowOf(shot).receiveResult(ask, Activity.RESULT_OK, consent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(captureDelayMs));
        show(screen);
        for (int i = 0; i < 500 && ScreenShotService.screenshotPath == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ScreenShotService.screenshotPath;
    }

    /** Keeps the virtual display that the app made. */
    @Implements(VirtualDisplay.class)
    public static class Display {
        @RealObject VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, android.view.Display display,
                                       IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, real,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(android.view.Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            DeviceScreen.display = real;
        }
    }

    /** Hands the frame on the screen to the reader as an image. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            return frame == null ? null : new FrameImage(frame);
        }
    }

    /** RGBA_8888 pixels, each row padded by 8 pixels as many phones' buffers are. */
    static class FrameImage extends Image {
        final int width;
        final int height;
        final ByteBuffer pixels;

        FrameImage(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            Bitmap padded = Bitmap.createBitmap(width + 8, height, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(bitmap, 0, 0, null);
            pixels = ByteBuffer.allocate(padded.getByteCount());
            padded.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }

        @Override public int getFormat() { return android.graphics.PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { frame = null; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return (width + 8) * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
