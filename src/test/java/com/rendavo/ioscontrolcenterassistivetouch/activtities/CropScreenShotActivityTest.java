/*
 * Draws on a 200 by 200 white PNG screenshot in the editor with a brush, the eraser and a text
 * box, then saves it. The first save, without write permission, must show the failure toast and
 * leave the file's bytes as they were. Once the permission is granted, saving overwrites the same
 * file, broadcasts a media scan for it and finishes the screen. Native graphics mode is used so
 * that the saved bitmap's pixels hold the real drawing and can be checked.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.rendavo.ioscontrolcenterassistivetouch.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

/** The screenshot editor that the preview's crop and brush buttons open. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenShotActivityTest extends AppTest {

    private CropScreenShotActivity activity;

    /**
     * Sends a down, a move and an up with one timestamp, which is enough for a stroke; equal start
     * and end points make a tap.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A stroke on the editor's picture along row y of the screenshot's pixels. */
    private void stroke(float fromX, float toX, float y) {
        // Points are given in the screenshot's own pixels; mapping them through the source image's
        // matrix turns them into view coordinates, so a stroke along row 50 lands on row 50 of the
        // saved file whatever the scaling.
        float[] points = {fromX, y, toX, y};
        PhotoEditorView editor = activity.findViewById(R.id.photoEditorView);
        editor.getSource().getImageMatrix().mapPoints(points);
        drag(editor, points[0], points[1], points[2], points[3]);
    }

    /** Picks the colour at the rim of a dialog's colour wheel, on the right (1) or left (-1). */
    private static void pick(Dialog dialog, int side) {
        View wheel = dialog.findViewById(R.id.colorPicker);
        // For a wheel 200 pixels wide, side 1 gives x = 100 + 98 = 198 and side -1 gives x = 2,
        // two pixels inside the rim at mid height.
        float x = wheel.getWidth() / 2f + side * (wheel.getWidth() / 2f - 2);
        drag(wheel, x, wheel.getHeight() / 2f, x, wheel.getHeight() / 2f);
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
        // Kept so that a refused save can be shown to leave the file unchanged byte for byte.
        byte[] before = Files.readAllBytes(shot.toPath());
        activity = Robolectric.buildActivity(CropScreenShotActivity.class, CropScreenShotActivity.newIntent(app, shot.getPath())).setup().get();
        idle();

        // brush: red, size 20, drawn along row 50; the eraser takes back its left part
        activity.findViewById(R.id.imageView6).performClick();
        Dialog brush = ShadowDialog.getLatestDialog();
        idle();
        // The right rim is expected to give red, as the later pixel check at (170, 50) requires.
        pick(brush, 1);
        ((SeekBar) brush.findViewById(R.id.seekBar)).setProgress(20);
        brush.findViewById(R.id.txt_ok).performClick();
        stroke(10, 190, 50);
        activity.findViewById(R.id.imageView7).performClick();
        // The eraser covers x 0 to 60 of the same row, so (30, 50) must be white again while (170,
        // 50) stays red.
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
        // The first broadcast the app sent is expected to be the media scan of the overwritten
        // file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shot), scan.getData());
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(Color.RED, saved.getPixel(170, 50));
        assertEquals(Color.WHITE, saved.getPixel(30, 50));
        assertEquals(Color.WHITE, saved.getPixel(170, 150));
        // The text's exact position is not fixed, so any cyan pixel in rows 60 to 139 across the
        // full width counts; this band stays clear of the brush row at 50.
        boolean cyan = false;
        for (int x = 0; x < 200; x++)
            for (int y = 60; y < 140; y++)
                cyan |= saved.getPixel(x, y) == Color.CYAN;
        assertTrue(cyan);
    }
}
