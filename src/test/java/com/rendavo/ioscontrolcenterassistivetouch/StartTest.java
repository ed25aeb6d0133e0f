/*
 * Drives a cold start in Robolectric. It follows the launcher intent to the splash, lets six
 * seconds of main-looper time pass, then builds MainActivity from the intent the splash started.
 * It then drains the application's started-service queue, running each distinct service class
 * once, so services started by those services run too. Finally it asserts that ControllerService
 * ran and that CTService and AService set their running flags, prints what it reached and renders
 * the main screen to target/start.png.
 */
package com.rendavo.ioscontrolcenterassistivetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rendavo.ioscontrolcenterassistivetouch.activtities.MainActivity;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.ControllerService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as Android does it: the launcher intent opens the splash, which hands on to the
 * main screen; the main screen starts the controller, which starts the overlays that the saved
 * switches ask for. Run alone (mvn -q test -Dtest=StartTest) it is the README's start command: it
 * prints the activity it reached and saves its screen as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainScreenAndStartsOverlays() throws Exception {
        // Overlay permission and nine launchable apps are set up before anything starts, as on a
        // phone where the user has granted drawing over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        installApps(9);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Advancing six seconds runs whatever delayed work the splash posted, including its
        // hand-off to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ControlCenterSettings.load(app).getMinBottom() > 0);

        List<String> started = new ArrayList<>();
        // Loops until the queue is empty; services started while building earlier ones join the
        // same queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // A class already run is skipped, so a service started twice is created only once.
            if (started.contains(name)) continue;
            started.add(name);
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        assertTrue(started.contains(ControllerService.class.getName()));
        assertTrue(CTService.running);
        assertTrue(AService.running);

        System.out.println("Reached " + main.getClass().getSimpleName() + "; services started: " + started);
        // The decor view is measured and laid out at exactly 1080 by 1920 before being drawn into
        // a bitmap of the same size.
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
