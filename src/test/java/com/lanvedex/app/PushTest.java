/*
 * Robolectric tests that feed push payloads into the app's notification service the way the push
 * library would. They then check what the service writes to preferences, which broadcasts and
 * notifications it posts, and where a later start of the app lands. push() starts the service with
 * title, body and launchURL extras and drives queued services through Host, so their effects can
 * be checked as soon as it returns. shown() reads back the notification under id 114. Robolectric
 * gives each test a fresh application, so any preference a test doesn't set is absent.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lanvedex.app.fragment.ListNewBooks;
import com.lanvedex.app.service.AudioknigiOnlineNotificationService;
import com.onesignal.Pushes;
import com.onesignal.shortcutbadger.ShortcutBadger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String MESSAGE = "ДляпользователейАудиокнигиОнлайн!";

    /** A push, handed to the app's notification service as the library does. */
    private static void push(String title, String body, String url) {
        Application app = RuntimeEnvironment.getApplication();
        // The extras use the same keys the service reads: "title", "body" and "launchURL".
        app.startService(new Intent(app, AudioknigiOnlineNotificationService.class)
                .putExtra("title", title).putExtra("body", body).putExtra("launchURL", url));
        // startService alone doesn't run a service under Robolectric, so Host.runServices drives
        // it before push returns.
        Host.runServices();
    }

    private static Notification shown() {
        // Returns null when nothing has been posted under id 114, which is how the tests check
        // that a push was not shown.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(114);
    }

    @Test
    public void newBookPushesAreCountedBadgedAndOpenNewBooksAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // New-book pushes are only shown with "notificationnew" on;
        // aNewBookPushIsNotShownWhenItsNotificationsAreOff covers the case where it is unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationnew", true).commit();
        push("Каштанка", "Новая книга", "https://audioknigi.zone/?p=110");
        push("Хаджи-Мурат", "Новая книга", "https://audioknigi.zone/?p=108");
        SharedPreferences prefs = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Each new-book push adds one to "Book_count", so two pushes give 2.
        assertEquals(2, prefs.getInt("Book_count", 0));
        // Titles are kept newest first and joined by "\n", so the second push's title comes before
        // the first.
        assertEquals("Хаджи-Мурат\nКаштанка", prefs.getString("NewBooks", ""));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the launcher badge update, and it carries the same count of 2.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
        assertEquals(ShortcutBadger.ACTION, sent.get(sent.size() - 1).getAction());
        // Both pushes post under the same id, so the second replaces the first and its title is
        // the one shown.
        assertEquals("Хаджи-Мурат", shown().extras.getString(Notification.EXTRA_TITLE));
        MainActivity activity = Host.start();
        // After new-book pushes the next start of the app opens the new-books list; until polls
        // until it is on top.
        until(() -> top(activity) instanceof ListNewBooks);
    }

    @Test
    public void aBlockBookPushIsStoredNotShownAndAPushWithoutTitleDoesNoHarm() throws Exception {
        Application app = Host.start().getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationnew", true).commit();
        // A push with this title is not a message: its body is stored under "blockbook" in
        // my_prefs and nothing is posted.
        push("блоккниг", "110", "https://audioknigi.zone/?p=110");
        assertEquals("110", app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("blockbook", null));
        assertNull(shown());
        // There is no assertion after this push; the test passes as long as a null title does not
        // throw.
        push(null, "Новая книга", "https://audioknigi.zone/?p=110");
    }

    @Test
    public void aNewBookPushIsNotShownWhenItsNotificationsAreOff() {
        // "notificationnew" is never set in this test, so new-book notifications count as off.
        push("Каштанка", "Новая книга", "https://audioknigi.zone/?p=110");
        assertNull(shown());
    }

    @Test
    public void aMessagePushShowsANotificationThatOpensItsLink() {
        push(MESSAGE, "Новости", "https://example.org/news");
        Notification notification = shown();
        assertEquals(MESSAGE, notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent wrapped in the PendingIntent, which shows what tapping
        // the notification starts.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.org/news", opens.getDataString());
    }

    @Test
    public void anOpenedPushOpensItsLinkOrTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Pushes.open(MESSAGE, "https://example.org/news");
        // With a link, Pushes.open starts a view of that link.
        assertEquals("https://example.org/news", shadowOf(app).getNextStartedActivity().getDataString());
        Pushes.open("Каштанка", null);
        // getNextStartedActivity consumes each start, so this call sees the second one: with no
        // link, the app's MainActivity is opened.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
