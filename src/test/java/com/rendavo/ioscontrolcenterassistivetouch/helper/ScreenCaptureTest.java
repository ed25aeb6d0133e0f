/*
 * Runs a screenshot end to end with native graphics. A tap on the control centre's tile, or the
 * floating button's screenshot intent, is handed to DeviceScreen.shoot together with a synthetic
 * frame, and the returned path is checked as a PNG of the full display size. The tests also check
 * that capture ended and that the ScreenShotService started afterwards shows the picture. phone()
 * records the display size once per test, and screen() and the pixel checks both rely on it.
 * DeviceScreen.Reader is installed as a shadow for every test in the class.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.services.*;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** A screenshot taken from the control centre or the floating button, up to its preview. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceScreen.Reader.class)
public class ScreenCaptureTest extends AppTest {

    /**
     * Display size in pixels, read in phone(). screen() draws a bitmap of exactly this size, so
     * the saved PNG can be compared with it dimension for dimension.
     */
    private int width, height;

    @Before
    public void phone() {
        // Grants the overlay permission, so the services can add the windows that windows() later
        // reads.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Read after the settings above, so both tests share the same display metrics.
        width = app.getResources().getDisplayMetrics().widthPixels;
        height = app.getResources().getDisplayMetrics().heightPixels;
    }

    private List<View> windows() {
        // Views added through the window manager, in the order they were added; index 0 is the
        // first window a service created.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void later(long ms) {
        // Moves the main looper's clock forward by ms and runs every posted task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the phone shows: red, with a blue last column. */
    private Bitmap screen() {
        // ARGB_8888 keeps exact colours, so getPixel on the decoded PNG can be compared with
        // Color.RED and Color.BLUE using equals.
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // The rectangle spans x from width - 1 to width, so it covers only the last column. For
        // example, with a width of 1080 only x = 1079 is blue.
        canvas.drawRect(width - 1, 0, width, height, paint);
        return screen;
    }

    /** The preview that the overlay started on the screenshot's stop; returns its picture. */
    private ImageView openedPreview() {
        Intent preview;
        // Skips any other started service, such as those the control centre or button may start,
        // until ScreenShotService's intent turns up. The loop ends on null when the queue runs
        // dry, and assertNotNull then reports that case.
        while ((preview = shadowOf(app).getNextStartedService()) != null
                && !preview.getComponent().getClassName().equals(ScreenShotService.class.getName())) ;
        assertNotNull(preview);
        // Creating the service with its own intent is what adds the preview window.
        Robolectric.buildService(ScreenShotService.class, preview).create();
        // The preview is read from the last window, because it is added after the control centre's
        // or the button's window.
        return windows().get(windows().size() - 1).findViewById(R.id.img_screenshot);
    }

    @Test
    public void controlCentreTileSavesTheFrameAsPngAndOpensItsPreview() throws Exception {
        Robolectric.buildService(CTService.class).create();
        windows().get(0).findViewById(R.id.rl_screen_shot).performClick();
        // Lets any delayed work posted by the tap run before the started activity is read.
        later(300);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), started.getComponent().getClassName());

        // Hands DeviceScreen.shoot the intent the tile started, the synthetic frame and 200; the
        // returned value is used as the saved file's path.
        String path = DeviceScreen.shoot(started, screen(), 200);

        // the frame became a PNG under "Control Center/", padding cut off, and capture ended
        File file = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Control Center"), file.getParentFile());
        assertTrue(file.getName().matches("screenshot-\\d+\\.png"));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());
        // Three corners are checked: red at the top left, blue at the top right and red at the
        // bottom left. Together they show the frame was neither shifted nor cropped at the right
        // or bottom edge.
        assertEquals(Color.RED, png.getPixel(0, 0));
        assertEquals(Color.BLUE, png.getPixel(width - 1, 0));
        assertEquals(Color.RED, png.getPixel(0, height - 1));
        assertTrue(DeviceScreen.projectionStopped);
        assertEquals(0, DeviceScreen.virtualDisplays().length);

        // The preview's bitmap is as wide as the display, so it holds the full saved frame.
        assertEquals(width, ((BitmapDrawable) openedPreview().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void floatingButtonScreenshotStopReachesItAndOpensThePreview() throws Exception {
        // Gives the button the installed apps and default settings it reads when it is created.
        installApps(9);
        new AssistiveTouchSettings().initialize(app);
        AService button = Robolectric.buildService(AService.class).create().get();

        // the intent its screenshot tile starts
        String path = DeviceScreen.shoot(ScreenShotActivity.createIntent(button), screen(), 0);

        // The button's path also writes a file, and its preview is found the same way.
        assertTrue(new File(path).exists());
        assertTrue(openedPreview().getDrawable() instanceof BitmapDrawable);
    }
}
