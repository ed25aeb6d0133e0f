/*
 * Records a package name and the R.id of the slot it fills. ControlCenterSettings.isValid accepts
 * it only if resourceId is one of rl_slot_1 to rl_slot_8. There are no setters.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FavoriteApp implements Serializable {
    @SerializedName("package_name")
    @Expose
    private String packageName;

    @SerializedName("resource_id")
    @Expose
    private int resourceId;

    public FavoriteApp(String packageName, int resourceId, String activityName) {
        this.packageName = packageName;
        this.resourceId = resourceId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getResourceId() {
        return resourceId;
    }
}
