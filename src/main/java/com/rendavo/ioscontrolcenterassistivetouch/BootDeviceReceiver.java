/*
 * Logs each received action and, on boot completed only, starts CTService.
 */
package com.rendavo.ioscontrolcenterassistivetouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

public class BootDeviceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("BOOT_BROADCAST_RECEIVER", action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // From Android O on, the start goes through CTService.startControlService with an
            // empty intent; older versions call startService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CTService.startControlService(context, new Intent());
            } else {
                startControlService(context);
            }
        }
    }

    private void startControlService(Context context) {
        Intent serviceIntent = new Intent(context, CTService.class);
        context.startService(serviceIntent);
    }
}
