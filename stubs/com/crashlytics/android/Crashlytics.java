// Stand-in for Crashlytics' kit: reports nothing; it exists so Fabric.with() can be called.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
