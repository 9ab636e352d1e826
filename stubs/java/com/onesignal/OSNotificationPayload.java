// Stand-in for OneSignal 3: the fields of a push that the app reads.
package com.onesignal;

public class OSNotificationPayload {
    public String title;
    public String body;
    public String launchURL;
}
