/*
 * Takes one screenshot through a MediaProjection and saves it as a PNG in the "Control Center"
 * folder of external storage. Callers set the window manager and the projection, then call
 * startCapture, which starts a handler thread, builds a ScreenFrameReader and points a virtual
 * display at the reader's surface. The reader turns a frame into PNG bytes and calls
 * saveScreenshot, which writes the file on a separate thread, asks the media scanner to index it,
 * broadcasts its path and stops the projection. The handler thread, the reader and the display are
 * owned here and released by stopProjection.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class ScreenCapture {
    /**
     * Runs the projection callback and the image-available callbacks. A thread can start only
     * once, so startCapture works once per instance.
     */
    private final HandlerThread thread;
    private WindowManager windowManager;
    private MediaProjection mediaProjection;
    private ScreenFrameReader frameReader;
    private Handler handler;
    private VirtualDisplay virtualDisplay;
    /**
     * saveScreenshot writes only while this is below 1, so frames that arrive before the
     * projection stops are dropped.
     */
    private int screenshotCount = 0;
    private Context context;

    public ScreenCapture(Context context) {
        thread = new HandlerThread(ScreenCapture.class.getSimpleName(), Thread.MAX_PRIORITY);
        // The context field is still null at this point, so a folder that cannot be created shows
        // no toast from this call.
        createFolder("Control Center");
        this.context = context;
    }

    /**
     * Releases the display together with the projection, then the reader and the handler thread.
     * Once mediaProjection is null, later calls do nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            virtualDisplay.release();
            mediaProjection = null;
            frameReader.close();
            thread.quitSafely();
        }
    }

    public void createFolder(String folderName) {
        String extStorageDirectory = Environment.getExternalStorageDirectory() + "/" + folderName;
        File folder = new File(extStorageDirectory);
        if (!folder.exists()) {
            boolean res = folder.mkdir(); //create folder
            if (!res && context != null) {
                Toast.makeText(context, extStorageDirectory + context.getString(
                        R.string.folder_cant_be_created), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void startCapture() {
        thread.start();
        // The handler must exist before the frame reader, which registers its image listener on
        // it.
        handler = new Handler(thread.getLooper());
        // The reader sizes itself from the window manager's display, so setWindowManager must be
        // called before startCapture.
        frameReader = new ScreenFrameReader(this);

        final MediaProjection.Callback stopCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                virtualDisplay.release();
            }
        };
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The callback goes first: from Android 14 a projection refuses a virtual display until one
        // is registered.
        mediaProjection.registerCallback(stopCallback, handler);
        virtualDisplay =
                mediaProjection
                        .createVirtualDisplay("andshooter", frameReader.getWidth(),
                                frameReader.getHeight(),
                                metrics.densityDpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                                frameReader.getSurface(), null, handler);
    }

    public void saveScreenshot(final byte[] bitmapdata) {
        // The count is checked and raised on the calling handler thread before the writer thread
        // starts.
        if (screenshotCount < 1) {
            screenshotCount++;
            new Thread() {
                @Override
                public void run() {
                    // The name carries the current time in milliseconds, such as
                    // screenshot-<millis>.png, inside the folder the constructor creates.
                    String imagePath = Environment.getExternalStorageDirectory().getPath() + "/Control Center/" + "screenshot-" + new Date().getTime() + ".png";
                    File out = new File(imagePath);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        fos.write(bitmapdata);
                        fos.flush();
                        fos.getFD().sync();
                        fos.close();

                        MediaScannerConnection.scanFile(context, new String[]{out.getAbsolutePath()},
                                new String[]{"image/png"}, null);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(imagePath))));
                        Intent i = new Intent();
                        // The action is the app's package string plus ".ACTION". The ".ACTION"
                        // extra tells receivers which kind of service took the shot, and is left
                        // out when the context is neither service.
                        i.setAction(context.getString(R.string.package_app) + ".ACTION");
                        if (context instanceof AService) {
                            i.putExtra(".ACTION", "A_STOP_SCREEN_SHOT");
                        } else if (context instanceof CTService) {
                            i.putExtra(".ACTION", "CT_STOP_SCREEN_SHOT");
                        }
                        i.putExtra("SCREEN_SHOT_PATH", imagePath);
                        context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(),
                                "Exception writing out screenshot",
                                e);
                    }
                }
            }.start();
        }
        // Runs for every delivered frame while the write goes on in its own thread; the projection
        // ends after the first frame.
        stopProjection();
    }

    public void setMediaProjection(MediaProjection mProjection) {
        mediaProjection = mProjection;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
