// Stand-in for OneSignal 3: a received push as NotificationExtenderService sees it.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
