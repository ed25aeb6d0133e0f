/*
 * Application class that enables multidex, starts Crashlytics through Fabric and initialises
 * PrefsHelper.
 */
package com.rendavo.ioscontrolcenterassistivetouch;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.rendavo.ioscontrolcenterassistivetouch.helper.PrefsHelper;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, right after the base context is attached, lets classes in
        // secondary dex files load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        PrefsHelper.init(this);
    }

}
