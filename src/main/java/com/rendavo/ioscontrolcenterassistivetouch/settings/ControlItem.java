/*
 * Pairs a control id, given as an R.id value by the code that builds these, with an optional
 * TouchAction; a null action marks an empty cell. AssistiveTouchSettings.isValid checks controlId
 * against its R.id constants.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ControlItem implements Serializable {
    @SerializedName("ctid")
    @Expose
    private int controlId;

    @SerializedName("action")
    @Expose
    private TouchAction action;


    public ControlItem(int controlId, TouchAction action) {
        this.controlId = controlId;
        this.action = action;
    }

    public void setAction(TouchAction action) {
        this.action = action;
    }

    public TouchAction getAction() {
        return action;
    }

    public int getControlId() {
        return controlId;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }
}
