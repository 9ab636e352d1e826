/*
 * Shows a paged list of book entries scraped from a listing page's HTML in a RecyclerView, plus a
 * button that opens the category listing for the same section. onCreateView reads the href, title
 * and razdel arguments, builds the adapter and starts an AsyncTaskHelper for the first page unless
 * items are already held. The adapter's load-more callback appends a null placeholder and starts
 * another task for the next page. Each task downloads a page through Navigator, parses it with
 * Jsoup into parallel per-field lists, and stores the page count and single-page flag in shared
 * preferences. onPostExecute then turns those lists into RecyclerItems. The fields currentPage,
 * page, onepage, error and listItems are shared between the UI thread and the background task.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class topCategory extends Fragment {

    public RecyclerAdapterBooks mAdapter2;
    public FragmentActivity content;
    public FragmentManager fragmentManager;
    /**
     * http is the listing address that every page request is built from; title is reapplied as the
     * activity title on resume and after each load.
     */
    public String http, title;
    /**
     * Written by the background task and read in onPostExecute; an empty string means the last
     * load reported no error, and any other value is shown in a toast.
     */
    public String error = "";
    /**
     * Optional section value; it is forwarded to the category fragment and stored in every
     * RecyclerItem built here.
     */
    public String razdel;
    public TextView numberProgressBar;
    public RelativeLayout gifImageView;
    public RecyclerView listRazdel;
    /**
     * One-based number of the page last requested. Load-more increments it before starting a task,
     * and doInBackground adds a page suffix only when it is above 1.
     */
    public int currentPage = 1;
    /**
     * Total page count, mirrored in the "countpage" preference. It stays 0 until a parse or the
     * preference supplies a value.
     */
    public int page;
    /**
     * Outlives the fragment's view, so items survive view recreation. During an append its last
     * element is a null loading placeholder.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();

    public SharedPreferences preferences;
    /**
     * Null until the first parse of this fragment finishes; true when the listing has no usable
     * page count, and paging stays off while it is true.
     */
    public Boolean onepage;
    /**
     * Only the first-page task is kept here; tasks started by load-more are not stored.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;


    /**
     * Reads the shared "countpage" value into page, defaulting to 0 when it is absent.
     */
    private void loadText() {
        page = preferences.getInt("countpage", 0);
    }

    /**
     * apply() writes asynchronously, so a later read in the same run may come before the write
     * reaches storage.
     */
    private void saveText() {
        preferences.edit().putInt("countpage", page).apply();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // Looks up the report item in the menu already built by the host, so that item must exist
        // there; this screen only turns its visibility on.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        content = getActivity();
        if (content != null) {
            // The background task reads and writes these preferences, so they must be set before
            // any task starts; the task is only started further down this method.
            preferences = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        }
        Bundle args = getArguments();
        if (args != null) {
            http = args.getString("href");
            title = args.getString("title");
            try {
                // getString returns null when the key is missing, and later code treats null and
                // empty razdel the same way.
                razdel = args.getString("razdel");
            } catch (Exception ignored) {
            }
            content.setTitle(title);
        }

        // Both the category button and the adapter use this manager to replace the fragment in
        // R.id.fragment_first.
        fragmentManager = ((FragmentActivity) content).getSupportFragmentManager();

        final TextView razdeliButton = rootView.findViewById(R.id.textViewTop);
        razdeliButton.setVisibility(View.VISIBLE);
        razdeliButton.setText(R.string.top_data);
        // Opens the category view of the same listing by swapping the rating path segment in http
        // for the category path segment and keeping the rest of the address.
        razdeliButton.setOnClickListener(v -> {

            Fragment newFragment = new detailFragment();

            Bundle args1 = new Bundle();
            String hr = http.replace("https://audioknigi.zone/rating/", "https://audioknigi.zone/category/");
            args1.putString("href", hr);
            args1.putString("title", title);


            // razdel is forwarded only when it holds text, so the target fragment sees the key as
            // missing rather than empty.
            if (razdel != null && !razdel.isEmpty()) {
                args1.putString("razdel", razdel);
            }
            newFragment.setArguments(args1);

            if (fragmentManager != null) {
                // commitAllowingStateLoss keeps the replace from throwing when the activity's
                // state has already been saved.
                fragmentManager.beginTransaction().replace(R.id.fragment_first, newFragment).commitAllowingStateLoss();
            }

        });

        numberProgressBar = rootView.findViewById(R.id.progressBarJurnal);
        gifImageView = rootView.findViewById(R.id.animeDeatil);
        listRazdel = rootView.findViewById(R.id.detail_razdel);

        LinearLayoutManager mCategoryLayoutManager = new LinearLayoutManager(content);
        mCategoryLayoutManager.setOrientation(androidx.recyclerview.widget.LinearLayoutManager.VERTICAL);
        listRazdel.setLayoutManager(mCategoryLayoutManager);
        listRazdel.setHasFixedSize(true);

        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 2, content, fragmentManager);
        listRazdel.setAdapter(mAdapter2);

        mAdapter2.setOnLoadMoreListener(() -> {
            // Paging starts only after a parse of this listing has read its page count and
            // single-page flag (other listings store theirs under the same keys), and only once
            // the first page has filled listItems.
            if (onepage != null) {
                if (listItems.size() > 0) {

                    // Stops once the last known page is reached; with page 5 and currentPage 5
                    // nothing more is requested, and a single-page listing never pages.
                    if (currentPage < page && !onepage) {
                        currentPage++;
                        // The null item acts as a loading row; onPostExecute removes the last
                        // element before appending the new page.
                        listItems.add(null);

                        mAdapter2.setSample(listItems);
                        new AsyncTaskHelper().execute();
                    }
                }
            }
        });

        // listItems is a fragment field and outlives the view. A recreated view therefore just
        // hides the progress indicators and rebinds the existing items instead of fetching again;
        // a first fetch still running fills the new view when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return rootView;
        // An empty list means nothing has been fetched yet, so the first page is requested and its
        // task is kept in task.
        if (listItems.size() == 0) {
            task = new AsyncTaskHelper().execute();
        } else {
            // Items already exist, so the progress views are hidden and the list is rebound
            // without a network request.
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (listItems.size() > 0) {
                mAdapter2.setSample(listItems);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title each time the fragment returns to the foreground.
        content.setTitle(title);

        // The cast assumes the host is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }

        //Если есть предпочтения и режим не совпадает то перезапускаем приложение
        if (MainActivity.pm != null) {
            if (MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)) {
                Util.getInstance().restartApp(getContext());
            }
        }
    }

    /**
     * A new instance runs for each page. Its lists are filled in parallel, one value per entry
     * block, so index i in each list describes the same entry in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Apart from arrayId, each list gets exactly one value per div.entry-content block, using
         * "" or "0" when a field is missing, so the lists keep equal lengths unless an author or
         * reader loop fails partway.
         */
        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        public final ArrayList<String> arrayHrefImage = new ArrayList<>();
        public final ArrayList<String> arrayAutor = new ArrayList<>();
        public final ArrayList<String> arrayAutor2 = new ArrayList<>();
        public final ArrayList<String> arrayDeklamator = new ArrayList<>();
        public final ArrayList<String> arrayDeklamator2 = new ArrayList<>();
        public final ArrayList<String> arrayPlus = new ArrayList<>();
        public final ArrayList<String> arrayMinus = new ArrayList<>();
        public final ArrayList<String> arrayKratkoe = new ArrayList<>();
        public final ArrayList<String> arrayDate = new ArrayList<>();
        public final ArrayList<String> arrayId = new ArrayList<>();

        /**
         * Root div#content element of the downloaded page; it stays null when the download or
         * parse fails.
         */
        public Element link = null;

        public String html = null;

        /**
         * Obtained when the task is constructed, which happens on the UI thread before execute().
         */
        public final Navigator nav = Navigator.getInstance(content);

        @Override
        public ArrayList<String> doInBackground(String... string) {

            // Cleared at the start of each run so that an earlier failure is not reported again.
            error = "";
            String location = http.trim();

            int currentPageAlter = 1;
            // A page suffix is added only when a count is stored and currentPage lies in 2..page;
            // for example, with currentPage 3 and page 10 the request goes to http + "/page/3".
            if (preferences.contains("countpage")) {
                if (currentPage > 1 && currentPage <= page) {
                    currentPageAlter = currentPage;
                    location += "/page/" + currentPageAlter;
                }
            }

            try {
                // A failed request leaves html null, which is reported below as a connection
                // error.
                html = nav.get(location);
            } catch (Exception ignored) {
            }

            try {
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.error_inte);
                } else {

                    try {
                        link = Jsoup.parse(html).select("div#content").first();
                    } catch (Exception ignored) {
                    }

                    if (link != null) {
                        try {
                            // The pagination text ends with "из " followed by the total, so "… из
                            // 14" gives 14. A missing block or unparsable number makes the listing
                            // count as one page.
                            Element pagination = link.select("div.wp-pagenavi > span.pages").first();
                            if (pagination != null) {
                                String numberPage = pagination.text();
                                if (numberPage != null) {
                                    preferences.edit().putBoolean("onepage", false).apply();
                                    onepage = false;
                                    int numberPages = Integer.parseInt(numberPage.substring(numberPage.indexOf("из ") + 3).trim());
                                    //Сохраняем данные
                                    if (preferences.contains("countpage")) {
                                        // When a count is already stored, it is reloaded and
                                        // written back only if the page reports a different total.
                                        loadText();
                                        if (numberPages != page) {
                                            page = numberPages;
                                            saveText();
                                        }
                                    } else {
                                        page = numberPages;
                                        saveText();
                                    }
                                } else {
                                    //Скорее всего одна страничка
                                    preferences.edit().putBoolean("onepage", true).apply();
                                    onepage = true;
                                }
                            } else {
                                //Скорее всего одна страничка
                                preferences.edit().putBoolean("onepage", true).apply();
                                onepage = true;
                                page = 1;
                                saveText();
                            }

                        } catch (NumberFormatException | NullPointerException e) {
                            preferences.edit().putBoolean("onepage", true).apply();
                            onepage = true;
                            page = 1;
                            saveText();
                        }

                        try {
                            // IDs come from a separate pass over article elements, so they line up
                            // with the other lists only when articles and entry-content blocks
                            // match one to one.
                            Elements elements = link.select("article");
                            if (elements != null && !elements.isEmpty()) {
                                for (Element element : elements) {
                                    // An id attribute such as "post-123" becomes "123".
                                    String id = element.attr("id").replace("post-", "").trim();
                                    arrayId.add(id);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            Elements contents = link.select("div.entry-content");

                            int count = 0;
                            // count links each content block to the header.entry-header and
                            // footer.entry-meta at the same position, so the nth header and footer
                            // are taken to belong to the nth block.
                            for (Element element : contents) {
                                try {
                                    // A missing like element makes first() return null; the
                                    // resulting exception is caught and the count defaults to "0",
                                    // as it does for an empty value.
                                    String plus = link.select("header.entry-header").get(count).select("div.entry-meta > div.hiddenlike > span.provolike").first().ownText();
                                    if (plus != null && !plus.trim().isEmpty()) {
                                        arrayPlus.add(plus);
                                    } else {
                                        arrayPlus.add("0");
                                    }
                                } catch (Exception ignored) {
                                    arrayPlus.add("0");
                                }

                                try {
                                    String plus = link.select("header.entry-header").get(count).select("div.entry-meta > div.hiddenlike > span.provounlike").first().ownText();
                                    if (plus != null && !plus.trim().isEmpty()) {
                                        arrayMinus.add(plus);
                                    } else {
                                        arrayMinus.add("0");
                                    }
                                } catch (Exception ignored) {
                                    arrayMinus.add("0");
                                }

                                try {
                                    arrayTitle.add(link.select("header.entry-header").get(count).select("h1 > a").first().text());
                                } catch (Exception ignored) {
                                    arrayTitle.add("");
                                }

                                try {
                                    arrayDate.add(link.select("header.entry-header").get(count).select("div.entry-meta > p > time").first().text());
                                } catch (Exception ignored) {
                                    arrayDate.add("");
                                }

                                try {
                                    // attr on Elements yields the first match's href or an empty
                                    // string, so a missing link gives "".
                                    arrayHrev.add(link.select("header.entry-header").get(count).select("h1 > a").attr("href"));
                                } catch (Exception ignored) {
                                    arrayHrev.add("");
                                }

                                try {
                                    String image = "";
                                    try {
                                        // Prefers data-cfsrc and falls back to src. attr returns
                                        // "" rather than throwing when the attribute is absent, so
                                        // the fallback actually happens in the empty check below.
                                        image = element.getElementsByClass("alignleft").attr("data-cfsrc");
                                    } catch (Exception ignored1) {
                                        try {
                                            image = element.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (image == null || image.isEmpty()) {
                                        try {
                                            image = element.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored1) {
                                            try {
                                                image = element.getElementsByClass("alignleft").attr("data-cfsrc");
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    if (TextUtils.isEmpty(image)) {
                                        arrayHrefImage.add("");
                                    } else {
                                        if (image.startsWith("//")) {
                                            image = image.replace("//", "https://");
                                        }
                                        // Percent-escapes are decoded as UTF-8; a malformed escape
                                        // throws, and the catch stores "" for this image.
                                        image = URLDecoder.decode(image, "UTF-8");
                                        arrayHrefImage.add(image);
                                    }
                                } catch (Exception ignored) {
                                    arrayHrefImage.add("");
                                }

                                try {
                                    // Of this entry's tag links, the first goes to arrayAutor, the
                                    // second to arrayAutor2 and the rest are ignored; with a
                                    // single link, arrayAutor2 is given "" before the loop so both
                                    // lists still grow by one.
                                    Elements links = link.select("footer.entry-meta").get(count).select("span.tag-links > a");

                                    if (links.size() == 1) {
                                        arrayAutor2.add("");
                                    }

                                    if (links.size() == 0) {
                                        arrayAutor.add("");
                                        arrayAutor2.add("");
                                    } else {
                                        int countLink = 0;
                                        // This loop variable hides the outer link field only
                                        // inside the loop.
                                        for (Element link : links) {
                                            if (countLink == 0) {
                                                String ath = link.text();
                                                // Link text containing "email" is replaced by the
                                                // href with the tag path prefix removed.
                                                if (ath.contains("email")) {
                                                    try {
                                                        ath = link.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayAutor.add(ath);
                                            } else if (countLink == 1) {
                                                String athoer2 = link.text();
                                                if (athoer2.contains("email")) {
                                                    try {
                                                        athoer2 = link.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayAutor2.add(athoer2);
                                            }
                                            countLink++;
                                        }
                                    }
                                } catch (Exception ignored1) {
                                    arrayAutor.add("");
                                    arrayAutor2.add("");
                                }


                                try {
                                    // Readers follow the same first/second scheme as authors, and
                                    // the reader path prefix is removed when the text contains
                                    // "email".
                                    Elements links = link.select("footer.entry-meta").get(count).select("span.reader_list > a");

                                    if (links.size() == 1) {
                                        arrayDeklamator2.add("");
                                    }

                                    if (links.size() == 0) {
                                        arrayDeklamator2.add("");
                                        arrayDeklamator.add("");
                                    } else {
                                        int countLink = 0;
                                        for (Element link : links) {
                                            if (countLink == 0) {
                                                String ath = link.text();
                                                if (ath.contains("email")) {
                                                    try {
                                                        ath = link.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayDeklamator.add(ath);
                                            } else if (countLink == 1) {
                                                String athoer2 = link.text();
                                                if (athoer2.contains("email")) {
                                                    try {
                                                        athoer2 = link.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayDeklamator2.add(athoer2);
                                            }
                                            countLink++;
                                        }
                                    }
                                } catch (Exception ignored1) {
                                    arrayDeklamator2.add("");
                                    arrayDeklamator.add("");
                                }

                                try {
                                    StringBuilder builder = new StringBuilder();
                                    // The own text of every paragraph is joined with no separator
                                    // to form the short description.
                                    Elements paragraphs = element.select("p");

                                    if (paragraphs != null && paragraphs.size() > 0) {
                                        for (Element paragraph : paragraphs) {
                                            try {
                                                builder.append(paragraph.ownText());
                                            } catch (Exception ignored1) {
                                            }
                                        }
                                        arrayKratkoe.add(builder.toString());
                                    } else {
                                        arrayKratkoe.add("");
                                    }
                                } catch (Exception ignored1) {
                                    arrayKratkoe.add("");
                                }
                                // Advanced once per content block, even when some fields fell back
                                // to defaults.
                                ++count;
                            }
                        } catch (Exception e) {
                            // A failure here ends parsing early; entries already collected are
                            // still returned and no error message is set.
                            Crashlytics.logException(e);
                            Crashlytics.setString("TITLE", http);
                        }
                    } else {
                        error = content.getResources().getString(R.string.error_inte);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                // Any uncaught failure in the run is reported as a crash message instead of a
                // connection error.
                error = content.getResources().getString(R.string.error_crach);
            }
            // Returns the titles; their count sets how many indices onPostExecute reads from the
            // other lists.
            return arrayTitle;
        }

        @Override
        public void onPostExecute(ArrayList<String> listArray) {

            content.setTitle(title);

            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            // numberProgressBar is dereferenced without a null check, unlike gifImageView above.
            if (numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (error != null && !error.equals("")) {
                Toast t;
                t = Toast.makeText(content, error, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                try {
                    // Colours the toast text red when the toast exposes a view; when getView()
                    // returns null, the exception is caught and the toast shows with default
                    // colours.
                    TextView v = t.getView().findViewById(android.R.id.message);
                    if (v != null)
                        v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                t.show();
            }

            // currentPage above 1 means this result is an appended page rather than the first one.
            // One with no titles only drops the placeholder.
            if (currentPage > 1) {

                if (listItems.size() > 0) {
                    listItems.remove(listItems.size() - 1);//Нужно для листалки
                }
                // After the removal, size() equals the placeholder's old index; with 21 items
                // including the placeholder, index 20 is removed and notified.
                mAdapter2.notifyItemRemoved(listItems.size());

                for (int i = 0; i < listArray.size(); i++) {

                    //Отсекаем нежелательные темы
                    try {
                        // Entries whose first reader or first author contains one of three fixed
                        // substrings are skipped. An index missing from a shorter list throws, and
                        // the exception is logged and that entry dropped.
                        if (arrayDeklamator.get(i).contains("Гринцевич") ||
                                arrayDeklamator.get(i).contains("Орган") ||
                                arrayAutor.get(i).contains("Король")) {
                            continue;
                        }

                        listItems.add(new RecyclerItem(arrayId.get(i), arrayDate.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), arrayKratkoe.get(i), arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayPlus.get(i), arrayMinus.get(i), arrayHrefImage.get(i), arrayHrev.get(i), listArray.get(i)));
                        mAdapter2.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // Lets the adapter fire its load-more callback again; this runs even when the page
                // added nothing.
                mAdapter2.setLoaded();

            } else if (listArray.size() > 0) {

                for (int i = 0; i < listArray.size(); i++) {

                    //Отсекаем нежелательные темы
                    try {
                        if (arrayDeklamator.get(i).contains("Гринцевич") ||
                                arrayDeklamator.get(i).contains("Орган") ||
                                arrayAutor.get(i).contains("Король")) {
                            continue;
                        }

                        listItems.add(new RecyclerItem(arrayId.get(i), arrayDate.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), arrayKratkoe.get(i), arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayPlus.get(i), arrayMinus.get(i), arrayHrefImage.get(i), arrayHrev.get(i), listArray.get(i)));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                mAdapter2.setSample(listItems);
                // Reattaches the adapter so the list is rebound with the new sample.
                listRazdel.setAdapter(mAdapter2);
            } else {
                // A first page with no titles is reported as a connection error even if a toast
                // for error has already been shown above.
                error = content.getResources().getString(R.string.error_inte);
                Toast t = Toast.makeText(content, error, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = t.getView().findViewById(android.R.id.message);
                    if (v != null)
                        v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                t.show();
            }
        }
    }
}
