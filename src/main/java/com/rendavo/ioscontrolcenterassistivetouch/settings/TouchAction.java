/*
 * Names an action by string, such as HOME or MY_APPLICATION, plus an optional package name. The
 * one-argument constructor leaves packageName null, and Gson leaves that null key out when
 * writing.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TouchAction implements Serializable {
    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("package_name")
    @Expose
    private String packageName;

    public TouchAction(String action) {
        this.action = action;
    }

    public TouchAction(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
    }

    public String getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }
}
