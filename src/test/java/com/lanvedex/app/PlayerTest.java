/*
 * Tests of the book player screen AudioPlayerTestNew, plus static helpers that the lists and notes
 * tests reuse. open goes from the sections list to a book's page and its player, and waits until
 * the player has a song list. play taps play and waits on the PlaylistManager held by MainApp, and
 * playing polls until the state is PLAYING and the progress passes a given position. The tests
 * cover the book's shown data, play, pause and track changes, seeking, volume, saved speed, the
 * sleep timer, and a book page with no playlist.
 */
package com.lanvedex.app;

import static com.lanvedex.app.BrowseTest.loaded;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.detailFragment;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.service.NewPlaylistHandler;
import com.devbrackets.android.playlistcore.data.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Opens a book's player from its row in a section, as a user does. */
    static AudioPlayerTestNew open(MainActivity activity, int section, int books, int row) {
        // new_razdel holds the sections. Tapping a section opens detailFragment, whose
        // detail_razdel list must reach the given book count before the row is tapped.
        RecyclerView sections = activity.findViewById(R.id.new_razdel);
        until(() -> sections.getAdapter().getItemCount() > 0);
        tap(sections, section, 0);
        until(() -> top(activity) instanceof detailFragment);
        RecyclerView list = activity.findViewById(R.id.detail_razdel);
        loaded(list, books);
        tap(list, row, 0);
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        AudioPlayerTestNew player = (AudioPlayerTestNew) top(activity);
        // The player counts as ready only once songList is non-empty. A book with no playlist
        // never gets there, which is why aBookPageWithNoPlaylistSaysSo taps its way in without
        // open.
        until(() -> player.songList != null && player.songList.size() > 0);
        return player;
    }

    static PlaylistManager manager(MainActivity activity) {
        return ((MainApp) activity.getApplication()).getPlaylistManager();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps play and waits until the track plays past the given position. */
    static PlaylistManager play(MainActivity activity, long pastMs) {
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        PlaylistManager manager = manager(activity);
        playing(manager, pastMs);
        return manager;
    }

    /** Opens "Этюд в багровых тонах" and plays its second track past 1.5 s. */
    static PlaylistManager secondTrack(MainActivity activity) {
        // Section 1 row 2 is this book. The first track plays past 500 ms, then the wait for index
        // 1 comes before the 1.5 s wait.
        open(activity, 1, 3, 2);
        PlaylistManager manager = play(activity, 500);
        activity.findViewById(R.id.audio_player_next).performClick();
        until(() -> manager.getCurrentPosition() == 1);
        playing(manager, 1500);
        return manager;
    }

    /**
     * getCurrentProgress can be null, so the null check comes before getPosition in the condition.
     */
    static void playing(PlaylistManager manager, long pastMs) {
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PLAYING
                && manager.getCurrentProgress() != null && manager.getCurrentProgress().getPosition() > pastMs);
    }

    @Test
    public void thePlayerShowsTheBookAndPlaysPausesAndChangesTracks() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew player = open(activity, 0, 3, 2);
        assertEquals("Человек-амфибия", activity.getTitle().toString());
        assertEquals("Беляев Александр", text(activity, R.id.autor_text_view));
        assertEquals("Иванов Пётр", text(activity, R.id.decalamator_text_view));
        assertEquals("Фантастика", text(activity, R.id.bookPlayerRazdelBook_new));
        // The full time shows before play, while audio_player_duration reads "00:04" only after
        // playback starts.
        assertEquals("00:00:10", text(activity, R.id.textViewfulltime2_new));
        // The series list, and the description.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.list_seria_new)).getAdapter().getCount());
        activity.findViewById(R.id.textVopis3_new).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewopisa_new)).getText().toString().contains("Ихтиандр"));
        ShadowDialog.getLatestDialog().dismiss();
        // The artwork arrives later, so the test waits for the drawable before playing.
        until(() -> player.artworkView.getDrawable() != null);

        PlaylistManager manager = play(activity, 500);
        // Book folder "101" is the same id that prefixes this book's keys in my_prefs.
        assertEquals("101", manager.getCurrentItem().getBookFolder());
        assertEquals("00:04", text(activity, R.id.audio_player_duration));
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        assertFalse(manager.getAudioApi().isPlaying());
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        playing(manager, 0);
        activity.findViewById(R.id.audio_player_next).performClick();
        // Waiting on both the index and the subtitle makes sure the screen has caught up with the
        // manager, not just the playlist.
        until(() -> manager.getCurrentPosition() == 1 && text(activity, R.id.subtitle_text_view).startsWith("Человек-амфибия - глава 2"));
        activity.findViewById(R.id.audio_player_previous).performClick();
        until(() -> manager.getCurrentPosition() == 0 && text(activity, R.id.subtitle_text_view).startsWith("Человек-амфибия - глава 1"));
        // The track picker.
        player.clikplayelist = true;
        ((Spinner) activity.findViewById(R.id.spinnerPlaylist)).setSelection(2);
        // Selecting index 2 in spinnerPlaylist, with clikplayelist set just before, moves playback
        // to the third track.
        until(() -> manager.getCurrentPosition() == 2);
        playing(manager, 0);
    }

    @Test
    public void theSeekBarAndTheThirtySecondButtonsMoveThePosition() throws Exception {
        MainActivity activity = Host.start();
        open(activity, 1, 3, 2);
        PlaylistManager manager = play(activity, 500);
        // From just past 500 ms, the forward button gives about 30.5 s, over 30000. The back
        // button then takes it to about 0.5 s, under 10000.
        activity.findViewById(R.id.bookPlayerButtonNext30sec_new).performClick();
        until(() -> manager.getCurrentProgress().getPosition() > 30000);
        activity.findViewById(R.id.bookPlayerButtonPrew30sec_new).performClick();
        until(() -> manager.getCurrentProgress().getPosition() < 10000);
        SeekBar seekBar = activity.findViewById(R.id.audio_player_seek);
        // Drives the bar's listener directly in start, change, stop order, as a drag would. 20000
        // lands between 20 s and 30 s while playback keeps running.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 20000, true);
        drag.onStopTrackingTouch(seekBar);
        until(() -> manager.getCurrentProgress().getPosition() >= 20000 && manager.getCurrentProgress().getPosition() < 30000);
        // A drag while paused moves the position too.
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 5000, true);
        drag.onStopTrackingTouch(seekBar);
        // While paused, the check reads the audio API's own position rather than the manager's
        // progress.
        until(() -> manager.getAudioApi().getCurrentPosition() < 10000);
    }

    @Test
    public void theVolumeBarSetsTheMusicVolume() throws Exception {
        MainActivity activity = Host.start();
        open(activity, 0, 3, 2);
        SeekBar volume = activity.findViewById(R.id.BookPlayerSeekBarVolume_new);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A user change to 3 on the volume bar must set the music stream volume to 3.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theSpeedIsKeptForTheBookWhenSaveSpeedIsOn() throws Exception {
        // savespeed is turned on in the default preferences before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("savespeed", true).commit();
        MainActivity activity = Host.start();
        open(activity, 0, 3, 2);
        PlaylistManager manager = play(activity, 500);
        ((Spinner) activity.findViewById(R.id.spinnerSpeed_new)).setSelection(15);
        // As the asserts show, spinner index 15 is speed 1.5, which is also stored for the book
        // under 101_speed.
        until(() -> manager.getAudioApi().audioPlayer.getPlaybackParameters().speed == 1.5f);
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        assertEquals(1.5f, prefs.getFloat("101_speed", 0), 0.001);
        // Opened again, the book keeps its speed.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After the pop, the book page is back, and row 2 reopens the same book, whose speed text
        // must show 1.5.
        RecyclerView list = activity.findViewById(R.id.detail_razdel);
        loaded(list, 3);
        tap(list, 2, 0);
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        assertEquals("Скорость: 1.5", text(activity, R.id.bookPlayerSpeedText_new));
    }

    @Test
    public void theSleepTimerPausesPlaybackWhenItRunsOut() throws Exception {
        MainActivity activity = Host.start();
        AudioPlayerTestNew player = open(activity, 1, 3, 2);
        PlaylistManager manager = play(activity, 500);
        activity.findViewById(R.id.TimerLiner_new).performClick();
        // One click on the timer row starts it at ten minutes. The clock is advanced only once
        // countDownTimer exists.
        assertEquals("10:00", text(activity, R.id.BookPlayerTimerText_new));
        until(() -> manager.getAudioApi().countDownTimer != null);
        // Ten minutes later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));
        // idleFor moves the main looper's clock ten minutes ahead, so the timer runs out and
        // playback pauses.
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        assertFalse(manager.getAudioApi().isPlaying());
    }

    @Test
    public void aBookPageWithNoPlaylistSaysSo() throws Exception {
        MainActivity activity = Host.start();
        RecyclerView sections = activity.findViewById(R.id.new_razdel);
        until(() -> sections.getAdapter().getItemCount() > 0);
        // Section 6 holds a single book with no playlist. Opening it shows the no_mp3 toast and
        // leaves songList empty.
        tap(sections, 6, 0);
        until(() -> top(activity) instanceof detailFragment);
        RecyclerView list = activity.findViewById(R.id.detail_razdel);
        loaded(list, 1);
        tap(list, 0, 0);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.no_mp3)));
        assertTrue(((AudioPlayerTestNew) top(activity)).songList.isEmpty());
    }
}
