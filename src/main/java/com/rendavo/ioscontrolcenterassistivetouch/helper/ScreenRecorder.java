/*
 * Records the screen to an MP4 file in the "Control Center" folder of external storage, using a
 * MediaProjection and a MediaRecorder. After the context-and-rotation constructor and
 * setMediaProjection, start configures the recorder from the stored video settings, creates a
 * virtual display that feeds the recorder's surface and starts recording. Calling stop, or
 * stopping the projection from outside, finishes the file and releases the display, the projection
 * and the recorder. getOutputPath and getRelativePath give the file location once start has run.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.RecordSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ScreenRecorder {

    private static final String TAG = "d";
    /**
     * Static, so every instance shares the size last read by prepareRecorder; 720 by 1280 holds
     * only until the first start.
     */
    private static int screenWidth = 720;
    private static int screenHeight = 1280;
    private static final SparseIntArray ORIENTATIONS;

    static {
        ORIENTATIONS = new SparseIntArray();
        // Keys 0 to 3 map to hint angles of 90, 0, 270 and 180 degrees.
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    private int densityDpi;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String outputPath;
    private ProjectionCallback callback;
    private int rotation = 0;
    private Context context;
    /**
     * True only when the instance is built with the context-and-rotation constructor.
     */
    boolean standalone = false;
    private String relativePath;
    private boolean recording = false;

    /**
     * Leaves context null, so start needs an instance from the other constructor.
     */
    public ScreenRecorder() {
        standalone = false;
    }

    /**
     * finishRecording runs first, while mediaProjection is still set, because it skips otherwise.
     * Clearing the projection before stop() means stopProjection does not stop it again and only
     * releases the recorder.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            finishRecording();
            mediaProjection = null;
            stop();
        }
    }

    /**
     * Finishes the file while the projection runs and the recorder has started.
     */
    private void finishRecording() {
        if (mediaProjection != null && recording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                Log.v(TAG, "Recording Stopped");
            } catch (RuntimeException stopException) {
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private VirtualDisplay createVirtualDisplay() {
        return mediaProjection
                .createVirtualDisplay("CTService", screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
    }

    private void stopProjection() {
        if (mediaProjection != null) {
            // Unregistering first keeps the stop below from calling back into ProjectionCallback,
            // which would run stop again.
            mediaProjection.unregisterCallback(callback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Releases the recorder whether or not a projection remains.
        mediaRecorder.release();
        Log.i(TAG, "MediaProjection Stopped");
    }

    private void prepareRecorder() {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Records at the full display size and density, for example 1080 by 2340 at 440 dpi, and
        // overwrites the shared static size.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        mediaRecorder = new MediaRecorder();
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) context.getSystemService
                        (Context.MEDIA_PROJECTION_SERVICE);

        RecordSettings record = SettingsLoader.loadControlCenter(context).getVideoSettings();
        int frameRates = record.getFrameRateFps();
        int bps = record.getBitRateBps();

        // Both paths share one millisecond timestamp: relativePath is Control
        // Center/video-<millis>.mp4, and outputPath is the same file under the external storage
        // root.
        relativePath = "Control Center/" + "video-" + new Date().getTime() + ".mp4";
        outputPath = Environment.getExternalStorageDirectory().getPath() + "/" + relativePath;
        try {
            // Note that the sequence of setting of these parameters is important
            if (record.isSoundEnabled()) {
                // MediaRecorder needs its sources set before the output format, and the file, size
                // and encoders after it. The audio source and encoder are added only when the
                // settings enable sound.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(screenWidth, screenHeight);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (record.isSoundEnabled()) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mediaRecorder.setVideoEncodingBitRate(bps);
            mediaRecorder.setVideoFrameRate(frameRates);
            mediaRecorder.setOrientationHint(ORIENTATIONS.get(this.rotation + 90));
            mediaRecorder.prepare();
            startRecording();
        } catch (IOException e) {
            // If prepare fails, the recorder is reset to its initial state and set up again
            // without audio, with the same output path and video settings.
            mediaRecorder.reset();
            e.printStackTrace();
            try {
                // Note that the sequence of setting of these parameters is important
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(outputPath);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setVideoEncodingBitRate(bps);
                mediaRecorder.setVideoFrameRate(frameRates);
                mediaRecorder.setOrientationHint(ORIENTATIONS.get(this.rotation + 90));
                mediaRecorder.prepare();
                startRecording();
            } catch (IOException e2) {
                // A second failure leaves the recorder reset and nothing started.
                mediaRecorder.reset();
                e2.printStackTrace();
            }
        }

    }

    private void startRecording() {
        callback = new ProjectionCallback();
        // The callback is registered before the display is created, and the display renders into
        // the recorder's surface, so frames reach the encoder once start() runs.
        mediaProjection.registerCallback(callback, null);
        virtualDisplay = createVirtualDisplay();
        try {
            mediaRecorder.start();
            // Stays false when start() fails, so stop() and the projection callback then skip
            // stopping the recorder.
            recording = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cammera already used by another app");
            // A failed start tears down the display, the projection and the recorder.
            stop();
        }
    }


    public void start() {
        prepareRecorder();
    }

    public String getRelativePath() {
        return relativePath;
    }

    public boolean isStandalone() {
        return standalone;
    }

    /**
     * Does nothing until a virtual display has been created. A stop while the projection runs
     * finishes the file here, as the callback does when the projection is stopped from outside,
     * since stopProjection unregisters the callback before stopping the projection.
     */
    public void stop() {
        if (virtualDisplay == null) {
            return;
        }
        finishRecording();
        virtualDisplay.release();
        stopProjection();
    }

    /**
     * Creates one folder under the external storage root and shows a toast with the path when
     * mkdir fails.
     */
    private void createFolder(String folderName) {
        String folderPath = Environment.getExternalStorageDirectory() + "/" + folderName;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            boolean res = folder.mkdir(); //create folder
            if (!res) {
                Toast.makeText(context, folderPath + context.getString(
                        R.string.folder_cant_be_created), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ScreenRecorder(Context context, int rotation) {
        this.context = context;
        this.rotation = rotation;
        standalone = true;
        createFolder("Control Center");
    }

    public void setMediaProjection(MediaProjection mProjection) {
        this.mediaProjection = mProjection;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
