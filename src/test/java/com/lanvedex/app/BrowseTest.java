/*
 * Drives the app's book lists under Robolectric against the local book site that Host runs:
 * sections, new and top books, ratings, search, and the buttons of a book row. Each test starts an
 * activity through Host, acts as a user would through Host's tap and drawer helpers and the search
 * helper here, and waits with until, which runs the main looper and the started services until a
 * condition holds. Paging is checked by scrolling a list to its end until it holds an exact number
 * of titles and no null, since Host.titles reports an empty item as a null title. PageWatch is
 * attached through watch before the first fetch can finish. It counts inserts that fall outside
 * the list, and it can cut the site off once the first page is shown, then restore it when the
 * loading row goes.
 */
package com.lanvedex.app;

import static com.lanvedex.app.Host.drawer;
import static com.lanvedex.app.Host.tap;
import static com.lanvedex.app.Host.titles;
import static com.lanvedex.app.Host.top;
import static com.lanvedex.app.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.ListNewBooks;
import com.lanvedex.app.fragment.ListTopBooks;
import com.lanvedex.app.fragment.detailFragment;
import com.lanvedex.app.fragment.mainFragment;
import com.lanvedex.app.fragment.searchFragment;
import com.lanvedex.app.fragment.topCategory;
import com.lanvedex.app.helper.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** Scrolls to the end of the list, as a reader does, until it shows every book. */
    static void loaded(RecyclerView list, int count) {
        // Each step scrolls to the last adapter position and then checks. The list passes only
        // with exactly count titles and no null entry, so a trailing loading row or a page too
        // many both keep it waiting until Host.until gives up after 40 seconds.
        until(() -> {
            // With no adapter or no items there is no last position to scroll to, so only the
            // check runs.
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            return titles(list).size() == count && !titles(list).contains(null);
        });
    }

    /**
     * Host.start points the app at the local site before the activity is built, so the section
     * fetch reaches it.
     */
    private static MainActivity openSection(int position) throws Exception {
        MainActivity activity = Host.start();
        tapSection(activity, position);
        return activity;
    }

    /**
     * Waits for the section list to fill, then taps the whole row (a view id of 0 makes Host.tap
     * click the row itself), and returns once a detailFragment is on top.
     */
    private static void tapSection(MainActivity activity, int position) {
        RecyclerView sections = activity.findViewById(R.id.new_razdel);
        until(() -> sections.getAdapter().getItemCount() > 0);
        tap(sections, position, 0);
        until(() -> top(activity) instanceof detailFragment);
    }

    /**
     * Watches a book list from its first page on: each insert it reports must lie inside the
     * list, and, when asked, the page after the first fails as if the network dropped for it.
     */
    static final class PageWatch extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> adapter;
        private final boolean failSecondPage;
        /**
         * Set at the first onChanged when failSecondPage is on, so the origin is switched only
         * once per watch.
         */
        private boolean down;
        /**
         * Set by the first removal after down. skipped waits on it as the sign that the failed
         * page's loading row has gone and the site is reachable again.
         */
        boolean up;
        /**
         * Counts inserts that end past the adapter's item count; the tests expect zero.
         */
        int badInserts;

        /**
         * Registers on the adapter the list has now, so the list must already have its adapter
         * when the watch is made. An adapter set later is not watched.
         */
        PageWatch(RecyclerView list, boolean failSecondPage) {
            adapter = list.getAdapter();
            this.failSecondPage = failSecondPage;
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            // The first page is shown: the next request finds no site.
            if (failSecondPage && !down) {
                // Because down is checked first, only the first change moves the origin to an
                // unreachable one; later changes, such as the one for the failed page, leave it
                // alone.
                down = true;
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString(Navigator.SITE_ORIGIN, "http://127.0.0.1:1").commit();
            }
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            // The failed page's loading row goes: the site is back.
            if (down && !up) {
                // up is set before the site is restored, so the site is pointed back only once
                // even if more rows are removed. An IOException from starting the site fails the
                // test.
                up = true;
                try {
                    Host.useSite(RuntimeEnvironment.getApplication());
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            // For example, an insert of 2 rows at start 3 into an adapter that now reports 4 items
            // ends at 5, which is past the end, so it is counted.
            if (start + count > adapter.getItemCount()) {
                badInserts++;
            }
        }
    }

    /** Opens a book list with its first fetch held until a watch is on the list. */
    static PageWatch watch(MainActivity activity, Runnable open, int listId, boolean failSecondPage) {
        // holdTasks queues a task on AsyncTask's serial executor that blocks until the gate opens,
        // so a fetch started by open waits behind it. The watch is therefore registered before the
        // first page can arrive, and it sees that page's onChanged.
        CountDownLatch gate = Host.holdTasks();
        try {
            open.run();
            return new PageWatch(activity.findViewById(listId), failSecondPage);
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void aSectionShowsItsBooksPageAfterPage() throws Exception {
        MainActivity activity = Host.start();
        PageWatch watch = watch(activity, () -> tapSection(activity, 0), R.id.detail_razdel, false);
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        // Three titles are reached by scrolling. badInserts stays zero only if each page's insert
        // landed inside the list.
        loaded(books, 3);
        assertEquals(Arrays.asList("Остров погибших кораблей", "Голова профессора Доуэля", "Человек-амфибия"), titles(books));
        assertEquals("Фантастика", activity.getTitle().toString());
        assertEquals(0, watch.badInserts);
    }

    @Test
    public void aListingReturnedToLoadsItsOwnFurtherPages() throws Exception {
        MainActivity activity = openSection(0);
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        loaded(books, 3);
        // A reader with three pages of books; one of them leads to an author with one page.
        tap(books, 2, R.id.deklam1);
        until(() -> "Иванов Пётр".equals(activity.getTitle().toString()));
        // The list is looked up again after the navigation.
        RecyclerView byReader = activity.findViewById(R.id.detail_razdel);
        // This check runs without scrolling, so only the rows loaded so far count: 4 titles and no
        // loading row.
        until(() -> titles(byReader).size() == 4 && !titles(byReader).contains(null));
        tap(byReader, 1, R.id.autor1);
        until(() -> "Чехов Антон".equals(activity.getTitle().toString()));
        // The author's list ends at 2 titles.
        loaded(activity.findViewById(R.id.detail_razdel), 2);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After back, the reader's list reaches 5 titles by scrolling, more than the 4 seen before
        // and not the author's 2, so its own later pages loaded.
        loaded(activity.findViewById(R.id.detail_razdel), 5);
    }

    @Test
    public void aPageThatFailsToLoadLeavesNoLoadingRow() throws Exception {
        // New books, a search, a section and its rating: the second page fails each time.
        MainActivity activity = Host.start();
        // Each list is opened under a watch with failSecondPage on. skipped then waits for the
        // site's return and a list with no null row.
        skipped(activity, watch(activity, () -> drawer(activity, R.id.new_book), R.id.detail_razdel_new, true), R.id.detail_razdel_new);
        skipped(activity, watch(activity, () -> search(activity, "о"), R.id.new_razdel10, true), R.id.new_razdel10);
        MainActivity again = Host.start();
        skipped(again, watch(again, () -> tapSection(again, 1), R.id.detail_razdel, true), R.id.detail_razdel);
        skipped(again, watch(again, () -> {
            // textViewTop opens the section's rating, a topCategory, which shows its books under
            // the same detail_razdel id.
            again.findViewById(R.id.textViewTop).performClick();
            until(() -> top(again) instanceof topCategory);
        }, R.id.detail_razdel, true), R.id.detail_razdel);
    }

    /**
     * The wait ends only when the watch has seen the loading row removed and the list shows at
     * least one title with no null. Either condition alone is not enough.
     */
    private static void skipped(MainActivity activity, PageWatch watch, int listId) {
        RecyclerView list = activity.findViewById(listId);
        until(() -> watch.up && !titles(list).isEmpty() && !titles(list).contains(null));
    }

    @Test
    public void newBooksThatLoadAfterAFailureShowNoError() throws Exception {
        MainActivity activity = Host.start();
        // The unreachable origin is set after start, so the new-books fetch fails and its toast is
        // awaited.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Navigator.SITE_ORIGIN, "http://127.0.0.1:1").commit();
        drawer(activity, R.id.new_book);
        until(() -> ShadowToast.shownToastCount() > 0);
        // The toast count is reset so the last check sees only toasts shown after the site is
        // reachable again.
        ShadowToast.reset();
        // Back on the list after the read list, with the site in reach.
        Host.useSite(activity);
        // Opening the read list and popping back makes the new-books list load again, now with the
        // site reachable. Any error toast from that load fails the final assertion.
        drawer(activity, R.id.read_book);
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView books = activity.findViewById(R.id.detail_razdel_new);
        until(() -> titles(books).size() > 1);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theRetryButtonFetchesTheSectionsAgainAfterAFailedFetch() throws Exception {
        // A closed port: the fetch fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Navigator.SITE_ORIGIN, "http://127.0.0.1:1").commit();
        // The activity is built directly rather than with Host.start, because start's useSite
        // would point the app back at the reachable site.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button retry = activity.findViewById(R.id.buttonReload);
        RecyclerView sections = activity.findViewById(R.id.new_razdel);
        until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(0, sections.getAdapter().getItemCount());
        Host.useSite(activity);
        // A second tap while the first fetch runs.
        retry.performClick();
        retry.performClick();
        // The test first waits for at least 7 sections. The pause and one more looper pass give a
        // fetch from the second tap time to land, so exactly 7 then shows that the double tap
        // added no duplicate rows.
        until(() -> sections.getAdapter().getItemCount() >= 7);
        Thread.sleep(500);
        until(() -> true);
        assertEquals(7, sections.getAdapter().getItemCount());
        // The button is hidden once a fetch succeeds.
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void newBooksLoadEveryPageThenStopAndLinkToTopBooks() throws Exception {
        MainActivity activity = Host.start();
        drawer(activity, R.id.new_book);
        until(() -> top(activity) instanceof ListNewBooks);
        RecyclerView books = activity.findViewById(R.id.detail_razdel_new);
        // Fourteen books on seven pages, less the one read by a left-out reader.
        loaded(books, 13);
        assertEquals("Песни западных славян", titles(books).get(0));
        // At the last page, scrolling asks for no more.
        books.scrollToPosition(12);
        Host.until(() -> true);
        assertEquals(13, titles(books).size());
        assertFalse(titles(books).contains(null));
        // textViewTop3 leads from the new books to the top books.
        activity.findViewById(R.id.textViewTop3).performClick();
        until(() -> top(activity) instanceof ListTopBooks);
    }

    @Test
    public void topBooksComeFromTheRatingWidgetMostLikedFirst() throws Exception {
        MainActivity activity = Host.start();
        drawer(activity, R.id.all_top);
        until(() -> top(activity) instanceof ListTopBooks);
        RecyclerView books = activity.findViewById(R.id.detail_razdel_new);
        until(() -> titles(books).size() > 0);
        assertEquals("Собака Баскервилей", titles(books).get(0));
        assertEquals("Этюд в багровых тонах", titles(books).get(1));
    }

    @Test
    public void aSectionOpensItsRatingAndTheRatingLeadsBack() throws Exception {
        MainActivity activity = openSection(1);
        // The rating is opened under a watch, so the inserts of its pages are checked.
        PageWatch watch = watch(activity, () -> {
            activity.findViewById(R.id.textViewTop).performClick();
            until(() -> top(activity) instanceof topCategory);
        }, R.id.detail_razdel, false);
        RecyclerView rated = activity.findViewById(R.id.detail_razdel);
        loaded(rated, 3);
        assertEquals(Arrays.asList("Собака Баскервилей", "Этюд в багровых тонах", "Знак четырёх"), titles(rated));
        assertEquals(0, watch.badInserts);
        // The same textViewTop leads from the rating back to a detailFragment, whose first book is
        // also the rating's first.
        activity.findViewById(R.id.textViewTop).performClick();
        until(() -> top(activity) instanceof detailFragment);
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        loaded(books, 3);
        assertEquals("Собака Баскервилей", titles(books).get(0));
    }

    /**
     * Waits for the toolbar's searchView, submits the query (the true argument submits it rather
     * than only setting the text), and waits for a searchFragment on top.
     */
    private static void search(MainActivity activity, String query) {
        until(() -> activity.searchView != null);
        activity.searchView.setQuery(query, true);
        until(() -> top(activity) instanceof searchFragment);
    }

    @Test
    public void searchFromTheToolbarFindsBooksOnEveryPage() throws Exception {
        MainActivity activity = Host.start();
        search(activity, "доктор");
        RecyclerView found = activity.findViewById(R.id.new_razdel10);
        loaded(found, 2);
        assertEquals(Arrays.asList("Палата номер шесть", "Этюд в багровых тонах"), titles(found));
        // A second search from the same screen runs under a watch: 11 titles over several pages,
        // with every insert inside the list.
        PageWatch watch = watch(activity, () -> search(activity, "о"), R.id.new_razdel10, false);
        loaded(activity.findViewById(R.id.new_razdel10), 11);
        assertEquals(0, watch.badInserts);
    }

    @Test
    public void aSearchAfterBackIsLeftWithBackAgain() throws Exception {
        MainActivity activity = Host.start();
        search(activity, "доктор");
        activity.onBackPressed();
        until(() -> top(activity) instanceof mainFragment);
        search(activity, "о");
        // Only one back-stack entry: after the first search was left with back, the second is
        // pushed once.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() throws Exception {
        MainActivity activity = Host.start();
        search(activity, "zzzz");
        // Waits for any toast, then checks that it is the no_new_book message and that the result
        // list has no titles.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_new_book), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(activity.findViewById(R.id.new_razdel10)).isEmpty());
    }

    @Test
    public void aBookRowOpensItsDescriptionPeopleAndPlayer() throws Exception {
        MainActivity activity = openSection(0);
        RecyclerView books = activity.findViewById(R.id.detail_razdel);
        loaded(books, 3);
        // The description dialog, and its play button.
        tap(books, 2, R.id.detail_cratko);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.button3play);
        dialog.performClick();
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        // The player receives the book's title and link as fragment arguments.
        assertEquals("Человек-амфибия", top(activity).getArguments().getString("title"));
        assertEquals("https://audioknigi.zone/?p=101", top(activity).getArguments().getString("href"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The author's and the reader's books.
        RecyclerView again = activity.findViewById(R.id.detail_razdel);
        loaded(again, 3);
        tap(again, 2, R.id.autor1);
        // The author's list is recognised by its fragment type and the activity title together.
        until(() -> top(activity) instanceof detailFragment && "Беляев Александр".equals(activity.getTitle().toString()));
        RecyclerView byAuthor = activity.findViewById(R.id.detail_razdel);
        loaded(byAuthor, 3);
        tap(byAuthor, 0, R.id.deklam1);
        until(() -> "Иванов Пётр".equals(activity.getTitle().toString()));
        RecyclerView byReader = activity.findViewById(R.id.detail_razdel);
        loaded(byReader, 4);
        // The cover, the title and the row open the player.
        for (int view : new int[]{R.id.imageBook, R.id.titleBokk, 0}) {
            tap(byReader, 0, view);
            until(() -> top(activity) instanceof AudioPlayerTestNew);
            assertEquals(titles(byReader).get(0), top(activity).getArguments().getString("title"));
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        List<String> readerBooks = titles(byReader);
        assertFalse(readerBooks.contains("Стихи о зиме"));
    }

    @Test
    public void aRowReboundForABookWithoutASecondReaderShowsAndOpensThatBook() throws Exception {
        MainActivity activity = Host.start();
        RecyclerView list = activity.findViewById(R.id.new_razdel);
        // The adapter is made by hand on the sections list and given two items directly, so
        // binding can be checked without any fetch.
        RecyclerAdapterBooks adapter = new RecyclerAdapterBooks(list, 9, activity, activity.getSupportFragmentManager());
        adapter.setSample(new ArrayList<>(Arrays.asList(
                new RecyclerItem("101", "", "Фантастика", "", "Беляев Александр", "", "", "Иванов Пётр", "", "0", "0", "", "https://audioknigi.zone/?p=101", "Человек-амфибия"),
                new RecyclerItem("110", "", "Классика", "", "Чехов Антон", "", "", "Сидорова Анна", null, "0", "0", "", "https://audioknigi.zone/?p=110", "Каштанка"))));
        // One holder, created for item 0's view type, is bound to item 0 and then to item 1, as a
        // recycled row is. The second item carries null where the first has an empty string.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // The title and the click now belong to item 1: the player gets item 110's link, not the
        // first row's.
        assertEquals("Каштанка", ((TextView) holder.itemView.findViewById(R.id.titleBokk)).getText().toString());
        holder.itemView.findViewById(R.id.titleBokk).performClick();
        until(() -> top(activity) instanceof AudioPlayerTestNew);
        assertEquals("https://audioknigi.zone/?p=110", top(activity).getArguments().getString("href"));
    }
}
