/*
 * Shows a paged web listing of entries (title, link, cover image, date, category, tag and reader
 * links, like and dislike counts, summary) in a vertical RecyclerView and loads further pages as
 * the user scrolls. onCreateView builds the list and adapter and starts AsyncTaskHelper for the
 * first page. doInBackground fetches the page's HTML through Navigator and parses it with jsoup
 * into parallel lists, one entry per article. It also records the listing's page count in shared
 * preferences. onPostExecute joins those lists by index into RecyclerItem objects and either sets
 * the whole list or appends to it. listItems, currentPage, page, onepage and error are shared
 * between the fragment and its tasks, and the page count must be known before the load-more
 * listener fetches anything.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.adapter.OnLoadMoreListener;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The fragment keeps its data in fields rather than in the view, so a rebuilt view can show what
 * was already loaded. The background tasks read and write these fields directly as an inner class.
 */
public class ListNewBooks extends Fragment {
    /**
     * Filled in onCreateView; onPostExecute sets the adapter on it again after the first page.
     */
    public RecyclerView listRazdel;
    /**
     * Loaded items in display order. While a later page is loading, the last element is a null
     * placeholder that onLoadMore adds and onPostExecute removes.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public RecyclerAdapterBooks mAdapter2;
    /**
     * Base address of the listing; doInBackground appends the page path to it and Crashlytics
     * records it under the TITLE key.
     */
    public String http;
    /**
     * Message for the last task, reset at the start of each doInBackground; a non-empty value is
     * shown as a red toast in onPostExecute.
     */
    public String error = "";
    public FragmentActivity content;
    public RelativeLayout gifImageView;
    public TextView numberProgressBar;
    /**
     * The "my_prefs" file that holds the page count under SAVED_COUNPAGE and the "onepage" flag.
     */
    public SharedPreferences preferences;
    /**
     * Total number of pages read from the listing's pagination text, or 1 when none is found; also
     * persisted so the page address check in doInBackground can use it.
     */
    public int page;
    /**
     * 1-based number of the page the next or running task fetches; it is raised only in
     * onLoadMore.
     */
    public int currentPage = 1;
    public final String SAVED_COUNPAGE = "countpage";
    public FragmentManager fragmentManager;
    /**
     * Default preferences, read in onResume for the dark_theme flag. It stays null if the fragment
     * had no activity when the view was built.
     */
    public SharedPreferences pm;
    /**
     * Null until a first parse has run, then true when the listing has a single page. onLoadMore
     * does nothing while it is null.
     */
    public Boolean onepage;
    /**
     * Only the first-page task is kept here, so onCreateView can tell whether it is still running.
     * Load-more tasks are started without being stored.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The menu built by the activity must already contain R.id.report, or findItem returns
        // null and this call throws.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_new_books, container, false);

        // content is used without a null check further down, so the fragment must be attached when
        // the view is created.
        content = getActivity();
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(getActivity());
            content.setTitle(content.getString(R.string.book_new));
        }
        numberProgressBar = v.findViewById(R.id.progressBarJurnal);
        http = "https://audioknigi.zone/";
        gifImageView = v.findViewById(R.id.animeListnewbook);
        // Private file shared by name with whatever else opens "my_prefs"; the page count stored
        // here survives between launches.
        preferences = content.getSharedPreferences("my_prefs",
                Context.MODE_PRIVATE);

        listRazdel = v.findViewById(R.id.detail_razdel_new);

        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(content);

        fragmentManager = content.getSupportFragmentManager();

        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
        listRazdel.setLayoutManager(mLayoutManager);
        // Fixed size is allowed because item changes don't resize the RecyclerView itself.
        listRazdel.setHasFixedSize(true);

        TextView top3 = v.findViewById(R.id.textViewTop3);
        // Tapping the heading switches to the top-books list in the same container.
        top3.setOnClickListener(view -> {


            ListTopBooks listTopBooks = new ListTopBooks();
            // Added to the back stack so Back returns here. commitAllowingStateLoss avoids an
            // exception when the tap comes after the activity saved its state; the transaction may
            // then be lost on restore.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_first, listTopBooks)
                    .addToBackStack("spisok_top").commitAllowingStateLoss();
        });


        // The adapter shares listRazdel and fires the load-more listener below.
        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 2, content, fragmentManager);
        mAdapter2.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // More pages are fetched only if a first load has already read this listing's page
                // count and single-page flag (other listings store theirs under the same keys),
                // the list is not empty, the listing has more than one page and the last page
                // hasn't been reached. currentPage goes up before the task starts, so
                // doInBackground builds the address of the new page.
                if (onepage != null) {
                    if (listItems.size() > 0) {
                        if (currentPage < page && !onepage) {
                            currentPage++;
                            listItems.add(null);
                            mAdapter2.setSample(listItems);
                            new AsyncTaskHelper().execute();
                        }
                    }
                }
            }
        });
        listRazdel.setAdapter(mAdapter2);

        // listItems belongs to the fragment, not the view, so it outlives a rebuilt view, for
        // example when coming back from the back stack. The stored items are then shown again
        // without a new fetch; a first fetch still running fills the new view when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return v;
        // An empty list means nothing has been loaded yet, so the first page is fetched and the
        // progress views stay until onPostExecute hides them.
        if (listItems.size() == 0) {
            task = new AsyncTaskHelper().execute();
        } else {
            // Cached items: the loading views that onPostExecute would normally hide are hidden
            // here instead, and the stored list is handed to the new adapter.
            content.setTitle(content.getString(R.string.book_new));
            if (gifImageView != null) {
                if (gifImageView.getVisibility() == View.VISIBLE) {
                    gifImageView.setVisibility(View.GONE);
                }
            }
            if (numberProgressBar != null) {
                if (numberProgressBar.getVisibility() == View.VISIBLE) {
                    numberProgressBar.setVisibility(View.GONE);
                }
            }
            if (listItems.size() > 0) {
                mAdapter2.setSample(listItems);
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        content.setTitle(content.getString(R.string.book_new));
        // setColorToBars is called on MainActivity, so the host must be that activity or the cast
        // throws.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        // If the stored dark_theme setting no longer matches MainActivity.darkTheme, the app is
        // restarted so the new theme applies.
        if (pm != null)
            if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false))
                Util.getInstance().restartApp(getContext());
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * The parallel lists below get one entry per article, in document order, so index i in
         * each list describes the same entry. A part that can't be read adds "" (or "0" for the
         * like counts) to keep the indexes aligned.
         */
        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        public final ArrayList<String> arrayHrefImage = new ArrayList<>();//imageview
        public final ArrayList<String> arrayAutor = new ArrayList<>();
        public final ArrayList<String> arrayAutor2 = new ArrayList<>();
        public final ArrayList<String> arrayDeklamator = new ArrayList<>();
        public final ArrayList<String> arrayDeklamator2 = new ArrayList<>();

        /**
         * Like and dislike counts as shown on the page; "0" when missing or blank.
         */
        public final ArrayList<String> arrayPlus = new ArrayList<>();
        public final ArrayList<String> arrayMinus = new ArrayList<>();

        /**
         * Summary text made from every paragraph of the entry's content.
         */
        public final ArrayList<String> arrayKratkoe = new ArrayList<>();

        public final ArrayList<String> arrayHrefRazdel = new ArrayList<>();
        public final ArrayList<String> arrayRazdel = new ArrayList<>();

        public final ArrayList<String> arrayDate = new ArrayList<>();
        /**
         * Article ids with the "post-" prefix removed; filled from a separate selection, so
         * alignment depends on the page having one article per content block.
         */
        public final ArrayList<String> arrayId = new ArrayList<>();

        /**
         * First div#content of the page; every later selection is made inside it.
         */
        public Element link = null;
        public String html = null;
        /**
         * The task fetches pages through Navigator's shared instance.
         */
        public final Navigator nav;

        AsyncTaskHelper() {
            nav = Navigator.getInstance(content);
        }

        public void loadText() {
            // Overwrites the page field with the stored count, or 0 if none is stored.
            page = preferences.getInt(SAVED_COUNPAGE, 0);
        }

        public void saveText() {
            // apply writes asynchronously, so the value in memory is ahead of the file for a short
            // while.
            preferences.edit()
                    .putInt(SAVED_COUNPAGE, page)
                    .apply();
        }


        @Override
        public ArrayList<String> doInBackground(String... params) {
            // Cleared so an error from a previous page isn't shown again.
            error = "";
            String link2 = http.trim();
            // The page path is added only when a count is stored, we are past page 1 and still
            // within the count. For example, with currentPage 3 and page 57 the address becomes
            // the base address followed by /page/3. Page 1 or an unknown count fetches the base
            // address.
            if (preferences.contains(SAVED_COUNPAGE)) {
                if (currentPage > 1) {

                    if (currentPage <= page) {
                        link2 = link2 + "/page/" + currentPage;
                    }
                }
            }
            try {
                // Any fetch failure is swallowed and html stays null, which the next check reports
                // as error_inte.
                html = nav.get(link2);
            } catch (Exception ignored) { // мы отлавливаем общий Exception
            }
            try {

                if (html != null && !html.isEmpty()) {

                    try {
                        // A parse failure leaves link null, which is handled as a missing-content
                        // error just below.
                        link = Jsoup.parse(html).select("div#content").first();
                    } catch (Exception ignored) {
                    }

                    if (link == null) {
                        error = content.getResources().getString(R.string.error_inte);
                    } else {

                        try {
                            // Pagination info is taken from the span with the pages text. If it is
                            // missing, the listing counts as one page.
                            Element paggging = link.select("div.wp-pagenavi > span.pages").first();
                            if (paggging != null) {
                                String pages = paggging.text();
                                if (pages != null) {

                                    // Finding the span marks the listing as multi-page before the
                                    // count is parsed. A parse failure is caught below and turns
                                    // it back into one page.
                                    preferences.edit().putBoolean("onepage", false).apply();
                                    onepage = false;
                                    // The count is whatever follows "из ". For example, text
                                    // ending in "из 57" gives indexOf at that word, and substring
                                    // from 3 characters later trims to "57", so pageCount is 57.
                                    // Without "из " the index is -1, the substring starts at
                                    // position 2, and parsing usually throws
                                    // NumberFormatException.
                                    int lastIndex = pages.indexOf("из ");
                                    int pageCount = Integer.parseInt(pages.substring(lastIndex + 3)
                                            .trim());

                                    // The stored count is reloaded and rewritten only when it
                                    // changed, so an unchanged count costs no write.
                                    if (preferences.contains(SAVED_COUNPAGE)) {
                                        loadText();
                                        if (pageCount != page) {
                                            page = pageCount;
                                            saveText();
                                        }
                                    } else {
                                        page = pageCount;
                                        saveText();
                                    }
                                } else {
                                    onepage = true;
                                    preferences.edit().putBoolean("onepage", true).apply();
                                }
                            } else {
                                // No pagination element: one page, page count 1, so onLoadMore
                                // will never ask for more.
                                preferences.edit().putBoolean("onepage", true).apply();
                                onepage = true;
                                page = 1;
                                saveText();
                            }
                        } catch (NumberFormatException | NullPointerException ex) {
                            // not a number format // В случае неудачи устанавливаем значение по умолчанию
                            preferences.edit().putBoolean("onepage", true).apply();
                            // An unparsable count falls back to the single-page state, which stops
                            // further page loads.
                            onepage = true;
                            page = 1;
                            saveText();

                        }

                        try {
                            Iterator<org.jsoup.nodes.Element> iterator;
                            org.jsoup.nodes.Element element;
                            // Collects ids from every article element inside the content block.
                            ArrayList<Element> id = link.select("article");

                            if (id != null && !id.isEmpty()) {
                                iterator = id.iterator();
                                while (iterator.hasNext()) {
                                    element = iterator.next();
                                    arrayId.add(element.attr("id").replace("post-", "").trim());
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // count is the entry's position. It indexes the page-wide lists of
                            // headers and footers, so the i-th content block is paired with the
                            // i-th header and footer. Too few headers or footers throws
                            // IndexOutOfBoundsException, which each field's catch turns into a
                            // placeholder.
                            int count = 0;

                            // Each entry-content block adds exactly one element to every field
                            // list below, unless an unexpected exception escapes to the outer
                            // catch.
                            ArrayList<Element> id = link.select("div.entry-content");

                            if (id != null && !id.isEmpty()) {
                                Iterator<org.jsoup.nodes.Element> iterator;
                                org.jsoup.nodes.Element element;
                                iterator = id.iterator();

                                while (iterator.hasNext()) {
                                    element = iterator.next();

                                    try {
                                        // Category link and name come from the first link in the
                                        // footer's cat-links span; a missing link throws, and both
                                        // lists get "".
                                        org.jsoup.nodes.Element headidDiv = link.select("footer.entry-meta").get(count).select("span.cat-links > a").first();
                                        String razdel1 = headidDiv.attr("href");
                                        arrayHrefRazdel.add(razdel1);
                                        razdel1 = headidDiv.text();
                                        arrayRazdel.add(razdel1);
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayHrefRazdel.add("");
                                            arrayRazdel.add("");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        // ownText takes only the span's own text, not its
                                        // children's. A missing span makes first() return null,
                                        // the call throws, and "0" is stored.
                                        String razdel = link.select("header.entry-header").get(count).select("div.entry-meta > div.hiddenlike > span.provolike").first().ownText();
                                        if (razdel != null && !razdel.trim().isEmpty()) {
                                            arrayPlus.add(razdel);
                                        } else {
                                            arrayPlus.add("0");
                                        }
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayPlus.add("0");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        String razdel = link.select("header.entry-header").get(count).select("div.entry-meta > div.hiddenlike > span.provounlike").first().ownText();
                                        if (razdel != null && !razdel.trim().isEmpty()) {
                                            arrayMinus.add(razdel);
                                        } else {
                                            arrayMinus.add("0");
                                        }
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayMinus.add("0");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        // Title and link use the same h1 link. If it is missing,
                                        // the title becomes "" from the catch, and the link comes
                                        // back from attr as "" without an exception.
                                        String titles = link.select("header.entry-header").get(count).select("h1 > a").first().text();
                                        arrayTitle.add(titles);
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayTitle.add("");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        String href = link.select("header.entry-header").get(count).select("h1 > a").attr("href");
                                        arrayHrev.add(href);
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayHrev.add("");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        // The date is the text of the time element in the header
                                        // meta.
                                        String autor = link.select("header.entry-header").get(count).select("div.entry-meta > p > time").first().text();
                                        arrayDate.add(autor);
                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayDate.add("");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    String img;
                                    try {
                                        // The image address comes from data-cfsrc first. jsoup's
                                        // attr returns "" when the attribute is missing, so the
                                        // fallback to src normally happens in the empty check
                                        // below, not in the catch.
                                        img = element.getElementsByClass("alignleft").attr("data-cfsrc");
                                    } catch (Exception ignored) {
                                        try { // перехват ошибки
                                            img = element.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored1) {
                                            img = "";
                                        }
                                    }
                                    // Same as img == null || img.isEmpty(): an empty data-cfsrc
                                    // falls back to src.
                                    if (img != null && img.isEmpty() || img == null) {

                                        try {
                                            img = element.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored) {
                                            try { // перехват ошибки
                                                img = element.getElementsByClass("alignleft").attr("data-cfsrc");
                                            } catch (Exception ignored1) {
                                                img = "";
                                            }
                                        }
                                    }
                                    try {

                                        if (!TextUtils.isEmpty(img)) {
                                            // A protocol-relative address gains the https scheme.
                                            // replace swaps every "//" in the string, not only the
                                            // leading one.
                                            if (img.startsWith("//")) {
                                                img = img.replace("//", "https://");
                                            }
                                            // Percent escapes are decoded, for example %20 becomes
                                            // a space. A malformed escape throws, and the entry
                                            // gets "".
                                            img = URLDecoder.decode(img, "UTF-8");

                                            arrayHrefImage.add(img);
                                        } else {
                                            arrayHrefImage.add("");
                                        }

                                    } catch (Exception ex) {
                                        try { // перехват ошибки
                                            arrayHrefImage.add("");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        // Tag links in the footer give up to two names. The first
                                        // goes to arrayAutor, the second to arrayAutor2, and any
                                        // others are ignored.
                                        ArrayList<Element> jounalTypeText = link.select("footer.entry-meta").get(count).select("span.tag-links > a");
                                        int count2 = 0;

                                        // With one tag there is no second name, so arrayAutor2
                                        // gets its "" before the loop, which then fills only
                                        // arrayAutor.
                                        if (jounalTypeText.size() == 1) {
                                            arrayAutor2.add("");
                                        }

                                        if (jounalTypeText.size() == 0) {
                                            arrayAutor.add("");
                                            arrayAutor2.add("");
                                        } else {

                                            Iterator<org.jsoup.nodes.Element> iterator2 = jounalTypeText.iterator();
                                            while (iterator2.hasNext()) {
                                                org.jsoup.nodes.Element element2 = iterator2.next();
                                                String autor;

                                                if (count2 == 0) {
                                                    autor = element2.text();
                                                    // Link text containing "email" is replaced by the
                                                    // link address with the tag path prefix removed.
                                                    if (autor.contains("email")) {
                                                        try {
                                                            autor = element2.attr("href");
                                                            autor = autor.replace("https://audioknigi.zone/tag/", "");
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    arrayAutor.add(autor);
                                                } else {
                                                    // Only index 1 is stored; from index 2 on, count2 is
                                                    // still raised but nothing is added.
                                                    if (count2 == 1) {
                                                        autor = element2.text();
                                                        if (autor.contains("email")) {
                                                            try {
                                                                autor = element2.attr("href");
                                                                autor = autor.replace("https://audioknigi.zone/tag/", "");
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                        arrayAutor2.add(autor);
                                                    }
                                                }
                                                count2++;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        arrayAutor.add("");
                                        arrayAutor2.add("");
                                    }

                                    try {
                                        // Reader links follow the same rules as tag links: up to
                                        // two names, "" for missing ones, and the reader path
                                        // prefix removed when the text contains "email".
                                        ArrayList<Element> jounalTypeText = link.select("footer.entry-meta").get(count).select("span.reader_list > a");
                                        int count2 = 0;
                                        if (jounalTypeText.size() == 1) {
                                            arrayDeklamator2.add("");
                                        }

                                        if (jounalTypeText.size() == 0) {
                                            arrayDeklamator2.add("");
                                            arrayDeklamator.add("");
                                        } else {

                                            Iterator<org.jsoup.nodes.Element> iterator2 = jounalTypeText.iterator();
                                            while (iterator2.hasNext()) {
                                                org.jsoup.nodes.Element element2 = iterator2.next();
                                                String autor;

                                                if (count2 == 0) {
                                                    autor = element2.text();
                                                    if (autor.contains("email")) {
                                                        try {
                                                            autor = element2.attr("href");
                                                            autor = autor.replace("https://audioknigi.zone/reader/", "");
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    arrayDeklamator.add(autor);
                                                } else {
                                                    if (count2 == 1) {
                                                        autor = element2.text();
                                                        if (autor.contains("email")) {
                                                            try {
                                                                autor = element2.attr("href");
                                                                autor = autor.replace("https://audioknigi.zone/reader/", "");
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                        arrayDeklamator2.add(autor);
                                                    }
                                                }
                                                count2++;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        arrayDeklamator2.add("");
                                        arrayDeklamator.add("");
                                    }

                                    try {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        // Paragraphs are joined with no separator, each giving
                                        // only its own text. For example, paragraphs "A" and "B"
                                        // give "AB". No paragraphs give "".
                                        ArrayList<Element> description = element.select("p");
                                        if (description != null)
                                            if (description.size() > 0) {
                                                Iterator<org.jsoup.nodes.Element> iterator3 = description.iterator();
                                                while (iterator3.hasNext()) {
                                                    org.jsoup.nodes.Element document = iterator3.next();
                                                    try {
                                                        stringBuilder.append(document.ownText());
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayKratkoe.add(stringBuilder.toString());
                                            } else {
                                                arrayKratkoe.add("");
                                            }
                                        else arrayKratkoe.add("");
                                    } catch (Exception ignored) {
                                        arrayKratkoe.add("");
                                    }

                                    // Moves on to the next header and footer index for the next
                                    // content block.
                                    count++;
                                }
                            } else {
                                // No content blocks at all is reported to the user as error_inte.
                                error = content.getResources().getString(R.string.error_inte);
                            }
                        } catch (Exception ex) {
                            // Unexpected failures while reading entries are logged with the base
                            // address. No error is set, so whatever was collected is still shown.
                            Crashlytics.logException(ex);
                            Crashlytics.setString("TITLE", http);
                        }
                    }
                } else {
                    error = content.getResources().getString(R.string.error_inte);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }
            // The image list is returned, but onPostExecute reads every list from the task's
            // fields, so the return value adds nothing new.
            return arrayHrefImage;
        }

        @Override
        public void onPostExecute(ArrayList<String> arrayHrefImage) {

            // The title and the loading views are reset on every finish, including for later
            // pages.
            content.setTitle(content.getString(R.string.book_new));

            if (gifImageView != null) {
                if (gifImageView.getVisibility() == View.VISIBLE) {
                    gifImageView.setVisibility(View.GONE);
                }
            }
            if (numberProgressBar != null) {
                if (numberProgressBar.getVisibility() == View.VISIBLE) {
                    numberProgressBar.setVisibility(View.GONE);
                }
            }

            // The error toast is centered. Its message text is made red when the toast still has a
            // default view; if getting that view fails, the toast is shown uncolored.
            if (error != null && !error.isEmpty()) {
                Toast myToast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                myToast.setGravity(Gravity.CENTER, 0, 0);
                TextView v = null;
                try {
                    v = (myToast.getView().findViewById(android.R.id.message));
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                myToast.show();
            }

            // A later page is appended in place with per-item notifications, and one that brought
            // no titles only drops the placeholder. The first page goes to the else branch.
            if (currentPage > 1) {
                // Removes the null placeholder that onLoadMore added before starting this task.
                if (listItems.size() > 0)
                    listItems.remove(listItems.size() - 1);

                // After the removal, size equals the placeholder's old position, so this reports
                // the right index.
                mAdapter2.notifyItemRemoved(listItems.size());
                int count = 0;

                while (count < arrayTitle.size()) {

                    try {
                        // Entries whose first reader contains either of two fixed names, or whose
                        // first tag name contains a third, are skipped and never shown.
                        if (arrayDeklamator.get(count).contains("Гринцевич")
                                || arrayDeklamator.get(count).contains("Оргин")
                                || arrayAutor.get(count).contains("Кароль")
                        ) {
                            count++;
                            continue;
                        }
                        // Builds an item from index count of every list. If any list is shorter,
                        // get throws, the item is skipped and the failure is logged.
                        listItems.add(new RecyclerItem(arrayId.get(count), arrayDate.get(count), arrayRazdel.get(count), arrayHrefRazdel.get(count),
                                arrayAutor.get(count), arrayAutor2.get(count), arrayKratkoe.get(count), arrayDeklamator.get(count),
                                arrayDeklamator2.get(count), arrayPlus.get(count), arrayMinus.get(count), arrayHrefImage.get(count),
                                arrayHrev.get(count), arrayTitle.get(count)));
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        count++;
                        continue;
                    }
                    try {
                        // The new item is the last one, so its position is size - 1; each insert
                        // is reported on its own so the list animates.
                        mAdapter2.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {
                    }
                    count++;
                }

                // Tells the adapter this load is done.
                mAdapter2.setLoaded();
            } else {
                // Page 1 replaces the adapter contents all at once with setSample instead of
                // reporting each insert.
                if (arrayTitle.size() > 0) {

                    int count = 0;
                    while (count < arrayTitle.size()) {
                        try {

                            if (arrayDeklamator.get(count).contains("Гринцевич")
                                    || arrayDeklamator.get(count).contains("Оргин")
                                    || arrayAutor.get(count).contains("Кароль")
                            ) {
                                count++;
                                continue;
                            }

                            listItems.add(new RecyclerItem(arrayId.get(count), arrayDate.get(count), arrayRazdel.get(count), arrayHrefRazdel.get(count),
                                    arrayAutor.get(count), arrayAutor2.get(count), arrayKratkoe.get(count), arrayDeklamator.get(count),
                                    arrayDeklamator2.get(count), arrayPlus.get(count), arrayMinus.get(count), arrayHrefImage.get(count),
                                    arrayHrev.get(count), arrayTitle.get(count)));
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        }
                        count++;
                    }
                    // The adapter is set again, which also happens when a new view shows cached
                    // items.
                    mAdapter2.setSample(listItems);
                    listRazdel.setAdapter(mAdapter2);
                } else {
                    // No titles on the first page is reported as error_inte.
                    error = content.getResources().getString(R.string.error_inte);
                    // Built the same way as the error toast above, but always shown for an empty
                    // first page, even when an error toast was already shown.
                    Toast myToast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    myToast.setGravity(Gravity.CENTER, 0, 0);
                    TextView v = null;
                    try {
                        v = myToast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setTextColor(Color.RED);
                    } catch (Exception ignored) {
                    }
                    myToast.show();
                }
            }
        }
    }
}
