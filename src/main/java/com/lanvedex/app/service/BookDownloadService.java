/*
 * Runs ExoPlayer's download service, using the DownloadManager held by MainApp and, from API 21
 * on, a PlatformScheduler for requirement-based restarts. While downloads run,
 * getForegroundNotification builds a progress notification showing how many there are.
 * onDownloadChanged posts a separate notification when a download completes or fails, titled with
 * the text stored in the download request's data. Both kinds of notification open MainActivity.
 */
package com.lanvedex.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class BookDownloadService extends DownloadService {
    /**
     * Job id handed to PlatformScheduler.
     */
    public static final int JOB_ID = 1;
    /**
     * Differs from the 757 used for finished downloads, so the progress notification and the
     * completion or failure notice never replace each other.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 756;
    /**
     * Must match in the super constructor and in the notification helper so that every
     * notification goes to the channel the service creates.
     */
    public static final String CHANNEL_ID = "download_channel";
    public DownloadNotificationHelper notificationHelper;

    public BookDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.exo_download_notification_channel_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created after super.onCreate() and read by both notification methods.
        notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
    }

    @Override
    public DownloadManager getDownloadManager() {
        // Requires the application object to be MainApp; any other application class makes this
        // cast throw.
        return ((MainApp) getApplication()).getDownloadManager();
    }

    @Override
    public PlatformScheduler getScheduler() {
        // Below API 21 no scheduler is returned, which disables scheduled restarts.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public Notification getForegroundNotification(List<Download> downloads) {
        // Display a notification when there are downloads in progress.

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT; both methods build the same intent, so they
        // share and refresh one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The text counts every download passed in, for example three downloads give "Загружаю
        // файлов 3".
        return notificationHelper.buildProgressNotification(this, R.drawable.exo_controls_play,
                pendingIntent,"Загружаю файлов " + downloads.size(), downloads);
    }

    // Posts a notification when a download completes or fails
    @Override
    public void onDownloadChanged(Download download) {
        String contentTitle = "";
        Notification notification = null;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,1, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The request data is expected to carry the title as UTF-8; without it the title stays
        // empty.
        if (download.request.data != null && download.request.data.length > 0) {
            contentTitle = Util.fromUtf8Bytes(download.request.data);
        }

        switch (download.state) {
            // contentTitle is taken from the download request data
            case Download.STATE_COMPLETED:
                notification = notificationHelper.buildDownloadCompletedNotification(this,
                        R.drawable.ic_download_done,
                        pendingIntent,
                        contentTitle);
                break;
            case Download.STATE_FAILED:
                // A failed download with no stored title gets a generic error text instead of an
                // empty title.
                if(contentTitle.isEmpty())
                    contentTitle="Ошибка при загрузке!";
                notification = notificationHelper.buildDownloadFailedNotification(this,
                        R.drawable.ic_stat_download_error,
                        pendingIntent,
                        contentTitle);
                break;
            // Queued, running, removed and other states post nothing.
            default:
                return;
        }
        if(notification!=null) {
            // One fixed id, so each completion or failure replaces the previous notice.
            int myID=757;
            NotificationUtil.setNotification(this, myID,notification);
        }
    }
}
