/*
 * Shows authors from a website's alphabetical index, grouped under one-letter headers, with a
 * search box that filters the adapter. onCreateView builds the SearchView and RecyclerView. It
 * then starts AsyncTaskHelper, shows rows already in data, or returns early while a started task
 * is still running. The task parses the page into header items (type 0) and author items (type 1)
 * appended to data, recording any failure text in error. onPostExecute hides both loading
 * indicators and hands data to the adapter, or shows red toasts.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.MyExpandableListAdapter;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class spisok_autor extends Fragment {
    /**
     * Owned by the fragment instance and filled on the task's background thread; it outlives a
     * rebuilt view, so onCreateView shows it again without fetching.
     */
    public final List<MyExpandableListAdapter.Item> data = new ArrayList<>();
    public FragmentActivity content;
    public MyExpandableListAdapter myExpandableListAdapter;
    /**
     * Starts empty; onPostExecute treats any non-empty value as a failure to report.
     */
    public String error = "";
    public SearchView searchView;
    public TextView numberProgressBar;
    public RelativeLayout gifImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
    // Skips the first query change event so the initial empty query does not filter
    public int onestart = 0;
    /**
     * Holds the last started fetch so that a view rebuilt while it runs does not start a second
     * one.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spisok_autor, container, false);
        content = getActivity();
        if (content != null) {
            content.setTitle(content.getString(R.string.spisok_autor));
        }
        searchView = view.findViewById(R.id.search_list);
        searchView.setQueryHint("Имя автора");
        // Tapping anywhere on the search view expands it, not just the icon.
        searchView.setOnClickListener(v-> searchView.setIconified(false));

        numberProgressBar = view.findViewById(R.id.progressBarSpisokAutor);
        gifImageView = view.findViewById(R.id.animeSpisok);
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(content);
        mLayoutManager2.setOrientation(RecyclerView.VERTICAL);
        FragmentManager fm = content.getSupportFragmentManager();
        RecyclerView recyclerview = view.findViewById(R.id.recyclerviewspisok);
        recyclerview.setLayoutManager(mLayoutManager2);
        recyclerview.setHasFixedSize(true);
        myExpandableListAdapter = new MyExpandableListAdapter(fm);
        recyclerview.setAdapter(myExpandableListAdapter);
        // The listener is attached only after this reset, so clearing the query does not reach it.
        searchView.setQuery("",false);
        searchView.clearFocus();
        // Reset for each new view, because the counter lives on the fragment instance and outlives
        // the previous view.
        onestart = 0;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default; filtering
                // happens on each change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (onestart > 0) {
                    try {
                        // Filter errors are swallowed so typing never fails; returning true marks
                        // the change as handled.
                        myExpandableListAdapter.getFilter().filter(newText);
                    } catch (Exception ignored) {
                    }
                } else onestart++;
                return true;
            }
        });
        // Empty data means nothing has loaded yet. Otherwise earlier results are shown directly
        // and both loading indicators are hidden. A fetch still running fills data and hands it
        // to the new view's adapter when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return view;
        // The default execute() queues the task on AsyncTask's serial executor.
        if (data.size() == 0) {
            task = new AsyncTaskHelper().execute();
        } else {
            Activity activity = content;
            activity.setTitle(activity.getString(R.string.spisok_autor));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (data.size() > 0) {
                myExpandableListAdapter.setSample(data);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (content != null) {
            // Runs after onCreateView, so this spisAutors title replaces the spisok_autor title
            // set there.
            content.setTitle(content.getResources().getString(R.string.spisAutors));
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.setColorToBars();
        // Reads the preferences held statically on MainActivity; a changed dark_theme flag
        // restarts the app.
        if (MainActivity.pm != null) {
            boolean darkTheme = MainActivity.pm.getBoolean("dark_theme", false);
            if (MainActivity.darkTheme != darkTheme)
                Util.getInstance().restartApp(getContext());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        private final Navigator nav = Navigator.getInstance(content);
        private Element link = null;
        private String html = null;

        /**
         * The argument is unused and the result is always null; outcomes reach onPostExecute
         * through data and error.
         */
        @Override
        protected ArrayList<String> doInBackground(String... voids) {
            try {
                // A failed download is swallowed, leaving html null so that error_inte is recorded
                // below.
                html = nav.get("https://audioknigi.zone/avtory_po_alfavitu");
            } catch (Exception ignored) {
            }
            try {
                if (html != null && !html.isEmpty()) {
                    try {
                        link = Jsoup.parse(html).select("div#catalog").first();
                    } catch (Exception ignored) {
                    }
                    if (link != null) {
                        try {
                            // Authors come from the columns inside the first catalog block, one
                            // per p element, each taken from that element's first anchor.
                            final ArrayList<Element> list = link.select("div.column");
                            if (list != null && !list.isEmpty()) {
                                // Placeholder that never equals a first letter, so the first author gets a header
                                String pred = "kjhkjhkjh";
                                for (Element element : list) {
                                    Elements li = element.select("p");
                                    for (Element elementLi : li) {
                                        // A p with no anchor makes this null, and the next line's
                                        // exception lands in the catch below, ending the parse
                                        // with error set and the authors gathered so far left in
                                        // data.
                                        elementLi = elementLi.select("a").first();
                                        if (!elementLi.ownText().isEmpty()) {
                                            // Compares the first character case-sensitively with
                                            // the previous one. Example: Agatha, Alan, Boris yield
                                            // header A, Agatha, Alan, header B, Boris; an author
                                            // starting with A who comes after B gets a second A
                                            // header.
                                            String fBukva = elementLi.ownText().substring(0, 1);
                                            if (!fBukva.equals(pred)) {
                                                pred = fBukva;
                                                // A header row has an empty link, and the author row
                                                // that starts its group follows at once.
                                                data.add(new MyExpandableListAdapter.Item(
                                                        0,
                                                        fBukva, ""));
                                                data.add(new MyExpandableListAdapter.Item(
                                                        1,
                                                        elementLi.ownText(),
                                                        elementLi.attr("href")));
                                            } else {
                                                data.add(new MyExpandableListAdapter.Item(
                                                        1,
                                                        elementLi.ownText(),
                                                        elementLi.attr("href")));
                                            }
                                        }
                                    }
                                }
                            } else
                                error = content.getResources().getString(R.string.error_inte);
                        } catch (Exception ignored) {
                            error = content.getResources().getString(R.string.error_inte);
                        }
                    } else error = content.getResources().getString(R.string.error_inte);
                } else {
                    error = content.getResources().getString(R.string.error_inte);
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            // After a partial parse, data is non-empty, so the error is not shown and the partial
            // list appears.
            if (!error.isEmpty() && data.size() == 0) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                toast.show();
            }
            if (data.size() > 0) {
                myExpandableListAdapter.setSample(data);
            } else {
                // With no data this branch runs even after the toast above, so a failed load
                // queues two toasts, the second always with error_inte.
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
}
