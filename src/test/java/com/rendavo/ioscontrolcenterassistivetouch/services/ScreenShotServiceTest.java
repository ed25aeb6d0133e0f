/*
 * Opens ScreenShotService's preview for a real PNG and checks what each button starts. open() sets
 * the static screenshotPath, builds and starts a new service, and returns the newest window from
 * the shadowed WindowManager. After every button tap, and after a tap beside the buttons or 3 s of
 * looper time, no windows remain. Native graphics mode lets Bitmap.compress write an actual image
 * file. The second test checks that a preview closed by timeout stops its own service.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.*;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.CropScreenShotActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.*;
import java.time.Duration;
import java.util.List;

/** The screenshot preview that the overlays open when a screenshot is saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotServiceTest extends AppTest {

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The preview of a new shot, opened as the overlays open it; returns its window. */
    private View open(String path) {
        // Set before the service starts, so the preview reads the path of this shot.
        ScreenShotService.screenshotPath = path;
        Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1);
        // The newest window is taken as the preview, since each earlier one has been removed by
        // then.
        return windows().get(windows().size() - 1);
    }

    @Test
    public void previewButtonsOpenTheImageTheEditorAndTheShareSheet() throws Exception {
        // A 30×50 PNG under "Control Center" in external storage; the expected content URI maps
        // that directory to control_center under the file provider.
        File shot = new File(Environment.getExternalStorageDirectory(), "Control Center/screenshot-1.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri content = Uri.parse("content://com.rendavo.ioscontrolcenterassistivetouch.fileprovider/control_center/screenshot-1.png");

        open(shot.getPath()).findViewById(R.id.img_screenshot).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(content, view.getData());
        assertEquals("image/*", view.getType());
        // The viewer is granted read access, since it opens a content URI rather than the file
        // path.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(windows().isEmpty());

        // Crop and brush both start CropScreenShotActivity with the file path itself, not the
        // content URI.
        for (int button : new int[]{R.id.img_crop, R.id.img_brush}) {
            open(shot.getPath()).findViewById(button).performClick();
            Intent editor = shadowOf(app).getNextStartedActivity();
            assertEquals(CropScreenShotActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(shot.getPath(), editor.getStringExtra("SCREEN_SHOT_PATH"));
            assertTrue(windows().isEmpty());
        }

        open(shot.getPath()).findViewById(R.id.img_share).performClick();
        // Share starts an activity whose EXTRA_INTENT is the ACTION_SEND intent carrying the
        // content URI as EXTRA_STREAM.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(windows().isEmpty());

        // a tap beside the buttons, or 3 s, closes it
        open(shot.getPath()).findViewById(R.id.ct_root).performClick();
        assertTrue(windows().isEmpty());
        open(shot.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aDismissedPreviewStopsItsServiceSoTheNextShotCreatesItAgain() {
        // Started with no button tapped; after 3 s of looper time the window is gone and the
        // service has stopped itself, so the next shot goes through create again.
        ScreenShotService preview = Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(preview).isStoppedBySelf());
    }
}
