/*
 * Trampoline that asks CTService to show its panel by broadcasting ACTION_SHOW under the app's
 * action, then finishes. If the service is already running, the broadcast goes out at once. If the
 * app may draw overlays, it starts the service first and broadcasts after 500 ms. Otherwise it
 * opens MainActivity instead.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;

public class ShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This static running flag on CTService decides whether the service must be started first.
        if (CTService.running) {
            Intent broadcastEvent = new Intent();

            broadcastEvent.setAction(getString(R.string.package_app) + ".ACTION");
            broadcastEvent.putExtra(".ACTION", "ACTION_SHOW");
            sendBroadcast(broadcastEvent);

            finish();
        } else if (MainActivity.canDrawOverlay(ShowActivity.this)) {
            Intent intent = new Intent(ShowActivity.this, CTService.class);
            startService(intent);

            // The delay gives the just-started service time to come up before it is sent the
            // broadcast. The activity finishes only after the delay.
            new Handler().postDelayed(() -> {
                Intent broadcastEvent = new Intent();

                broadcastEvent.setAction(getString(R.string.package_app) + ".ACTION");
                broadcastEvent.putExtra(".ACTION", "ACTION_SHOW");
                sendBroadcast(broadcastEvent);

                finish();
            }, 500);
        } else {
            startActivity(new Intent(ShowActivity.this, MainActivity.class));
            finish();
        }
    }

}
