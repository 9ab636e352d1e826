// Stand-in for OneSignal 3: a notification as its opened handler sees it.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
