/*
 * A one-method callback taking no arguments and returning nothing.
 */
package com.rendavo.ioscontrolcenterassistivetouch.settings;

public interface Listener {
    void onChanged();
}
