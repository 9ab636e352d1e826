/*
 * Handles each incoming OneSignal push by copying its title, body and launch URL into fields and
 * building an extender that the title steers three ways. For "блоккниг" it stores the body in
 * "my_prefs" under "blockbook". For "ДляпользователейАудиокнигиОнлайн!" it shows a "Важно!"
 * notification that opens the URL. Any other title adds the book to the "NewBooks" list and
 * "Book_count" in "my_prefs" and updates the launcher badge. When the "notificationnew" default
 * preference is off or unreadable, only the "ДляпользователейАудиокнигиОнлайн!" push gets past the
 * gate, so "блоккниг" values are stored only while that preference is on.
 */
package com.lanvedex.app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.crashlytics.android.Crashlytics;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.shortcutbadger.ShortcutBadger;

public class AudioknigiOnlineNotificationService extends NotificationExtenderService {

    /**
     * Starts at 1 and keeps its value across pushes handled by the same instance; the default
     * branch overwrites it from "Book_count" when that key exists.
     */
    public int count = 1;
    /**
     * Payload fields are read later by the extender lambda, so they always reflect the payload of
     * the current call.
     */
    public String opisanie;
    public String title;
    public String url;
    /**
     * "my_prefs" file; stays null when no application context was available, and every use below
     * checks for that.
     */
    public SharedPreferences mSettings;
    /**
     * Default preferences, read only for the "notificationnew" switch; null here counts as
     * switched off.
     */
    public SharedPreferences ms;
    public RemoteViews views;
    public RemoteViews bigViews;


    @Override
    public boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        Context context = getApplicationContext();
        // Collapsed and expanded layouts are rebuilt for every push and always receive the same
        // texts, so both states of the notification match.
        views = new RemoteViews(getPackageName(),
                R.layout.bar_service);
        bigViews = new RemoteViews(getPackageName(),
                R.layout.bar_service_expanded);
        if (context!=null) {
            mSettings = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
            ms= PreferenceManager.getDefaultSharedPreferences(context);
        }

        OSNotificationPayload payload = receivedResult.payload;
        title=payload.title;
        opisanie=payload.body;
        url=payload.launchURL;

        OverrideSettings overrideSettings = new OverrideSettings();
        // Every displayed push uses the same id, so a new one replaces the previous notification
        // instead of stacking; the default branch makes up for this by listing the earlier titles.
        overrideSettings.androidNotificationId=114;
        // The extender runs either inside displayNotification or directly for "блоккниг"; it
        // returns the builder unchanged when any payload field is null or an exception occurs.
        overrideSettings.extender = builder -> {
            try {

                // All three fields are required, so a new-book push with no launch URL is not
                // customised either.
                if (url!=null && title!=null && opisanie!=null) {
                    switch (title) {
                        // Only persists the body; this branch never styles the builder, and the
                        // push is never displayed.
                        case "блоккниг": {
                            if (mSettings != null) {
                                mSettings.edit().putString("blockbook", opisanie).apply();
                            }
                            break;
                        }
                        case "ДляпользователейАудиокнигиОнлайн!": {
                            Intent notifyIntent = new Intent(Intent.ACTION_VIEW);
                            notifyIntent.setData(Uri.parse(url));
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Request code 0 and no flags, so this intent shares its PendingIntent
                            // slot with the default branch's MainActivity intent.
                            PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
                            // The important message shows no book counter, only the alert icon, a
                            // fixed "Важно!" title and the body.
                            views.setViewVisibility(R.id.count_book,View.GONE);
                            bigViews.setViewVisibility(R.id.count_book,View.GONE);
                            views.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                            bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                            views.setTextViewText(R.id.status_bar_title, "Важно!");
                            bigViews.setTextViewText(R.id.status_bar_title, "Важно!");
                            views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                            bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);


                            builder.setContentIntent(intent)
                                    .setSmallIcon(R.drawable.ic_stat_music)
                                    .setCustomContentView(views)
                                    .setCustomBigContentView(bigViews)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setContentTitle(title)
                                    .setContentText(opisanie)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                    .setAutoCancel(true);
                            break;
                        }
                        default: {
                            // New-book pushes open MainActivity; the flags reuse an existing
                            // instance at the top of the task instead of stacking a new one.
                            Intent notifyIntent = new Intent(context, MainActivity.class);
                            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
                            String s = "";
                            // Both keys present means earlier unseen books exist. Example:
                            // Book_count 2, NewBooks "A\nB", title "C" gives NewBooks "C\nA\nB",
                            // count 3 and badge 3.
                            if (mSettings != null && mSettings.contains("Book_count") && mSettings.contains("NewBooks")){
                                s = mSettings.getString("NewBooks", "");

                                count = mSettings.getInt("Book_count", 0);
                                // newest title goes first in the accumulated list
                                s = title + "\n" + s;

                                mSettings.edit().putString("NewBooks", s).apply();

                                ++count;
                                mSettings.edit().putInt("Book_count", count).apply();
                                if (ShortcutBadger.isBadgeCounterSupported(context)) {
                                    ShortcutBadger.applyCount(context, count);
                                }
                            } else {

                                // First unseen book: the list restarts with this title alone and
                                // the current count field (1 on a fresh instance) is stored as the
                                // count.
                                s = title;
                                if (mSettings != null) {
                                    mSettings.edit().putInt("Book_count", count).apply();
                                    mSettings.edit().putString("NewBooks", s).apply();
                                }
                                if (ShortcutBadger.isBadgeCounterSupported(context)) {
                                    ShortcutBadger.applyCount(context, count);
                                }
                            }
                            views.setViewVisibility(R.id.status_bar_book_art,View.GONE);
                            views.setTextViewText(R.id.count_book, Integer.toString(count));
                            bigViews.setTextViewText(R.id.count_book, Integer.toString(count));
                            // With several books, the title line reads the book_new string plus
                            // the count and the body lists all stored titles; with one, the title
                            // line shows the book title and the body the push text.
                            if (count > 1) {
                                views.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                views.setTextViewText(R.id.status_bar_title, getString(R.string.book_new) + " " + count);
                                bigViews.setTextViewText(R.id.status_bar_title, getString(R.string.book_new) + " " + count);
                                views.setTextViewText(R.id.status_bar_opisanie, s);
                                bigViews.setTextViewText(R.id.status_bar_opisanie, s);
                            } else {
                                views.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                views.setTextViewText(R.id.status_bar_title, s);
                                bigViews.setTextViewText(R.id.status_bar_title, s);
                                views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);
                            }

                            builder.setContentIntent(intent)
                                    .setSmallIcon(R.drawable.ic_stat_music)
                                    .setCustomContentView(views)
                                    .setCustomBigContentView(bigViews)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setContentTitle(title)
                                    .setContentText(opisanie)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                    .setAutoCancel(true);

                            break;
                        }
                    }

                }

            } catch (Exception e) {
            // Tags the crash report with a custom key before logging, so notification failures can
            // be told apart from others.
            Crashlytics.setString("HGHHGJ","NOTIFICATIONONESIGNAL");
            Crashlytics.logException(e);
            }
            return builder;
        };


        // Unless new-book notifications are enabled, only the important message is shown;
        // returning true keeps OneSignal from displaying its own notification
        if (ms == null || !ms.getBoolean("notificationnew", false)) {
            if (title == null || title.isEmpty() || !title.equals("ДляпользователейАудиокнигиОнлайн!")) {
                return true;
            }
        }
        // The block-book push is not shown: its extender only stores the value.
        if(!"блоккниг".equals(title))
            displayNotification(overrideSettings);
        else
            overrideSettings.extender.extend(new NotificationCompat.Builder(this, ""));
        // True on every path, which tells OneSignal not to show its own default notification.
        return true;
    }

}
