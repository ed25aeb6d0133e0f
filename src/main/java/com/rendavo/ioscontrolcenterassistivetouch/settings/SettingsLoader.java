/*
 * Static shortcuts to the two load methods. loadControlCenter creates defaults when nothing is
 * stored, but loadAssistiveTouch returns null in that case.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import android.content.Context;

import java.io.Serializable;

public class SettingsLoader implements Serializable {

    public static ControlCenterSettings loadControlCenter(Context context) {
        return ControlCenterSettings.load(context);
    }

    public static AssistiveTouchSettings loadAssistiveTouch(Context context) {
        return AssistiveTouchSettings.load(context);
    }
}
