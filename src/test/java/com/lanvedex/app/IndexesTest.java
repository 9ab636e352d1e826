/*
 * Robolectric tests that drive the app's index screens through the drawer: the letter-grouped
 * authors and readers lists, the series index and its series pages, a failed index fetch, and a
 * screen rebuilt while it loads. Each test gets a started MainActivity from Host.start, opens a
 * screen with drawer, and polls with until until the fragment and its adapter are ready. It then
 * taps rows and checks adapter contents, titles, toasts or fragment arguments. rows and row read
 * the expandable adapter's filtered items, so folding and filtering show up directly in the
 * assertions.
 */
package com.lanvedex.app;

import static com.lanvedex.app.BrowseTest.loaded;
import static com.lanvedex.app.Host.drawer;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.titles;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.adapter.MyExpandableListAdapter;
import com.lanvedex.app.adapter.RecyclerAdapterCyclesItem;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.detailFragment;
import com.lanvedex.app.fragment.spisok_autor;
import com.lanvedex.app.fragment.spisok_cycle;
import com.lanvedex.app.fragment.spisok_cycle_item;
import com.lanvedex.app.fragment.spisok_declam;
import com.lanvedex.app.helper.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class IndexesTest {

    /**
     * Collects the text of each item in the adapter's dataFiltred list, in order. The cast ties it
     * to lists backed by MyExpandableListAdapter, which the authors and readers screens use here.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (MyExpandableListAdapter.Item item : ((MyExpandableListAdapter) list.getAdapter()).dataFiltred) {
            rows.add(item.text);
        }
        return rows;
    }

    /**
     * Gives the position of the first row with exactly this text, or -1 when that row is folded or
     * filtered away. Tests assert -1 to show a name is hidden and pass the index to tap.
     */
    private static int row(RecyclerView list, String text) {
        return rows(list).indexOf(text);
    }

    @Test
    public void theAuthorsIndexGroupsFoldsFiltersAndOpensAnAuthor() throws Exception {
        MainActivity activity = Host.start();
        drawer(activity, R.id.all_autor);
        until(() -> top(activity) instanceof spisok_autor);
        RecyclerView list = activity.findViewById(R.id.recyclerviewspisok);
        // A non-empty adapter means the page fetch has finished, so the rows can be read.
        until(() -> list.getAdapter().getItemCount() > 0);
        // Each letter row is followed by the names under it, with the letters in alphabetical
        // order, so five authors give ten rows.
        assertEquals(Arrays.asList("Б", "Беляев Александр", "Д", "Дойл Артур", "П", "Пушкин Александр",
                "Т", "Толстой Лев", "Ч", "Чехов Антон"), rows(list));
        // A letter folds its names away and unfolds them again.
        tap(list, row(list, "Д"), R.id.header_title);
        // A tap on the header title folds the letter, which drops the name from dataFiltred, so
        // its index becomes -1.
        assertEquals(-1, row(list, "Дойл Артур"));
        tap(list, row(list, "Д"), R.id.btn_expand_toggle);
        // The toggle button unfolds the letter and puts the name back directly below it.
        assertEquals(row(list, "Д") + 1, row(list, "Дойл Артур"));
        // The filter field narrows the list as the name is typed.
        SearchView filter = activity.findViewById(R.id.search_list);
        // Setting "ч" before "чех" walks the query as typing would. With "чех" the list narrows to
        // the single name, without its letter row.
        filter.setQuery("ч", false);
        filter.setQuery("чех", false);
        until(() -> rows(list).size() == 1);
        assertEquals("Чехов Антон", rows(list).get(0));
        // A letter folded under the filter unfolds once the filter is cleared.
        filter.setQuery("ч", false);
        // With the one-letter query, two rows remain, and one of them is the "Ч" header folded
        // next.
        until(() -> rows(list).size() == 2);
        tap(list, row(list, "Ч"), R.id.header_title);
        // Clearing the filter must bring back all ten rows even though "Ч" was folded while
        // filtered. The second tap on "Ч" afterwards is asserted to leave the count at ten as
        // well.
        filter.setQuery("", false);
        until(() -> rows(list).size() == 10);
        tap(list, row(list, "Ч"), R.id.header_title);
        assertEquals(10, rows(list).size());
        // A name opens that author's books.
        tap(list, row(list, "Дойл Артур"), R.id.itemlistspisok);
        until(() -> top(activity) instanceof detailFragment);
        assertEquals("Дойл Артур", activity.getTitle().toString());
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        // loaded, from BrowseTest, waits for the author's three book rows.
        loaded(books, 3);
        assertTrue(titles(books).contains("Собака Баскервилей"));
    }

    @Test
    public void theReadersIndexOpensAReader() throws Exception {
        MainActivity activity = Host.start();
        drawer(activity, R.id.all_declam);
        until(() -> top(activity) instanceof spisok_declam);
        RecyclerView list = activity.findViewById(R.id.recyclerviewspisok);
        until(() -> list.getAdapter().getItemCount() > 0);
        // The readers list has the same letter-then-name shape: four readers give eight rows.
        assertEquals(Arrays.asList("Г", "Гринцевич Игорь", "И", "Иванов Пётр", "К", "Козлов Олег", "С", "Сидорова Анна"), rows(list));
        tap(list, row(list, "Сидорова Анна"), R.id.itemlistspisok);
        until(() -> top(activity) instanceof detailFragment);
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        // The reader's page lists four books, and "Каштанка" comes first.
        loaded(books, 4);
        assertEquals("Каштанка", titles(books).get(0));
    }

    @Test
    public void aFailedFetchOfAnIndexSaysSo() throws Exception {
        MainActivity activity = Host.start();
        // Points Navigator.SITE_ORIGIN at port 1 on the loopback address so the index request
        // fails. commit() writes synchronously, so the setting is in place before the drawer opens
        // the authors screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Navigator.SITE_ORIGIN, "http://127.0.0.1:1").commit();
        drawer(activity, R.id.all_autor);
        // Polls until any toast appears, then checks that it is the error_inte string and that the
        // list stayed empty.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_inte), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerviewspisok)).getAdapter().getItemCount());
    }

    @Test
    public void aListWhoseViewIsRebuiltWhileItLoadsShowsEachEntryOnce() throws Exception {
        MainActivity activity = Host.start();
        // Authors, readers, series and top books, each left for the read list and back before
        // its page arrives.
        int[][] screens = {{R.id.all_autor, R.id.recyclerviewspisok, 10}, {R.id.all_declam, R.id.recyclerviewspisok, 8},
                {R.id.all_cikly, R.id.recyclerviewspisokcycle, 3}, {R.id.all_top, R.id.detail_razdel_new, 14}};
        // Each entry holds a drawer item, the id of that screen's RecyclerView, and the row count
        // it must end with. The counts 10 and 8 match the authors and readers lists above, and 3
        // matches the series index.
        for (int[] screen : screens) {
            // The latch stays closed while the screen is opened, left for the read list, and
            // popped back. The finally block counts it down even if a drawer step throws, so the
            // latch is never left closed.
            CountDownLatch gate = Host.holdTasks();
            try {
                drawer(activity, screen[0]);
                drawer(activity, R.id.read_book);
                activity.getSupportFragmentManager().popBackStackImmediate();
            } finally {
                gate.countDown();
            }
            // tasksDone waits for the released work before the count is read. A count above the
            // expected one would mean entries were added twice.
            Host.tasksDone();
            RecyclerView list = activity.findViewById(screen[1]);
            assertEquals(screen[2], list.getAdapter().getItemCount());
        }
    }

    /**
     * Opens the series index, waits for its three rows, and scans positions 0 to 2 for the row
     * whose cycle_item_title equals title, then taps it. If no row matches, nothing is tapped.
     */
    private static RecyclerView series(MainActivity activity, String title) {
        drawer(activity, R.id.all_cikly);
        until(() -> top(activity) instanceof spisok_cycle);
        RecyclerView index = activity.findViewById(R.id.recyclerviewspisokcycle);
        until(() -> index.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            index.scrollToPosition(i);
            // Each position is scrolled into view, and until is given a pass here before its view
            // holder is looked up.
            until(() -> true);
            TextView text = index.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cycle_item_title);
            if (text.getText().toString().equals(title)) {
                tap(index, i, 0);
                break;
            }
        }
        until(() -> top(activity) instanceof spisok_cycle_item);
        // Looked up again because the series page uses the same recyclerviewspisokcycle id as the
        // index.
        return activity.findViewById(R.id.recyclerviewspisokcycle);
    }

    @Test
    public void aSeriesPageListsItsNumberedBooksAndOpensThePlayerWithTheSeries() throws Exception {
        MainActivity activity = Host.start();
        RecyclerView page = series(activity, "Профессор Доуэль");
        // The three rows are a header naming the series and then numbered books such as "2) ...",
        // so the book at position 2 carries number 2.
        until(() -> page.getAdapter().getItemCount() == 3);
        TextView header = page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cycle_item_title);
        assertEquals("Серия «Профессор Доуэль»:", header.getText().toString());
        TextView second = page.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cycle_item_title);
        assertEquals("2) Голова профессора Доуэля", second.getText().toString());
        // Tapping that book opens the player. Its arguments hold the title without the number
        // prefix, the cykly flag set, and an arrayTitle list of three entries.
        tap(page, 2, 0);
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        assertEquals("Голова профессора Доуэля", top(activity).getArguments().getString("title"));
        assertTrue(top(activity).getArguments().getBoolean("cykly"));
        assertEquals(3, top(activity).getArguments().getStringArrayList("arrayTitle").size());
    }

    @Test
    public void aSeriesRowReboundAsAHeaderOpensNothing() throws Exception {
        MainActivity activity = Host.start();
        // Builds the adapter directly, outside any screen, so that one view holder can be bound
        // twice.
        RecyclerAdapterCyclesItem adapter = new RecyclerAdapterCyclesItem(activity.getSupportFragmentManager(), activity);
        // The first item is a book with an id and a link. The second has an empty id and link and
        // a series caption, which makes it a header row.
        adapter.setListItems(Arrays.asList(new RecyclerItem("101", "Человек-амфибия", "https://audioknigi.zone/?p=101"),
                new RecyclerItem("", "Серия «Профессор Доуэль»:", "")), new ArrayList<>(), new ArrayList<>());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.new_razdel), 0);
        // Binding the same holder first as a book and then as the header must leave cycleliner
        // with no click listener, so a reused holder drops the book's tap.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.findViewById(R.id.cycleliner).hasOnClickListeners());
    }

    @Test
    public void aSeriesPageWithoutItsListsSaysSo() throws Exception {
        MainActivity activity = Host.start();
        // "Новый цикл" opens a series page that shows the "Нет данных!" toast and keeps an empty
        // adapter.
        RecyclerView page = series(activity, "Новый цикл");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.showedToast("Нет данных!"));
        assertEquals(0, page.getAdapter().getItemCount());
    }
}
