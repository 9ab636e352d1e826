/*
 * Robolectric tests of background playback. Each test opens a book in the player through
 * PlayerTest helpers and starts playback. It then watches PlaylistManager state, the media
 * notification, the "playernext" preference and the resume point saved per book. Playback goes
 * through MediaService, which posts its notification under NewPlaylistHandler.NOTIFICATION_ID.
 * until polls a condition, so the checks wait on asynchronous playback instead of sleeping for
 * fixed times.
 */
package com.lanvedex.app;

import static com.lanvedex.app.BrowseTest.loaded;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static com.lanvedex.app.PlayerTest.open;
import static com.lanvedex.app.PlayerTest.play;
import static com.lanvedex.app.PlayerTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.service.MediaService;
import com.lanvedex.app.service.NewPlaylistHandler;
import com.devbrackets.android.playlistcore.data.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void theServicePlaysTheListShowsTheNotificationAndTellsThePlayer() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew player = open(activity, 0, 3, 2);
        PlaylistManager manager = play(activity, 500);
        // Host.services holding MediaService shows that playback was started through the service.
        assertTrue(Host.services.containsKey(MediaService.class));
        // The "PlayOrPause" broadcasts reach the player screen.
        until(() -> player.PlayorPause);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(NewPlaylistHandler.NOTIFICATION_ID);
        assertNotNull(notification);
        // The title is the book name, and the text is the book name and chapter joined by " - ".
        assertEquals("Человек-амфибия", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Человек-амфибия - глава 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // There are three actions; the one at index 1 is play/pause and is used below.
        assertEquals(3, notification.actions.length);
        // The large icon appears only in a later post of the notification, so the test polls a
        // freshly fetched notification rather than the object it already holds.
        until(() -> shadowOf(notifications).getNotification(NewPlaylistHandler.NOTIFICATION_ID).getLargeIcon() != null);
        // The notification's play/pause button pauses.
        notification.actions[1].actionIntent.send();
        // The pause reaches the manager first; the player screen's flag is cleared afterwards,
        // which is why there are two separate waits.
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        until(() -> !player.PlayorPause);
    }

    @Test
    public void atATracksEndTheNextPlaysOnlyWhenPlayerNextIsOn() throws Exception {
        // With "playernext" on, the end of track 0 moves playback on to track 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("playernext", true).commit();
        MainActivity activity = Host.start();
        open(activity, 0, 3, 2);
        PlaylistManager manager = play(activity, 0);
        until(() -> manager.getCurrentPosition() == 1);
        playing(manager, 0);
        // Switching the preference off while track 1 plays means nothing should follow that
        // track's end.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("playernext", false).commit();
        until(() -> manager.getAudioApi().audioPlayer.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_ENDED);
        // The extra pass with an always-true condition gives any pending advance a chance to run
        // before the position is checked.
        Host.until(() -> true);
        // Playback stays on track 1 because no next track was started.
        assertEquals(1, manager.getCurrentPosition());
    }

    @Test
    public void aBookPlayedToItsEndPlaysAgainOnPlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("playernext", true).commit();
        MainActivity activity = Host.start();
        // "Сказка о рыбаке и рыбке": two tracks of 2 s.
        open(activity, 3, 2, 0);
        PlaylistManager manager = play(activity, 0);
        // After the last track ends, the manager stays on that track in STOPPED state rather than
        // going back to the first.
        until(() -> manager.getCurrentPosition() == 1 && manager.getCurrentPlaybackState() == PlaybackState.STOPPED);
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        // Pressing play after the end restarts the same track from its start, within the first 500
        // ms.
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PLAYING && manager.getCurrentProgress().getPosition() < 500);
        playing(manager, 500);
        // Playback is still on track 1, so the play press did not move to another track.
        assertEquals(1, manager.getCurrentPosition());
    }

    @Test
    public void audioBecomingNoisyPauses() throws Exception {
        MainActivity activity = Host.start();
        open(activity, 1, 3, 2);
        PlaylistManager manager = play(activity, 500);
        // The system sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move to the
        // speaker; playback must pause on it.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        assertFalse(manager.getAudioApi().isPlaying());
    }

    @Test
    public void theResumePointIsSavedPerBookAndOpeningTheBookAgainResumesThere() throws Exception {
        MainActivity activity = Host.start();
        PlaylistManager manager = PlayerTest.secondTrack(activity);
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Pausing saves the resume point under keys prefixed with the book folder "104":
        // "songList" holds the track index, here 1.
        assertEquals(1, prefs.getInt("104_songList", -1));
        // "songPosit" holds the position within that track in milliseconds, and must be at least
        // 1500.
        int saved = prefs.getInt("104_songPosit", 0);
        assertTrue(saved >= 1500);
        // After another book has played, opening this one again resumes at that track and position.
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView list = activity.findViewById(R.id.detail_razdel);
        loaded(list, 3);
        // Row 1 of the list opens another book, whose folder is "105" as checked below.
        tap(list, 1, 0);
        until(() -> top(activity) instanceof AudioPlayerTestNew && ((AudioPlayerTestNew) top(activity)).songList.size() > 0);
        play(activity, 500);
        // The manager now holds the other book, so book 104's resume point can only come from
        // preferences.
        assertEquals("105", manager.getCurrentItem().getBookFolder());
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView listAgain = activity.findViewById(R.id.detail_razdel);
        loaded(listAgain, 3);
        // Row 2 reopens book 104.
        tap(listAgain, 2, 0);
        until(() -> top(activity) instanceof AudioPlayerTestNew && ((AudioPlayerTestNew) top(activity)).songList.size() > 0);
        play(activity, 0);
        // Resuming lands on track 1 at a position no more than 500 ms before the saved one.
        until(() -> "104".equals(manager.getCurrentItem().getBookFolder()) && manager.getCurrentPosition() == 1
                && manager.getCurrentProgress().getPosition() >= saved - 500);
    }
}
