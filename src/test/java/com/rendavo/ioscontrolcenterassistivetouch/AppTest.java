package com.rendavo.ioscontrolcenterassistivetouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.rendavo.ioscontrolcenterassistivetouch.activtities.MainActivity;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.RateActivity;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.AService;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.ScreenShotService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/**
 * Base of the tests: the app as a freshly started process on a phone. Robolectric gives each test a
 * new Application, but the app's static fields live on, so they are set back to their start values
 * and PrefsHelper is bound to this test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(PrefsHelper.class, "prefsFuture", null);
        PrefsHelper.init(app);
        set(DeviceHelper.class, "bitmapCache", new android.graphics.drawable.BitmapDrawable[7]);
        set(MainActivity.class, "lastAdShownTime", 0L);
        MainActivity.pendingAdShow = false;
        RateActivity.isVisible = false;
        CTService.running = false;
        CTService.nightModeOn = false;
        AService.running = false;
        ScreenShotService.screenshotPath = null;
        ScreenShotService.isRunning = false;
        set(Class.forName("com.rendavo.ioscontrolcenterassistivetouch.activtities.ScreenShotActivity"), "captureRequested", false);
        set(Class.forName("com.rendavo.ioscontrolcenterassistivetouch.activtities.RecordingScreenActivity"), "recordingRequested", false);
        // JobIntentService keeps the job scheduler of the first context that enqueued work.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is due on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Apps that the launcher shows, as a real phone has: com.example.app1 .. appN, "App 1" ... */
    protected void installApps(int count) throws PackageManager.NameNotFoundException {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (int i = 1; i <= count; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.app" + i;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = "App " + i;
            pm.installPackage(info);
            pm.setApplicationIcon(info.packageName, new ColorDrawable(0xff000000 | (i * 0x1f3d5b)));
            ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }
}
