// Stand-in for OneSignal 3's NotificationExtenderService. With no push server, a push reaches it
// as the library would hand it on: a started-service intent whose extras "title", "body" and
// "launchURL" make the payload for onNotificationProcessing. displayNotification posts the
// notification that the extender builds.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {
    static final String CHANNEL = "fcm_fallback_notification_channel";

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = new OSNotificationPayload();
            result.payload.title = intent.getStringExtra("title");
            result.payload.body = intent.getStringExtra("body");
            result.payload.launchURL = intent.getStringExtra("launchURL");
            // The returned flag is ignored and no default notification follows, unlike OneSignal
            // 3, which shows its own notification when this returns false.
            onNotificationProcessing(result);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected void displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon);
        if (overrideSettings.extender != null) {
            builder = overrideSettings.extender.extend(builder);
        }
        int id = overrideSettings.androidNotificationId != null ? overrideSettings.androidNotificationId : 0;
        manager.notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
