/*
 * Exercises downloading a book's tracks under Robolectric: from the player's download panel, with
 * the site stopped so a download fails, and from the downloads screen. Each test opens a player
 * through PlayerTest.open, shows the panel, taps its buttons, and then waits through completed or
 * on the states of the app's DownloadTracker. Host.until keeps running the download service the
 * app starts, so downloads progress while the tests wait. notification reads what the app posted
 * under a given id from the shadowed NotificationManager.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.drawer;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static com.lanvedex.app.PlayerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.listdownload;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Song;
import com.lanvedex.app.service.BookDownloadService;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    static DownloadTracker tracker(MainActivity activity) {
        return ((MainApp) activity.getApplication()).getDownloadTracker();
    }

    /**
     * Waits until every given index of the player's songList has a tracked download in
     * STATE_COMPLETED. A track with no tracked entry counts as not done, and with no indexes the
     * wait ends at once.
     */
    static void completed(MainActivity activity, AudioPlayerTestNew player, int... tracks) {
        until(() -> {
            for (int track : tracks) {
                Download download = tracker(activity).getTrackedDownloadStates().get(Uri.parse(player.songList.get(track).getUrlBook()));
                if (download == null || download.state != Download.STATE_COMPLETED) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Each call clicks the player's download button again and then waits for at least one row in
     * the panel list, so the tests call it again before using the panel's buttons.
     */
    static RecyclerView panel(MainActivity activity) {
        activity.findViewById(R.id.imageButtonDownload).performClick();
        RecyclerView panel = activity.findViewById(R.id.listBookDownload);
        until(() -> panel.getAdapter().getItemCount() > 0);
        return panel;
    }

    static Notification notification(MainActivity activity, int id) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void thePlayersPanelDownloadsOneTrackAllTracksAndRemovesThemAll() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew player = open(activity, 0, 3, 2);
        // The download button of row 0 fetches only the first track.
        tap(panel(activity), 0, R.id.download_button);
        completed(activity, player, 0);
        assertEquals(DownloadTracker.DOWNLOADED, tracker(activity).isDownloaded(Uri.parse(player.songList.get(0).getUrlBook())));
        // The notification with id 757 names the book and the track's place, here the first of
        // three.
        assertEquals("Человек-амфибия(1 из 3 )", notification(activity, 757).extras.getString(Notification.EXTRA_BIG_TEXT));
        // Host.services holds the controller that Host.runServices created for the download
        // service; its last foreground notification reports progress.
        Notification progress = shadowOf(Host.services.get(BookDownloadService.class).get()).getLastForegroundNotification();
        assertTrue(progress.extras.getString(Notification.EXTRA_BIG_TEXT).startsWith("Загружаю файлов "));
        // The downloaded data goes to the content folder under the app's download directory, which
        // must not be empty.
        File cache = new File(((MainApp) activity.getApplication()).getDownloadDirectory(), MainApp.DOWNLOAD_CONTENT_DIRECTORY);
        assertTrue(cache.list().length > 0);
        panel(activity);
        activity.findViewById(R.id.buttonDownloadAll).performClick();
        completed(activity, player, 0, 1, 2);
        // A downloaded track plays from the cache with the site out of reach.
        Host.withSiteStopped(() -> {
            PlaylistManager manager = PlayerTest.play(activity, 1000);
            activity.findViewById(R.id.audio_player_play_pause).performClick();
            until(() -> !manager.getAudioApi().isPlaying());
        });
        panel(activity);
        activity.findViewById(R.id.buttonRemoveAll).performClick();
        // Removing all leaves the tracker with no states.
        until(() -> tracker(activity).getTrackedDownloadStates().isEmpty());
    }

    @Test
    public void aDownloadThatCannotReachTheSiteFails() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew player = open(activity, 0, 3, 2);
        RecyclerView panel = panel(activity);
        Uri track = Uri.parse(player.songList.get(1).getUrlBook());
        Host.withSiteStopped(() -> {
            // With the site stopped, the download of track 1 can only fail. The site starts again
            // on the same port once the wait ends.
            tap(panel, 1, R.id.download_button);
            until(() -> tracker(activity).isDownloaded(track) == DownloadTracker.FAILED);
        });
        // Track index 1 is reported as the second of three.
        assertEquals("Человек-амфибия(2 из 3 )", notification(activity, 757).extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void theDownloadsScreenShowsFilesAndBooksRemovesAndOpensABook() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew first = open(activity, 0, 3, 2);
        panel(activity);
        activity.findViewById(R.id.buttonDownloadAll).performClick();
        completed(activity, first, 0, 1, 2);
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After two pops, open is called with other arguments, giving a second player of which
        // only the first track gets downloaded.
        AudioPlayerTestNew second = open(activity, 0, 3, 1);
        tap(panel(activity), 0, R.id.download_button);
        completed(activity, second, 0);
        drawer(activity, R.id.all_download);
        until(() -> top(activity) instanceof listdownload);
        listdownload screen = (listdownload) top(activity);
        RecyclerView files = activity.findViewById(R.id.listdownload);
        // Four files: three from the first book and one from the second.
        until(() -> files.getAdapter().getItemCount() == 4);
        // The books view groups the files by book; a book's button removes its one file.
        activity.findViewById(R.id.buttonShowBook).performClick();
        until(() -> files.getAdapter().getItemCount() == 2);
        // The books view has one row per book.
        assertEquals(2, screen.songListBook.size());
        // single is the books-view row of the book with one file. If exactly one song title starts
        // with book 0's title, that is row 0; otherwise it is row 1. For example, if book 0 is the
        // three-file book, the count is 3 and row 1 is tapped.
        int single = screen.songList.stream().filter(song -> song.getTitle().startsWith(screen.songListBook.get(0).getTitle())).count() == 1 ? 0 : 1;
        tap(files, single, R.id.download_button);
        // Removing that book leaves three tracked downloads and three songs, and one row in the
        // books view.
        until(() -> tracker(activity).getTrackedDownloadStates().size() == 3);
        until(() -> screen.songList.size() == 3);
        assertEquals(1, files.getAdapter().getItemCount());
        activity.findViewById(R.id.buttonShowBook).performClick();
        until(() -> files.getAdapter().getItemCount() == 3);
        // One file removed.
        Song removed = screen.songList.get(0);
        tap(files, 0, R.id.download_button);
        until(() -> tracker(activity).isDownloaded(Uri.parse(removed.getUrlBook())) == DownloadTracker.NOT_DOWNLOADED);
        assertEquals(2, files.getAdapter().getItemCount());
        // A title opens its book's player.
        String title = ((TextView) files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sample_title)).getText().toString();
        tap(files, 0, R.id.sample_title);
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        assertTrue(title.startsWith(top(activity).getArguments().getString("title")));
        activity.getSupportFragmentManager().popBackStackImmediate();
        until(() -> top(activity) instanceof listdownload);
        // All removed.
        activity.findViewById(R.id.buttonRemoveAll2).performClick();
        until(() -> tracker(activity).getTrackedDownloadStates().isEmpty());
    }
}
