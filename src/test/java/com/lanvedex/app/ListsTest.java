/*
 * Tests of the read, play and favourites lists, each shown by listBook in list_book_read after a
 * drawer item and filled from what the player stores. The open and play helpers come from
 * PlayerTest: a book is first opened or played from a section, then the test pops back and opens a
 * list. The checks cover list order, percent heard, the favourite toggle, the read_list_news.realm
 * file, and the SharedPreferences keys that a delete removes.
 */
package com.lanvedex.app;

import static com.lanvedex.app.BrowseTest.loaded;
import static com.lanvedex.app.Host.drawer;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.titles;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static com.lanvedex.app.PlayerTest.open;
import static com.lanvedex.app.PlayerTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.listBook;
import com.lanvedex.app.manager.PlaylistManager;
import com.devbrackets.android.playlistcore.data.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The three lists share one fragment class and one view id, so the drawer item alone decides
     * which list is shown. The wait for getView() comes before the RecyclerView is looked up.
     */
    private static RecyclerView list(MainActivity activity, int drawerItem) {
        drawer(activity, drawerItem);
        until(() -> top(activity) instanceof listBook && top(activity).getView() != null);
        return activity.findViewById(R.id.list_book_read);
    }

    /**
     * popBackStackImmediate removes the top fragment at once, and until then gets one pass before
     * the next step.
     */
    private static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
        until(() -> true);
    }

    @Test
    public void aBookOpenedInThePlayerIsOnTheReadList() throws Exception {
        MainActivity activity = Host.start();
        // open picks section 0, waits for three books, and opens row 2, which the asserts show is
        // "Человек-амфибия".
        open(activity, 0, 3, 2);
        back(activity);
        RecyclerView books = list(activity, R.id.read_book);
        until(() -> titles(books).size() == 1);
        assertEquals("Человек-амфибия", titles(books).get(0));
        // A non-empty read_list_news.realm in the files dir shows the read list entry was written
        // to disk.
        assertTrue(new File(activity.getFilesDir(), "read_list_news.realm").length() > 0);
    }

    /**
     * Opens the given row of a section and plays past 300 ms. It then presses next the given
     * number of times, each time waiting for the track index to rise by one and play past 300 ms
     * again. Finally it pauses and pops twice, back to where open can start again.
     */
    private static void listen(MainActivity activity, int section, int row, int next) {
        open(activity, section, 3, row);
        PlaylistManager manager = play(activity, 300);
        for (int i = 0; i < next; i++) {
            // The index is read before the click, so the wait checks that playback moved exactly
            // one track.
            int position = manager.getCurrentPosition();
            activity.findViewById(R.id.audio_player_next).performClick();
            until(() -> manager.getCurrentPosition() == position + 1);
            PlayerTest.playing(manager, 300);
        }
        activity.findViewById(R.id.audio_player_play_pause).performClick();
        until(() -> manager.getCurrentPlaybackState() == PlaybackState.PAUSED);
        back(activity);
        back(activity);
    }

    @Test
    public void thePlayListShowsThePercentHeardWithTheLastBookFirst() throws Exception {
        MainActivity activity = Host.start();
        // Section 1 row 2 is played into its second track, and section 0 row 2 only in its first.
        // The book listened to last must head the list.
        listen(activity, 1, 2, 1);
        listen(activity, 0, 2, 0);
        // A book only opened has no stored position and is not on the play list.
        open(activity, 0, 3, 1);
        back(activity);
        RecyclerView books = list(activity, R.id.play_book);
        until(() -> titles(books).size() == 2);
        assertEquals(Arrays.asList("Человек-амфибия", "Этюд в багровых тонах"), titles(books));
        RecyclerAdapterBooks adapter = (RecyclerAdapterBooks) books.getAdapter();
        // Percent strings come from the adapter's items through getLoadprocent, written as the
        // number, a space and "%".
        assertEquals("33 %", adapter.listItems.get(0).getLoadprocent());
        assertEquals("67 %", adapter.listItems.get(1).getLoadprocent());
    }

    @Test
    public void theFavouriteButtonAddsAndRemovesTheBookOneTapEachWay() throws Exception {
        MainActivity activity = Host.start();
        open(activity, 0, 3, 2);
        // Here BookPlayerForward_new acts as the favourite toggle. The first click shows
        // book_add_favorite, and the click after reopening shows book_remove_favorite.
        activity.findViewById(R.id.BookPlayerForward_new).performClick();
        until(() -> activity.getString(R.string.book_add_favorite).equals(ShadowToast.getTextOfLatestToast()));
        back(activity);
        RecyclerView favourites = list(activity, R.id.nav_gallery);
        until(() -> titles(favourites).size() == 1);
        assertEquals("Человек-амфибия", titles(favourites).get(0));
        back(activity);
        back(activity);
        open(activity, 0, 3, 2);
        activity.findViewById(R.id.BookPlayerForward_new).performClick();
        until(() -> activity.getString(R.string.book_remove_favorite).equals(ShadowToast.getTextOfLatestToast()));
        back(activity);
        RecyclerView none = list(activity, R.id.nav_gallery);
        // There is no count to wait for when the list should end empty, so until gets a single
        // pass before the titles are read.
        until(() -> true);
        assertEquals(Collections.emptyList(), titles(none));
    }

    @Test
    public void aRowsMenuDeletesTheBookAndItsStoredKeys() throws Exception {
        MainActivity activity = Host.start();
        // Listening to book 101 stores keys prefixed with its id in my_prefs, such as
        // 101_songPosit.
        listen(activity, 0, 2, 0);
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("101_songPosit"));
        RecyclerView books = list(activity, R.id.read_book);
        until(() -> titles(books).size() == 1);
        // imageButtonMore opens the row's popup. find walks the popup's content view for its
        // ListView, and item 0 is clicked.
        tap(books, 0, R.id.imageButtonMore);
        // The row's menu, and its delete item.
        android.widget.ListView items = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getChildAt(0), 0, 0);
        until(() -> titles(books).isEmpty());
        // The delete removes the book's 101_songPosit and 101_songList keys as well as its row.
        assertFalse(prefs.contains("101_songPosit"));
        assertFalse(prefs.contains("101_songList"));
        back(activity);
        // Opened again, the read list stays empty, so the delete reached storage and not only the
        // adapter.
        RecyclerView again = list(activity, R.id.read_book);
        until(() -> true);
        assertTrue(titles(again).isEmpty());
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null if the tree has
     * none.
     */
    private static android.widget.ListView find(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
