/*
 * Shows a list of top-rated books scraped from a web page, in a RecyclerView. On the first view
 * creation, onCreateView starts AsyncTaskHelper, which downloads the page through Navigator and
 * parses each sidebar entry with Jsoup into parallel lists. onPostExecute then joins those lists
 * into RecyclerItem rows, hides the loading views and shows a red toast on error. The rows are
 * kept in listItems on the fragment instance, so a rebuilt view reuses them without fetching
 * again. The task and the fragment share the error, http, view and adapter fields, and
 * onPostExecute reads whichever values are current when it runs.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ListTopBooks extends Fragment {

    /**
     * Loading layout shown while the fetch runs; it is hidden either in onPostExecute or when
     * retained rows are handed to the adapter.
     */
    public RelativeLayout gifImageView;

    public RecyclerAdapterBooks mAdapter2;
    public FragmentActivity content;

    /**
     * Written by the background task, which clears it at the start of each run, and read in
     * onPostExecute, where a non-empty value triggers a toast.
     */
    public String error= "";

    /**
     * Rows built by the last fetch. If the list is empty, onCreateView starts a new fetch;
     * otherwise it passes these rows to the new adapter.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Page address, assigned in onCreateView before the task starts; doInBackground reads it for
     * the request and attaches it to Crashlytics reports.
     */
    public String http;

    public TextView numberProgressBar;
    /**
     * Last fetch started; onCreateView checks its status so a second fetch is not started while
     * one is still running.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must already hold the report item from the activity; this only makes it
        // visible.
        MenuItem m= menu.findItem(R.id.report);
        m.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_new_books, container, false);

        content = getActivity();
        if (content != null) {
            content.setTitle(content.getString(R.string.spisTop));
        }
        TextView but = rootView.findViewById(R.id.textViewTop3);
        // The shared layout contains this view, but the top list has no use for it.
        but.setVisibility(View.GONE);

        numberProgressBar = rootView.findViewById(R.id.progressBarJurnal);
        http = "https://audioknigi.zone/";
        gifImageView= rootView.findViewById(R.id.animeListnewbook);

        final RecyclerView recyclerView = rootView.findViewById(R.id.detail_razdel_new);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(content);
        FragmentManager fm = content.getSupportFragmentManager();
        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter receives the RecyclerView, the activity and its fragment manager, and is
        // recreated with every view.
        mAdapter2 = new RecyclerAdapterBooks(recyclerView, 14, content, fm);
        recyclerView.setAdapter(mAdapter2);



        // Fetch only on the first view creation. A rebuilt view, for example after returning from
        // the back stack, hands the retained rows straight to the adapter; a first fetch still
        // running fills the new view when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return rootView;
        // An empty list also occurs after a finished fetch that produced no rows, so coming back
        // to the fragment then tries again.
        if (listItems.size() == 0) {
            task = new AsyncTaskHelper().execute();
        } else {
                // Repeats the UI steps of onPostExecute for rows that already exist.
                content.setTitle(content.getString(R.string.spisTop));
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
        // Reapplies the title and bar colours each time the fragment comes back to the foreground.
        content.setTitle(content.getString(R.string.spisTop));
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        // Restarts the app when the stored dark_theme preference (default false) no longer matches
        // the theme flag in MainActivity, e.g. after the setting was changed elsewhere.
        if (MainActivity.pm != null && MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }

    /**
     * The task is a non-static inner class because it reads and writes the fragment's fields
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Parallel lists: each scraped element appends exactly one entry to each list, with a
         * default in its catch, so index i in every list describes the same book.
         */
        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        public final ArrayList<String> arrayHrefImage = new ArrayList<>();
        public final ArrayList<String> arrayPlus = new ArrayList<>();
        public final ArrayList<String> arrayKratkoe = new ArrayList<>();
        public final ArrayList<String> arrayId = new ArrayList<>();

        public Elements link = null;
        public String html = null;

        public final Navigator nav;

        AsyncTaskHelper(){
            // Built from the activity on the UI thread when the task is constructed, before
            // execute runs.
            nav = Navigator.getInstance(content);
        }

        @Override
        public ArrayList<String> doInBackground(String... params) {
            // Clears any message left by an earlier run.
            error = "";
            String t = http.trim();
            try {
                // Any network exception leaves html null, and the next check reports that as a
                // connection error.
                html = nav.get(t);
            } catch (Exception ignored) {
            }
            try {
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.error_inte);
                } else {
                    // Scrape HTML
                    try {
                        Document document = Jsoup.parse(html);
                        // Picks the like-button list items inside the element with id secondary; a
                        // parse failure leaves link null, which is treated like an empty result.
                        link = document.select("div#secondary").select("li.likebtn-mlw-item");
                    } catch (Exception ignored) {
                    }

                    if (link == null || link.isEmpty()) {
                        error = content.getResources().getString(R.string.error_inte);
                    } else {
                        try {
                            for (Element e : link) {
                                try {
                                    // Strips the prefix from the element id, e.g. "post-123"
                                    // becomes "123".
                                    arrayId.add(e.attr("id").replace("post-", "").trim());
                                } catch (Exception ignored) {
                                    arrayId.add("");
                                }

                                try {
                                    // Likes count with its brackets removed, e.g. "(42)" becomes
                                    // "42". If the span is missing, first() returns null, text()
                                    // throws, and "0" is stored instead.
                                    arrayPlus.add(e.select("a > div.likebtn-mlw-title > span.likebtn-item-likes")
                                            .first()
                                            .text()
                                            .replaceAll("\\(", "")
                                            .replaceAll("\\)", "")
                                            .trim());
                                } catch (Exception ignored) {
                                    arrayPlus.add("0");
                                }

                                try {
                                    // ownText keeps only the title div's direct text, so the
                                    // nested likes span is not included.
                                    arrayTitle.add(e.select("a > div.likebtn-mlw-title").first().ownText());
                                } catch (Exception ignored) {
                                    arrayTitle.add("");
                                }

                                try {
                                    arrayHrev.add(e.select("a").first().attr("href"));
                                } catch (Exception ignored) {
                                    arrayHrev.add("");
                                }

                                // Image address lookup order: src first, then data-cfsrc if src is
                                // empty, then srcset if both are empty. Example: an img with only
                                // data-cfsrc="a.jpg" yields "" from src, so the second block takes
                                // "a.jpg".
                                String post_thumbnail;
                                try {
                                    post_thumbnail = e.select("a > img").attr("src");
                                } catch (Exception e2) {
                                    try {
                                        post_thumbnail = e.select("a > img").attr("data-cfsrc");
                                    } catch (Exception e1) {
                                        post_thumbnail = "";
                                    }
                                }

                                if (post_thumbnail != null && post_thumbnail.isEmpty()) {
                                    try {
                                        post_thumbnail = e.select("a > img").attr("data-cfsrc");
                                    } catch (Exception e2) {
                                        try {
                                            post_thumbnail = e.select("a > img").attr("src");
                                        } catch (Exception e1) {
                                            post_thumbnail = "";
                                        }
                                    }
                                }

                                if (post_thumbnail == null) {
                                    try {
                                        post_thumbnail = e.select("a > img").attr("src");
                                    } catch (Exception e2) {
                                        try {
                                            post_thumbnail = e.select("a > img").attr("data-cfsrc");
                                        } catch (Exception e1) {
                                            post_thumbnail = "";
                                        }
                                    }
                                }

                                // Last resort; the whole srcset value is stored as it stands.
                                if (post_thumbnail == null || post_thumbnail.isEmpty()) {
                                    try {
                                        post_thumbnail = e.select("a > img").attr("srcset");
                                    } catch (Exception e2) {
                                        try {
                                            post_thumbnail = e.select("a > img").attr("src");
                                        } catch (Exception e1) {
                                            post_thumbnail = "";
                                        }
                                    }
                                }

                                try {
                                    if (TextUtils.isEmpty(post_thumbnail)) {
                                        arrayHrefImage.add("");
                                    } else {
                                        if (post_thumbnail.startsWith("//")) {
                                            post_thumbnail = post_thumbnail.replace("//", "https://");
                                        }
                                        // Percent-escapes are decoded as UTF-8, e.g. "%20" becomes
                                        // a space; if decoding throws, an empty address is stored.
                                        arrayHrefImage.add(URLDecoder.decode(post_thumbnail, "UTF-8"));
                                    }
                                } catch (Exception ignored) {
                                    arrayHrefImage.add("");
                                }

                                try {
                                    arrayKratkoe.add(e.select("div.likebtn-mlw-excerpt").first().text());
                                } catch (Exception ignored) {
                                    arrayKratkoe.add("");
                                }
                            }
                        } catch (Exception ex) {
                            // Errors outside the per-field catches are logged together with the
                            // page address; entries appended before the error are kept.
                            Crashlytics.logException(ex);
                            Crashlytics.setString("TITLE", http);
                        }
                    }
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                Crashlytics.setString("TITLE", http);
                // Failures outside scraping, such as resource lookup, replace any earlier message
                // with the crash message.
                error = content.getResources().getString(R.string.error_crach);
            }

            // onPostExecute ignores this argument and reads the task's own lists directly.
            return arrayHrefImage;
        }

        @Override
        public void onPostExecute(ArrayList<String> list) {
            // Runs on the UI thread and uses the current view and adapter fields, so a view
            // rebuilt during the fetch is the one that gets updated.
            content.setTitle(content.getString(R.string.spisTop));

            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            // The red colour is applied only if the toast still has a view; getView returns null
            // for text toasts on newer Android versions, and then the default colour stays.
            if (error != null && !error.isEmpty()) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView textView = toast.getView().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }

            // Every element adds a title, so this is true whenever at least one element was
            // scraped.
            if (arrayTitle.size() > 0) {
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Titles containing any of these words are left out of the list
                        if (arrayTitle.get(i).contains("Гринцевич")
                                || arrayTitle.get(i).contains("Оргин")
                                || arrayTitle.get(i).contains("Кароль")) {
                            continue;
                        }
                        // Arguments in order: id, excerpt, likes, image, link and title, all taken
                        // from index i.
                        listItems.add(new RecyclerItem(
                                arrayId.get(i),
                                arrayKratkoe.get(i),
                                arrayPlus.get(i),
                                arrayHrefImage.get(i),
                                arrayHrev.get(i),
                                arrayTitle.get(i)));
                    } catch (Exception e) {
                        // A row that throws is logged and skipped, and the loop continues with the
                        // next one.
                        Crashlytics.logException(e);
                    }
                }
                // The whole accumulated list goes to the adapter in a single call.
                mAdapter2.setSample(listItems);
            } else {
                // With no rows, this toast appears even if the error toast above was already
                // shown.
                error = content.getResources().getString(R.string.error_inte);
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView textView = toast.getView().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
        }
    }
}
