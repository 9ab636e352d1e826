/*
 * Shows a paged list of book posts scraped from a listing URL passed in the arguments, loading
 * more pages as the user scrolls. onCreateView rewrites the URL, builds the RecyclerView and
 * adapter, and starts an AsyncTaskHelper. Its doInBackground fetches the page through Navigator,
 * parses it with Jsoup into parallel per-post lists, and stores the page count and single-page
 * flag in the "my_prefs" preferences. onPostExecute zips those lists into RecyclerItem objects in
 * listItems, either filling the adapter for page 1 or appending after a loading placeholder for
 * later pages. The fragment fields page, currentPage, onepage, error and listItems are shared
 * between the background work and the UI thread.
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
import android.view.MenuItem;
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class detailFragment extends Fragment {

    /**
     * Total page count of the listing, parsed from the pagination counter and persisted under
     * "countpage"; the load-more listener stops once currentPage reaches it.
     */
    public int page;
    /**
     * 1-based number of the page being fetched; only the load-more listener raises it, and each
     * raise happens before the task for that page starts.
     */
    public int currentPage = 1;
    /**
     * Written by doInBackground and read by onPostExecute, which shows a red toast when it is
     * non-empty.
     */
    public String error = "";
    /**
     * Items backing the adapter; during a load-more fetch the last entry is a null placeholder
     * that onPostExecute removes.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Listing URL after host rewriting in onCreateView; pages after the first are fetched as this
     * plus "/page/N".
     */
    public String http;
    public FragmentActivity content;
    public FragmentManager fragmentManager;
    public TextView numberProgressBar;
    /**
     * Default preferences, read only in onResume to compare the dark-theme setting.
     */
    public SharedPreferences pm;
    /**
     * The "my_prefs" store holding "countpage" and "onepage"; it must be assigned before any
     * AsyncTaskHelper runs, because doInBackground reads it.
     */
    public SharedPreferences preferences;
    public String title;
    /**
     * Stays null until a fetch finds the content block and reads the pagination, so the load-more
     * listener can tell "not known yet" apart from false.
     */
    public Boolean onepage;
    public String razdel;
    /**
     * Set in onCreateView when the listing is a category with a URL and a title other than one
     * excluded title; it enables the top-rated link.
     */
    public boolean topenable = false;
    public RelativeLayout gifImageView;
    public RecyclerView listRazdel;
    public Boolean category = false;
    public RecyclerAdapterBooks mAdapter2;
    /**
     * Holds only the first-page task, so that a recreated view does not start a second fetch while
     * it is still running.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which shows the report item.
        setHasOptionsMenu(true);
    }

    /**
     * Inner, non-static task that reads and writes the fragment's fields directly; each instance
     * fetches and parses one page, so a new instance is created per page.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Parallel lists with one entry per post, filled in the same order so index i of each list
         * describes the same post; failed lookups add "" or "0" to keep the indexes aligned.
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
         * The first div#content of the page; it stays null when the page could not be fetched or
         * parsed, and that leads to the error_inte message.
         */
        public Element link = null;
        public String html = null;
        /**
         * Taken from the fragment's activity when the task is created; its get method performs the
         * download.
         */
        public final Navigator nav = Navigator.getInstance(content);

        @Override
        public ArrayList<String> doInBackground(String... arg0) {
            // Page 1 uses the bare URL. For example, with currentPage 3 and page 5 the URL becomes
            // http + "/page/3". The suffix is added only after some fetch has stored "countpage",
            // and a currentPage above page falls back to the bare URL.
            String surl = http.trim();
            if (preferences.contains("countpage")) {
                if (currentPage > 1 && currentPage <= page)
                    surl = surl + "/page/" + currentPage;
            }
            try {
                // Download failures are swallowed, so html stays null and the check below reports
                // error_inte.
                html = nav.get(surl);
            } catch (Exception ignored) {
            }
            String err = "";
            try {
                if (html != null && !html.isEmpty()) {
                    try {
                        Document body = Jsoup.parse(html);
                        link = body.select("div#content").first();
                    } catch (Exception ignored) {
                    }
                    if (link != null) {
                        try {
                            // The pagination counter; without it the listing is treated as a
                            // single page with page set to 1.
                            Element divPageNavi = link.select("div.wp-pagenavi > span.pages").first();
                            if (divPageNavi != null) {
                                String totalPage = divPageNavi.text();
                                if (totalPage != null) {
                                    // The flag goes both to the field, which the load-more
                                    // listener uses, and to preferences.
                                    preferences.edit().putBoolean("onepage", false).apply();
                                    onepage = false;
                                    // Page counter text ends with "из N"
                                    int page1 = Integer.parseInt(totalPage.substring(totalPage.indexOf("из ") + 3).trim());
                                    // loadText first replaces page with the stored count, and
                                    // saveText writes again only when the parsed count differs;
                                    // either way page ends equal to page1.
                                    if (preferences.contains("countpage")) {
                                        loadText();
                                        if (page1 != page) {
                                            page = page1;
                                            saveText();
                                        }
                                    } else {
                                        page = page1;
                                        saveText();
                                    }
                                } else {
                                    onepage = true;
                                    preferences.edit().putBoolean("onepage", true).apply();
                                }
                            } else {
                                preferences.edit().putBoolean("onepage", true).apply();
                                onepage = true;
                                page = 1;
                                saveText();
                            }
                        } catch (NumberFormatException | NullPointerException nfe) {
                            preferences.edit().putBoolean("onepage", true).apply();
                            onepage = true;
                            page = 1;
                            saveText();
                        }


                        try {
                            // Post ids come from article elements, so "post-123" becomes "123";
                            // they line up with the other lists only when each article has one
                            // div.entry-content.
                            ArrayList<Element> elementsIdAll = link.select("article");
                            if (elementsIdAll != null && !elementsIdAll.isEmpty()) {
                                for (Element elementsIdPost : elementsIdAll) {
                                    String id = elementsIdPost.attr("id").replace("post-", "").trim();
                                    arrayId.add(id);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // y is the post index; it selects the y-th header.entry-header and
                            // footer.entry-meta to pair with the y-th entry-content block.
                            int y = 0;
                            for (Element cda : link.select("div.entry-content")) {
                                try {
                                    // Like count of the post; a missing element throws inside the
                                    // chain and is recorded as "0", as is blank text.
                                    String pluses = link.select("header.entry-header").get(y).select("div.entry-meta > div.hiddenlike > span.provolike").first().ownText();
                                    if (pluses != null && !pluses.trim().isEmpty()) {
                                        arrayPlus.add(pluses);
                                    } else arrayPlus.add("0");
                                } catch (Exception ignored) {
                                    arrayPlus.add("0");
                                }

                                try {
                                    // Dislike count, with the same "0" fallback as the like count.
                                    String minus = link.select("header.entry-header").get(y).select("div.entry-meta > div.hiddenlike > span.provounlike").first().ownText();
                                    if (minus != null && !minus.trim().isEmpty())
                                        arrayMinus.add(minus);
                                    else arrayMinus.add("0");
                                } catch (Exception ignored) {
                                    arrayMinus.add("0");
                                }

                                try {
                                    // A missing heading adds "" rather than skipping, because
                                    // arrayTitle's size decides how many items onPostExecute
                                    // builds.
                                    String titleb = link.select("header.entry-header").get(y).select("h1 > a").first().text();
                                    arrayTitle.add(titleb);
                                } catch (Exception ignored) {
                                    arrayTitle.add("");
                                }

                                try {
                                    String dateText = link.select("header.entry-header").get(y).select("div.entry-meta > p > time").first().text();
                                    arrayDate.add(dateText);
                                } catch (Exception ignored) {
                                    arrayDate.add("");
                                }

                                try {
                                    // Elements.attr gives the first matching element's href, or ""
                                    // when none has one.
                                    String hrefk = link.select("header.entry-header").get(y).select("h1 > a").attr("href");
                                    arrayHrev.add(hrefk);
                                } catch (Exception ignored) {
                                    arrayHrev.add("");
                                }

                                String image = "";
                                // Prefers the data-cfsrc address of the alignleft image and reads
                                // src only when that is empty.
                                try {
                                    image = cda.getElementsByClass("alignleft").attr("data-cfsrc");
                                } catch (Exception ignored) {
                                    try {
                                        image = cda.getElementsByClass("alignleft").attr("src");
                                    } catch (Exception ignored1) {
                                    }
                                }
                                try {
                                    if (image == null || image.isEmpty()) {
                                        try {
                                            image = cda.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored) {
                                            try {
                                                image = cda.getElementsByClass("alignleft").attr("data-cfsrc");
                                            } catch (Exception ignored1) {
                                            }
                                        }
                                    }
                                    if (image == null) {
                                        try {
                                            image = cda.getElementsByClass("alignleft").attr("src");
                                        } catch (Exception ignored) {
                                            try {
                                                image = cda.getElementsByClass("alignleft").attr("data-cfsrc");
                                            } catch (Exception ignored1) {
                                            }
                                        }
                                    }

                                    if (TextUtils.isEmpty(image))
                                        arrayHrefImage.add("");
                                    else {
                                        if (image.startsWith("//")) image = image.replace("//", "https://");
                                        // If decoding throws, the catch below stores "" for this
                                        // post.
                                        arrayHrefImage.add(URLDecoder.decode(image, "UTF-8"));
                                    }
                                } catch (Exception ignored) {
                                    arrayHrefImage.add("");
                                }

                                try {
                                    // The first tag link is stored as the author and the second as
                                    // author2. One link gives author2 "", none gives "" for both,
                                    // and any further links are ignored.
                                    Elements link5 = link.select("footer.entry-meta").get(y).select("span.tag-links > a");
                                    if (link5.size() == 1) arrayAutor2.add("");
                                    if (link5.size() == 0) {
                                        arrayAutor.add("");
                                        arrayAutor2.add("");
                                    } else {
                                        int i = 0;
                                        for (Element link6 : link5) {
                                            if (i == 0) {
                                                String email = link6.text();
                                                // When the visible text contains "email", the link
                                                // address is used instead, with the site's tag
                                                // prefix removed so only the trailing slug stays.
                                                if (email.contains("email")) {
                                                    try {
                                                        email = link6.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayAutor.add(email);
                                            }
                                            if (i == 1) {
                                                String email = link6.text();
                                                if (email.contains("email")) {
                                                    try {
                                                        email = link6.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayAutor2.add(email);
                                            }
                                            i++;
                                        }
                                    }
                                } catch (Exception ignored) {
                                    arrayAutor.add("");
                                    arrayAutor2.add("");
                                }


                                try {
                                    // Reader links follow the same first/second rule as the tags,
                                    // with the reader prefix removed from the address instead.
                                    Elements link2 = link.select("footer.entry-meta").get(y).select("span.reader_list > a");
                                    if (link2.size() == 1) arrayDeklamator2.add("");
                                    if (link2.size() == 0) {
                                        arrayDeklamator2.add("");
                                        arrayDeklamator.add("");
                                    } else {
                                        int i = 0;
                                        for (Element link3 : link2) {
                                            if (i == 0) {
                                                String dek = link3.text();
                                                if (dek.contains("email")) {
                                                    try {
                                                        dek = link3.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayDeklamator.add(dek);
                                            }
                                            if (i == 1) {
                                                String dek2 = link3.text();
                                                if (dek2.contains("email")) {
                                                    try {
                                                        dek2 = link3.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                arrayDeklamator2.add(dek2);
                                            }
                                            i++;
                                        }
                                    }
                                } catch (Exception ignored) {
                                    arrayDeklamator2.add("");
                                    arrayDeklamator.add("");
                                }

                                try {
                                    // The summary joins the own text of every paragraph in the
                                    // post body with no separator; a body without paragraphs gives
                                    // "".
                                    StringBuilder kratk = new StringBuilder();
                                    Elements elements = cda.select("p");
                                    if (elements != null && elements.size() > 0) {
                                        for (Element element : elements) {
                                            try {
                                                kratk.append(element.ownText());
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        arrayKratkoe.add(kratk.toString());
                                    } else arrayKratkoe.add("");
                                } catch (Exception ignored) {
                                    arrayKratkoe.add("");
                                }
                                // Advances to the next post so the header and footer lookups stay
                                // paired with this body block.
                                y++;
                            }

                        } catch (Exception e) {
                            // A failure here leaves the lists only partly filled and err empty;
                            // the URL is attached to the crash report under "TITLE".
                            Crashlytics.logException(e);
                            Crashlytics.setString("TITLE",http);
                        }
                    } else {
                        // The page downloaded but had no content block.
                        err = content.getResources().getString(R.string.error_inte);
                    }
                } else {
                    // Nothing was downloaded.
                    err = content.getResources().getString(R.string.error_inte);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                // Any other exception in parsing shows the crash message instead of the connection
                // message.
                err = content.getResources().getString(R.string.error_crach);
                Crashlytics.setString("TITLE",http);
            }
            // An empty err clears the error of an earlier load.
            error = err;
            // The titles list is returned as the result; its size alone decides how many posts
            // onPostExecute turns into items.
            return arrayTitle;
        }

        /**
         * Reads back the count stored by saveText; 0 if no count is stored.
         */
        public void loadText() {
            page = preferences.getInt("countpage", 0);
        }

        public void saveText() {
            // The count is stored under one key for every listing, so opening another listing
            // overwrites it.
            preferences.edit().putInt("countpage", page).apply();
        }

        @Override
        public void onPostExecute(ArrayList<String> arrayText) {
            // Runs on the UI thread once doInBackground returns, and reads the task's lists as
            // well as the fragment fields.
            if (content != null) {
                content.setTitle(title);
            }
            // Hides both loading indicators whether or not the fetch succeeded.
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE)
                gifImageView.setVisibility(View.GONE);
            if (numberProgressBar.getVisibility() == View.VISIBLE)
                numberProgressBar.setVisibility(View.GONE);
            if (error != null && !error.equals("")) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // getView can return null for a plain text toast; the catch lets the toast show
                // without the red colour.
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                toast.show();
            }

            // This is the load-more path. currentPage was raised and a null placeholder was
            // appended before this task started. If no titles came back, only the placeholder
            // goes.
            if (currentPage > 1) {
                // Drop the loading placeholder appended by the load-more listener
                if (listItems.size() > 0) listItems.remove(listItems.size() - 1);
                // After the removal, the list size equals the index the placeholder had, which is
                // the position passed here.
                mAdapter2.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayText.size(); i++) {
                    try {
                        // Books by these readers/authors are excluded from the list
                        if (!arrayDeklamator.get(i).contains("Гринцевич") && !arrayDeklamator.get(i).contains("Оргин") && !arrayAutor.get(i).contains("Кароль")) {
                            listItems.add(new RecyclerItem(arrayId.get(i), arrayDate.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), arrayKratkoe.get(i), arrayDeklamator.get(i),
                                    arrayDeklamator2.get(i), arrayPlus.get(i), arrayMinus.get(i), arrayHrefImage.get(i), arrayHrev.get(i), arrayText.get(i)));
                            // Each accepted item is announced at its own index, so existing rows
                            // are not rebound.
                            mAdapter2.notifyItemInserted(listItems.size() - 1);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                // Lets the adapter fire the load-more listener again; this is reached even when no
                // titles came back.
                mAdapter2.setLoaded();
                return;
            }
            // First-page path: the filtered items are handed over with setSample, and setting the
            // adapter again makes the list rebind.
            if (arrayText.size() > 0) {
                for (int i = 0; i < arrayText.size(); i++) {
                    try {
                        if (!arrayDeklamator.get(i).contains("Гринцевич") && !arrayDeklamator.get(i).contains("Оргин") && !arrayAutor.get(i).contains("Кароль")) {
                            listItems.add(new RecyclerItem(arrayId.get(i), arrayDate.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), arrayKratkoe.get(i), arrayDeklamator.get(i),
                                    arrayDeklamator2.get(i), arrayPlus.get(i), arrayMinus.get(i), arrayHrefImage.get(i), arrayHrev.get(i), arrayText.get(i)));
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                mAdapter2.setSample(listItems);
                listRazdel.setAdapter(mAdapter2);
            } else {
                // No titles on the first page are reported as a connection error even when the
                // download itself succeeded.
                error = content.getResources().getString(R.string.error_inte);
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                toast.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Shows the report action, which is expected to exist in the menu this fragment receives.
        MenuItem item = menu.findItem(R.id.report);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the list and starts the first fetch; a recreated view reuses the items still held
        // in listItems.
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        pm = PreferenceManager.getDefaultSharedPreferences(getActivity());
        content = getActivity();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            http = bundle.getString("href");
            // Rewrite links from older mirror domains to the current one
            if (http != null && !http.isEmpty()) {
                // Each replacement feeds the next, so every older host form handled here ends on
                // the same final host; reordering the steps would change the result.
                http = http.replace("www.", "");
                http = http.replace("audioknigi-online.com", "audioknigi-online.net");
                http = http.replace("audioknigi-online.net", "audioknigi-online.me");
                http = http.replace("audioknigi-online", "audioknigi");
                http = http.replace(".me", ".zone");
            }

            title = bundle.getString("title");
            try {
                // razdel is copied into every RecyclerItem and passed on to the top-rated
                // fragment.
                razdel = bundle.getString("razdel");
            } catch (Exception ignored) {
            }
            if (content != null) {
                content.setTitle(title);
            }
        }
        TextView textViewTop = view.findViewById(R.id.textViewTop);
        // Listings under the category path get the top-rated link, as long as the title is
        // non-empty and not the one excluded title.
        if (http.startsWith("https://audioknigi.zone/category/"))
            category = true;
        if (category && http != null && !http.isEmpty() && title != null && !title.isEmpty() && !title.equals("Религия"))
            topenable = true;


        fragmentManager = content.getSupportFragmentManager();
        if (category && topenable) {
            textViewTop.setVisibility(View.VISIBLE);
            textViewTop.setText(R.string.top_category);
            // Opens topCategory for the same listing, with the category path swapped for the
            // rating path; commitAllowingStateLoss lets the switch go through even after the state
            // has been saved.
            textViewTop.setOnClickListener(v -> {
                Fragment detailFragment = new topCategory();
                Bundle bundle1 = new Bundle();
                bundle1.putString("href", http.replace("https://audioknigi.zone/category/", "https://audioknigi.zone/rating/"));
                bundle1.putString("title", title);
                if (razdel != null && !razdel.isEmpty()) bundle1.putString("razdel", razdel);
                detailFragment.setArguments(bundle1);
                if (fragmentManager != null)
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, detailFragment).commitAllowingStateLoss();

            });
        }


        // Assigned before the task below starts, because doInBackground reads and writes these
        // keys.
        preferences = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        gifImageView = view.findViewById(R.id.animeDeatil);
        listRazdel = view.findViewById(R.id.detail_razdel);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(content);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        listRazdel.setLayoutManager(mLayoutManager);
        listRazdel.setHasFixedSize(true);
        // The adapter gets the RecyclerView so it can track scrolling and call the load-more
        // listener.
        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 2, content, fragmentManager);
        mAdapter2.setOnLoadMoreListener(() -> {
            // More pages are requested only after the first fetch has read this listing's page
            // count and single-page flag (other listings store theirs under the same keys), and
            // only once at least one item is shown.
            if (onepage != null && listItems.size() > 0) {
                // No fetch happens on the last page: with page 3 and currentPage 3 the listener
                // does nothing.
                if (currentPage < page && !onepage) {
                    currentPage = currentPage + 1;
                    // The null entry is the loading row that onPostExecute removes before
                    // appending the new page.
                    listItems.add(null);
                    mAdapter2.setSample(listItems);
                    // Later-page tasks are not stored in task, so a view recreated during one of
                    // them reuses the items directly.
                    new AsyncTaskHelper().execute();

                }
            }
        });
        listRazdel.setAdapter(mAdapter2);
        // The first view fetches page 1. A recreated view reuses the kept items and only hides the
        // loading indicators; a first fetch still running fills the new view when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return view;
        // Only an empty list triggers a fetch of page 1, and that task is kept in task.
        if (listItems.size() == 0) task = new AsyncTaskHelper().execute();
        else {
            // The items already exist, so the indicators are hidden here instead of in
            // onPostExecute.
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE)
                gifImageView.setVisibility(View.GONE);
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE)
                numberProgressBar.setVisibility(View.GONE);
            if (listItems.size() > 0) mAdapter2.setSample(listItems);
        }
        return view;
    }

    @Override
    public void onResume() {
        // On each resume it recolours the bars, restarts the app when the stored dark-theme
        // setting differs from MainActivity.darkTheme, and sets the listing title again.
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setColorToBars();
        if (pm != null && MainActivity.darkTheme != pm.getBoolean("dark_theme", false))
            Util.getInstance().restartApp(getContext());
        if (getActivity() != null && title != null) getActivity().setTitle(title);
    }

}
