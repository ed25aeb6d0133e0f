package com.rendavo.ioscontrolcenterassistivetouch.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rendavo.ioscontrolcenterassistivetouch.AppTest;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.ScreenShotService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;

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
@Config(shadows = {DeviceScreen.Display.class, DeviceScreen.Reader.class})
public class ScreenCaptureTest extends AppTest {

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The picture in the last overlay window, the screenshot preview's. */
    private ImageView preview() {
        return windows().get(windows().size() - 1).findViewById(R.id.img_screenshot);
    }

    private Intent nextService(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** What the phone shows: red, with a blue last column and a green last row. */
    private Bitmap screen() {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(width - 1, 0, width, height, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, height - 1, width - 1, height, paint);
        return screen;
    }

    @Test
    public void controlCentreTileSavesTheFrameAsPngAndOpensItsPreview() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Robolectric.buildService(CTService.class).create();
        windows().get(0).findViewById(R.id.rl_screen_shot).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), started.getComponent().getClassName());

        String path = DeviceScreen.shoot(started, screen(), 200);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;

        // the frame became a PNG under "Control Center/", padding cut off, and capture ended
        File file = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Control Center"), file.getParentFile());
        assertTrue(file.getName().matches("screenshot-\\d+\\.png"));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());
        assertEquals(Color.RED, png.getPixel(0, 0));
        assertEquals(Color.BLUE, png.getPixel(width - 1, 0));
        assertEquals(Color.GREEN, png.getPixel(0, height - 1));
        assertTrue(DeviceScreen.projectionStopped);
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(DeviceScreen.display.getDisplay().getDisplayId()));

        // the control centre got the stop and opened the preview with the picture
        Robolectric.buildService(ScreenShotService.class, nextService(ScreenShotService.class)).create();
        ImageView shown = preview();
        assertEquals(width, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void floatingButtonScreenshotStopReachesItAndOpensThePreview() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        PrefsHelper.put("OPEN_RATE_ME", false);
        installApps(9);
        new AssistiveTouchSettings().initialize(app);
        Robolectric.buildService(AService.class).create();
        View button = windows().get(0);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        button.findViewById(R.id.ct1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), started.getComponent().getClassName());

        String path = DeviceScreen.shoot(started, screen(), 0);

        assertTrue(new File(path).exists());
        Robolectric.buildService(ScreenShotService.class, nextService(ScreenShotService.class)).create();
        assertEquals(path, ScreenShotService.screenshotPath);
        assertTrue(preview().getDrawable() instanceof BitmapDrawable);
    }
}
