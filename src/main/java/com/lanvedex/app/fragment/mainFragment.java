/*
 * Shows a list of book sections read from a website's category widget, caching them in the private
 * "my_prefs" file so later loads skip the network. onCreateView wires a vertical RecyclerView to
 * the adapter, then either reuses rows already in listItems or starts an AsyncTaskHelper on the
 * thread pool; the reload button starts another one. The task works on the fragment's own fields.
 * doInBackground fills its title and link arrays from the page or the cache, and onPostExecute
 * turns them into RecyclerItem rows with two fixed link rows added, or shows the reload button and
 * a red toast when nothing loaded.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.lanvedex.app.adapter.RecyclerAdapterRazdels;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.ThemeColors;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class mainFragment extends Fragment {
    /**
     * Stays null when getActivity() returned null in onCreateView, so each use is guarded.
     */
    public RecyclerAdapterRazdels mAdapter2;
    /**
     * Final and owned by the fragment instance, so rows survive a rebuilt view and are shown again
     * instead of fetching.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public Button buttonreload;
    public RelativeLayout gifImageView;
    /**
     * Private store that holds the cached section arrays; it is set only when an activity is
     * attached.
     */
    public SharedPreferences sPref;
    public FragmentActivity content;
    public SharedPreferences pm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Nothing is inflated here, so the report item must already be in the menu; this only
        // makes it visible.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main2, container, false);
        content = getActivity();
        pm = PreferenceManager.getDefaultSharedPreferences(content);
        if (pm != null) MainActivity.colors = ThemeColors.getColors(pm);
        buttonreload = view.findViewById(R.id.buttonReload);
        // Fallback color for the adapter when pm is null; otherwise the second entry of the theme
        // palette replaces it.
        int color = -14210504;
        if (pm != null) color = ThemeColors.getColors(pm)[1];
        if (content != null)
            sPref = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // An AsyncTask runs only once, so each tap builds a new task; the thread pool lets it run
        // alongside a task still in flight.
        buttonreload.setOnClickListener(v -> new AsyncTaskHelper().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR));
        if (content != null) content.setTitle(content.getString(R.string.book_new));
        // Clears the launcher badge count; any failure from the badge library is swallowed so view
        // creation goes on.
        try {
            if (ShortcutBadger.isBadgeCounterSupported(content)) {
                ShortcutBadger.applyCount(content, 0);
            }
        } catch (Exception ignored) {
        }
        gifImageView = view.findViewById(R.id.animation1);
        RecyclerView rez = view.findViewById(R.id.new_razdel);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(content);
        if (content != null) {
            FragmentManager fm = content.getSupportFragmentManager();
            mAdapter2 = new RecyclerAdapterRazdels(fm, color, content);
        }
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rez.setLayoutManager(mLayoutManager);
        rez.setHasFixedSize(true);
        if (mAdapter2 != null) {
            rez.setAdapter(mAdapter2);
        }
        // Non-empty only when this fragment instance built its rows earlier, as when its view is
        // destroyed and recreated; those rows are shown with no new task.
        if (listItems.size() > 0) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (mAdapter2 != null) {
                mAdapter2.setSample(listItems);
            }
            buttonreload.setVisibility(View.GONE);
        } else {
            new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        if (pm != null) {
            // When the stored dark_theme flag differs from the one the app started with, the whole
            // app restarts so the theme applies.
            boolean darkTheme = pm.getBoolean("dark_theme", false);
            if (MainActivity.darkTheme != darkTheme)
                Util.getInstance().restartApp(getContext());
        }
        if (content != null) {
            // Runs after onCreateView, so this title replaces the book_new title set there.
            content.setTitle(content.getResources().getString(R.string.app_name));
        }
    }

    /**
     * Non-static inner class so it can reach the fragment's views and lists; its String result is
     * always null, and outcomes travel through arrayTitle and arrayHrev instead.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<Void, Void, String> {
        /**
         * Parallel lists: entry i of arrayHrev is the link for entry i of arrayTitle, since both
         * are appended together.
         */
        private final ArrayList<String> arrayHrev = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();
        private final Navigator nav = Navigator.getInstance(content);
        private String error = null;
        private Element link = null;
        private String html = null;

        @Override
        public void onPreExecute() {
            if (gifImageView != null) {
                gifImageView.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Sections are downloaded only once and cached in preferences afterwards
            if (sPref != null && !sPref.contains("arrayTitle_size")) {
                // The cache key is written only by SaveSet, which runs only for more than five
                // sections, so a smaller result is never cached and the next run downloads again.
                try {
                    html = nav.get("https://audioknigi.zone/");
                } catch (Exception e2) {
                }
                try {
                    if (html != null && !html.isEmpty()) {
                        // Takes only the first list inside the categories widget; each of its li
                        // elements is one section.
                        link = Jsoup.parse(html).select("aside.widget.widget_categories > ul").first();
                        if (link != null) {
                            final ArrayList<Element> list = link.select("li");
                            if (list != null && !list.isEmpty()) {
                                for (Element el : list) {
                                    // An li without an anchor makes first() null; the exception
                                    // ends the loop at the catch below, and sections gathered
                                    // before it still reach onPostExecute but are not cached.
                                    final String p = el.select("a").first().attr("href");
                                    String revGenre = el.select("a").first().text().trim();
                                    // Two named genres are dropped, as are empty names and one
                                    // placeholder label.
                                    switch (revGenre) {
                                        case "Православие":
                                        case "Христианство":
                                            break;
                                        default:
                                            if (!revGenre.isEmpty() && !revGenre.equals("Рубрик нет")) {
                                                arrayTitle.add(revGenre);
                                                arrayHrev.add(p + "\n");
                                            }
                                    }
                                }
                                // Example: ten sections are saved under arrayTitle_0 to
                                // arrayTitle_9 and arrayHrev_0 to arrayHrev_9, while four sections
                                // are shown this time but not saved.
                                if (arrayTitle.size() > 5 && arrayHrev.size() > 5) {
                                    SaveSet(arrayTitle, "arrayTitle");
                                    SaveSet(arrayHrev, "arrayHrev");
                                }
                            } else error = content.getResources().getString(R.string.error_inte);
                        } else error = content.getResources().getString(R.string.error_inte);
                    } else {
                        error = content.getResources().getString(R.string.error_inte);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    error = content.getResources().getString(R.string.error_crach);
                }
            } else if (sPref != null) {
                try {
                    // Each cached load also clears the Book_count and NewBooks keys; failures are
                    // ignored so loading still proceeds.
                    sPref.edit().remove("Book_count").apply();
                } catch (Exception ignored) {
                }
                try {
                    sPref.edit().remove("NewBooks").apply();
                } catch (Exception ignored) {
                }
                LoadSet("arrayTitle");
                LoadSet("arrayHrev");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (arrayTitle.size() > 0 && arrayHrev.size() > 0) {
                buttonreload.setVisibility(View.GONE);
                // Another load may have filled the list already, as when reload is tapped again.
                listItems.clear();
                for (int i = 0; i < arrayTitle.size(); i++) {
                    // Fixed link rows go in before section 4 and before section 9, counting from
                    // zero. With twelve sections the list holds fourteen rows, with the link rows
                    // at positions 4 and 10; with fewer than five sections neither is added.
                    if (i == 4)
                        listItems.add(new RecyclerItem("", "Радио (приложение)", "https://play.google.com/store/apps/details?id=org.radio.app"));
                    if (i == 9)
                        listItems.add(new RecyclerItem("", "Аудиокниги на английском (приложение)", "https://play.google.com/store/apps/details?id=com.lanvedex.play"));
                    // A row that can't be built is skipped, and so is the next one if it can't be
                    // built either.
                    try {
                        listItems.add(new RecyclerItem("", arrayTitle.get(i), arrayHrev.get(i)));
                    } catch (Exception e) {
                        // Example: if row 3 throws, row 4 is tried here and the loop then moves on
                        // to 5, so the link row checked at i == 4 is passed over; an index past
                        // the end throws again and is ignored.
                        i++;
                        try {
                            listItems.add(new RecyclerItem("", arrayTitle.get(i), arrayHrev.get(i)));
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (mAdapter2 != null) {
                    mAdapter2.setSample(listItems);
                }
            } else {
                buttonreload.setVisibility(View.VISIBLE);
                // A fixed message replaces whatever error doInBackground set.
                error = "Проверьте настройки интернета или откройте другой раздел";
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    // The message text is recolored through the toast's view; any failure there is
                    // swallowed so the toast still shows.
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                toast.show();
            }
        }

        /**
         * Writes str_size, then one key per entry as str_0, str_1 and so on; for three titles that
         * is arrayTitle_size = 3 and arrayTitle_0 to arrayTitle_2, each written by its own edit
         * and apply.
         */
        private void SaveSet(ArrayList<String> array, String str) {
            sPref.edit().putInt(str + "_size", array.size()).apply();
            for (int i = 0; i < array.size(); i++) {
                sPref.edit().putString(str + "_" + i, array.get(i)).apply();
            }
        }

        /**
         * Reads only arrayHrev and arrayTitle, appending to the task's own list; a missing entry
         * key adds null, and a missing size key adds nothing.
         */
        private void LoadSet(String str) {
            if (sPref.contains(str + "_size")) {
                int size = sPref.getInt(str + "_size", 0);
                switch (str) {
                    case "arrayHrev":
                        for (int i = 0; i < size; i++) {
                            arrayHrev.add(sPref.getString(str + "_" + i, null));
                        }
                        break;
                    case "arrayTitle":
                        for (int i = 0; i < size; i++) {
                            arrayTitle.add(sPref.getString(str + "_" + i, null));
                        }
                        break;
                }
            }
        }
    }
}
