/*
 * One test of the notes dialog: a note added while the second track plays is stored under the
 * book's key, jumps back to its track and time when tapped, and is gone after delete. notes clicks
 * the note button and waits until the DialoNote tagged "dialogNote" has a view, because its fields
 * are read right after. secondTrack from PlayerTest supplies the playing book and its
 * PlaylistManager.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.until;
import static com.lanvedex.app.PlayerTest.open;
import static com.lanvedex.app.PlayerTest.play;
import static com.lanvedex.app.PlayerTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.helper.DialoNote;
import com.lanvedex.app.manager.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private static DialoNote notes(MainActivity activity) {
        activity.findViewById(R.id.imageButtonOpneNote).performClick();
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogNote") instanceof DialoNote
                && activity.getSupportFragmentManager().findFragmentByTag("dialogNote").getView() != null);
        return (DialoNote) activity.getSupportFragmentManager().findFragmentByTag("dialogNote");
    }

    @Test
    public void aNoteIsAddedAtThePositionJumpedToAndDeleted() throws Exception {
        MainActivity activity = Host.start();
        // secondTrack leaves playback on track index 1 past 1.5 s. That is why the note's position
        // is at least 1500 and its list position is 1.
        PlaylistManager manager = PlayerTest.secondTrack(activity);
        DialoNote dialog = notes(activity);
        ((EditText) dialog.getView().findViewById(R.id.editTextnoteplaye)).setText("Глава два");
        dialog.getView().findViewById(R.id.buttonnoteplaye).performClick();
        RecyclerView list = dialog.getView().findViewById(R.id.listnotesplayer);
        until(() -> list.getAdapter().getItemCount() == 1);
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // The notes for book 104 are kept as one string under 104_newnotes, with the note text
        // followed by "_****_".
        String stored = prefs.getString("104_newnotes", "");
        assertTrue(stored.startsWith("Глава два_****_"));
        long at = dialog.list.get(0).getPosition();
        assertTrue(at >= 1500);
        assertEquals(1, dialog.list.get(0).getListposition());
        // Back on the first track, the note jumps to its own track and time.
        activity.findViewById(R.id.audio_player_previous).performClick();
        until(() -> manager.getCurrentPosition() == 0);
        // Tapping the note row, from track 0, must switch to track 1 and seek to at least the
        // saved time.
        tap(list, 0, 0);
        until(() -> manager.getCurrentPosition() == 1 && manager.getCurrentProgress().getPosition() >= at);
        // Deleted, it is gone from the dialog and from what is stored.
        tap(list, 0, R.id.imageButton3);
        until(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(prefs.getString("104_newnotes", "").contains("Глава два"));
        dialog.dismiss();
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogNote") == null);
        // A newly opened dialog has no notes, which shows the delete was stored.
        assertEquals(0, notes(activity).list.size());
    }
}
