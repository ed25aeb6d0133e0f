package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

/** The screenshot editor that the preview's crop and brush buttons open. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenShotActivityTest extends AppTest {

    private CropScreenShotActivity activity;

    /** A touch on the editor's picture at the given pixels of the screenshot. */
    private void stroke(float fromX, float toX, float y) {
        float[] points = {fromX, y, toX, y};
        PhotoEditorView editor = activity.findViewById(R.id.photoEditorView);
        editor.getSource().getImageMatrix().mapPoints(points);
        long now = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, points[2], points[3], 0));
    }

    /** Picks on a dialog's colour wheel the colour at its rim in the given direction (1 = right). */
    private static void pick(Dialog dialog, int side) {
        View wheel = dialog.findViewById(R.id.colorPicker);
        float x = wheel.getWidth() / 2f + side * (wheel.getWidth() / 2f - 2);
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, wheel.getHeight() / 2f, 0));
    }

    @Test
    public void brushEraserAndTextAreSavedOverTheScreenshotOnlyWithStoragePermission() throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "Control Center/screenshot-1.png");
        shot.getParentFile().mkdirs();
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] before = Files.readAllBytes(shot.toPath());
        activity = Robolectric.buildActivity(CropScreenShotActivity.class, CropScreenShotActivity.newIntent(app, shot.getPath())).setup().get();
        idle();

        // brush: red, size 20, drawn along row 50; the eraser takes back its left part
        activity.findViewById(R.id.imageView6).performClick();
        Dialog brush = ShadowDialog.getLatestDialog();
        idle();
        pick(brush, 1);
        ((SeekBar) brush.findViewById(R.id.seekBar)).setProgress(20);
        brush.findViewById(R.id.txt_ok).performClick();
        assertTrue(activity.findViewById(R.id.imageView6).isSelected());
        stroke(10, 190, 50);
        activity.findViewById(R.id.imageView7).performClick();
        stroke(0, 60, 50);

        // text in cyan
        activity.findViewById(R.id.imageView8).performClick();
        Dialog text = ShadowDialog.getLatestDialog();
        idle();
        ((EditText) text.findViewById(R.id.edt)).setText(" Hello ");
        pick(text, -1);
        text.findViewById(R.id.txt_ok).performClick();
        assertEquals(Color.CYAN, activity.brushColor);

        // no storage permission: refused with its toast, the file untouched
        activity.findViewById(R.id.imageView9).performClick();
        idle();
        assertEquals(activity.getString(R.string.fail_to_save_your_image), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(shot.toPath()));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imageView9).performClick();
        idle();
        assertTrue(activity.isFinishing());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shot), scan.getData());
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(200, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(170, 50));
        assertEquals(Color.WHITE, saved.getPixel(30, 50));
        assertEquals(Color.WHITE, saved.getPixel(170, 150));
        boolean cyan = false;
        for (int x = 0; x < 200; x++)
            for (int y = 60; y < 140; y++)
                cyan |= saved.getPixel(x, y) == Color.CYAN;
        assertTrue(cyan);
    }
}
