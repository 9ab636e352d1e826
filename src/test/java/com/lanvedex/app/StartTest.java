/*
 * Robolectric tests of how MainActivity starts, with Host prepared with the application in setUp
 * before each test. The first test starts with no stored values and checks the action bar, the
 * drawer's new_book item, mainFragment in R.id.fragment_first, a sections list of seven rows, the
 * PlaylistManager on MainApp and that Host.services holds BookDownloadService. The other two write
 * to the "my_prefs" preferences before start. Stored Book_count and NewBooks are expected to lead
 * to ListNewBooks, and a stored last-read title and link to listBook.
 */
package com.lanvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.lanvedex.app.fragment.ListNewBooks;
import com.lanvedex.app.fragment.listBook;
import com.lanvedex.app.fragment.mainFragment;
import com.lanvedex.app.service.BookDownloadService;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application context, used to write preferences before the activity is created.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so Host.useSite has the application before any test calls
        // Host.start.
        Host.useSite(app);
    }

    private MainActivity start() throws Exception {
        return Host.start();
    }

    private Fragment top(MainActivity activity) {
        // The fragment now in the R.id.fragment_first container; the tests check its class to see
        // which screen the start chose.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_first);
    }

    @Test
    public void freshStartShowsToolbarDrawerAndSectionsFromTheSite() throws Exception {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.new_book));
        assertTrue(top(activity) instanceof mainFragment);
        RecyclerView sections = activity.findViewById(R.id.new_razdel);
        // Waits for rows before the exact count is checked, since the list can still be empty
        // right after start.
        Host.until(() -> sections.getAdapter().getItemCount() > 0);
        // The site's seven sections less the one left out, and the radio row before the fifth.
        assertEquals(7, sections.getAdapter().getItemCount());
        assertNotNull(((MainApp) activity.getApplication()).getPlaylistManager());
        assertTrue(Host.services.containsKey(BookDownloadService.class));
    }

    @Test
    public void storedNewBooksOpenTheNewBooksList() throws Exception {
        // commit, unlike apply, writes synchronously, so these values are stored before start()
        // creates the activity.
        app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
                .putInt("Book_count", 2).putString("NewBooks", "A\nB").commit();
        MainActivity activity = start();
        Host.until(() -> top(activity) instanceof ListNewBooks);
        RecyclerView books = activity.findViewById(R.id.detail_razdel_new);
        // The null check comes first because the adapter may not be set yet when waiting begins.
        Host.until(() -> books.getAdapter() != null && books.getAdapter().getItemCount() > 0);
    }

    @Test
    public void lastReadBookOpensThePlayList() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("lastreadingtitle", "Каштанка")
                .putString("lastreadinghttp", "https://audioknigi.zone/?p=110").commit();
        MainActivity activity = start();
        Host.until(() -> top(activity) instanceof listBook);
    }
}
