/*
 * Restarts ControllerService when a push data message carries a "restart" key, provided the saved
 * VisibilityState reports visible.
 */
package com.rendavo.ioscontrolcenterassistivetouch;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rendavo.ioscontrolcenterassistivetouch.settings.VisibilityState;
import com.rendavo.ioscontrolcenterassistivetouch.services.ControllerService;

import java.util.Map;

public class MyFirebase extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        // Only the key's presence matters; its value is never read.
        if (data.get("restart")!=null){
            // StartController
            startControllerIfEnabled();
        }
    }

    private void startControllerIfEnabled() {
        // The visibility state is loaded afresh for each message. The service is stopped before it
        // is started, so an instance that is already running is ended rather than just handed a
        // new start.
        if (new VisibilityState().load().isVisible()){
            // first stop controll
            stopControllerService();
            Intent intent = new Intent(this,ControllerService.class);
            startService(intent);
        }
    }

    private void stopControllerService(){
        Intent intent = new Intent(this,ControllerService.class);
        stopService(intent);
    }
}
