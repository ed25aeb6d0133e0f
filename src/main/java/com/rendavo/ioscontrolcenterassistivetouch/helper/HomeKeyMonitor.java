/*
 * Reports Home and Recent Apps presses to a listener by watching the system's close-system-dialogs
 * broadcast and reading its "reason" extra. setListener creates the receiver, so it must be called
 * before register, which does nothing while no receiver exists. unregister works on the same
 * stored context as register.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyMonitor {
    private Context context;
    private IntentFilter filter;
    private HomeKeyReceiver receiver;
    private HomeKeyListener listener;

    public HomeKeyMonitor(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void unregister() {
        if (receiver != null)
            context.unregisterReceiver(receiver);
    }

    /**
     * Also creates the receiver, which is what lets register and unregister do anything.
     */
    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        receiver = new HomeKeyReceiver();
    }

    public void register() {
        if (receiver != null)
            context.registerReceiver(receiver, filter);
    }

    public interface HomeKeyListener {
        public void onHomePressed();

        public void onRecentAppsPressed();
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // A broadcast without a reason is ignored, and reasons other than "homekey" and
                // "recentapps" are logged but not forwarded.
                String reason = intent.getStringExtra("reason");
                if (null != reason) {
                    Log.e("hg", "action:" + action + "," + "reason:" + reason);
                    if (listener != null)
                        if (reason.equals("homekey")) {
                            listener.onHomePressed();
                        } else if (reason.equals("recentapps")) {
                            listener.onRecentAppsPressed();
                        }
                }
            }
        }
    }

}
