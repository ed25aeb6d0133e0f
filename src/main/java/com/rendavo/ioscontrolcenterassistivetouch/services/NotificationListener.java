package com.rendavo.ioscontrolcenterassistivetouch.services;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user enables in the notification-access settings. CTService names
 * it to read the active media sessions for its music card.
 */
public class NotificationListener extends NotificationListenerService {
}
