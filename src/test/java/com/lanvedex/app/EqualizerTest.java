/*
 * Checks that settings made in the equalizer dialog are stored in the default shared preferences
 * and are then used by a later playback. The test plays a book and opens the dialog found under
 * the tag dialogNote. It turns the equalizer on and moves a band and the bass control by calling
 * their listeners directly, then reads back the stored keys. A second start then plays again and
 * waits for the audio API's bb to be set.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.until;
import static com.lanvedex.app.PlayerTest.open;
import static com.lanvedex.app.PlayerTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import com.lanvedex.app.fragment.EqualizerFragment;
import com.lanvedex.app.manager.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Test
    public void whatTheEqualizerStoresIsWhatThePlayerApplies() throws Exception {
        MainActivity activity = Host.start();
        open(activity, 0, 3, 2);
        play(activity, 500);
        activity.findViewById(R.id.imageButtonEquliser).performClick();
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogNote") instanceof EqualizerFragment);
        EqualizerFragment dialog = (EqualizerFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogNote");
        // The dialog's view exists only after the dialog is shown, so the test waits for it before
        // reading its children.
        until(() -> dialog.getView() != null);
        // The children are found by position: the switch first, a band seek bar at index 3, and
        // the bass seek bar last.
        ViewGroup root = (ViewGroup) dialog.getView();
        ((Switch) root.getChildAt(0)).setChecked(true);
        SeekBar band = (SeekBar) root.getChildAt(3);
        // The listener is called directly with fromUser true, as a drag would report it; 2000 is
        // the band's new value.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 2000, true);
        SeekBar bass = (SeekBar) root.getChildAt(root.getChildCount() - 1);
        shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 500, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored keys hold the switch state, 0 under position_present, the band's 2000 under
        // seek_0 and the bass's 500 under bass_eq.
        assertTrue(prefs.getBoolean("saveeq", false));
        assertEquals(0, prefs.getInt("position_present", -1));
        assertEquals(2000, prefs.getInt("seek_0", 0));
        assertEquals(500, prefs.getInt("bass_eq", 0));

        // The next start of playback applies them to the player's audio session.
        MainActivity again = Host.start();
        // The top back-stack entry left by the new start is popped before the player is opened
        // again.
        again.getSupportFragmentManager().popBackStackImmediate();
        open(again, 0, 3, 2);
        PlaylistManager manager = play(again, 500);
        // A bass boost is made on the session only from a stored, non-zero strength.
        until(() -> manager.getAudioApi().bb != null);
    }
}
