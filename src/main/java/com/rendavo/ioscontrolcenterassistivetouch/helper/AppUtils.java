/*
 * Answers package-manager questions for the app list: which package names own a launcher activity,
 * and the label and icon for a given package name. Each lookup catches NameNotFoundException,
 * prints it and returns a fallback instead of throwing. The instance methods use the context given
 * to the constructor. The static twins take a context on each call and differ only in their
 * fallbacks: null instead of "Unknown" for labels, and a different bundled drawable for icons.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    /**
     * Queries activities matching MAIN plus LAUNCHER and keeps each one's package name in query
     * order. A package with two launcher activities therefore appears twice, and no matches gives
     * an empty list.
     */
    public List<String> listLaunchableApps() {
        Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(mIntent, 0);
        List<String> mApps = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            mApps.add(info.activityInfo.applicationInfo.packageName);
        }
        context.getPackageManager().getInstalledPackages(0);
        return mApps;
    }

    /**
     * Returns the package's display label, or "Unknown" when no installed package has this name,
     * so callers can show the result without a null check.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        String name;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null)
                name = (String) packageManager.getApplicationLabel(applicationInfo);
            else {
                name = "Unknown";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = "Unknown";
        }
        return name;
    }

    /**
     * Same lookup as the instance method, but a missing package yields null, so the caller can
     * tell it apart from a real label.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        String name;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null)
                name = (String) packageManager.getApplicationLabel(applicationInfo);
            else {
                name = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = null;
        }
        return name;
    }

    /**
     * Falls back to the bundled ic_adb_black_60dp drawable when no installed package has this
     * name.
     */
    public Drawable getAppIcon(String packageName) {
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appIcon = ContextCompat.getDrawable(context, R.drawable.ic_adb_black_60dp);

        }
        return appIcon;
    }

    /**
     * Static variant whose fallback for an unknown package is ic_volume_1 instead.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appIcon = ContextCompat.getDrawable(context, R.drawable.ic_volume_1);

        }
        return appIcon;
    }

}
