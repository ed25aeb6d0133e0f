package com.rendavo.ioscontrolcenterassistivetouch;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The phone the tests run on: apps that the launcher shows, as a real phone has. */
public final class Device {

    public static void installApps(int count) throws PackageManager.NameNotFoundException {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (int i = 1; i <= count; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example.app" + i;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.nonLocalizedLabel = "App " + i;
            pm.installPackage(app);
            pm.setApplicationIcon(app.packageName, new ColorDrawable(0xff000000 | (i * 0x1f3d5b)));
            ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }
}
