package com.onesignal;

/** For tests: a user opening a push that OneSignal showed, as the library reports it to the app. */
public final class Pushes {
    private Pushes() {
    }

    public static void open(String title, String launchUrl) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.title = title;
        result.notification.payload.launchURL = launchUrl;
        OneSignal.openedHandler.notificationOpened(result);
    }
}
