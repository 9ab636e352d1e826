/*
 * Shows a scrolling list of cycles loaded from a fixed web page. onCreateView builds the
 * RecyclerView and either reuses the rows kept in listItems or starts AsyncTaskHelper. That task
 * downloads the page through Navigator and parses the links with Jsoup into parallel title and URL
 * lists, which onPostExecute turns into RecyclerItem rows for the adapter. The task shares the
 * fragment's fields: error carries a message from the background thread to the UI thread, and the
 * adapter and progress views are read at completion time, so they belong to whichever view was
 * created last. onResume resets the title and restarts the app when the theme flag changed.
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
import com.lanvedex.app.adapter.RecyclerAdapterCycles;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class spisok_cycle extends Fragment
{
    /**
     * Set by the background task and read in onPostExecute; an empty string means no error.
     */
    public String error = "";
    public FragmentActivity content;
    public RecyclerAdapterCycles mAdapter2;
    public TextView numberProgressBar;
    public RelativeLayout gifImageView;

    /**
     * Survives view recreation, so coming back to the fragment shows the earlier rows without a
     * new download; it is filled only in onPostExecute on the UI thread.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Kept so onCreateView can tell whether a download is still running.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    public spisok_cycle() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The report item is not inflated here; it must already be in the menu, because findItem
        // would return null and setVisible would then throw.
        MenuItem item = menu.findItem(R.id.report);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_spisok_cyle, container, false);

        content = getActivity();

        if(content != null)
            content.setTitle(content.getString(R.string.spisCikls));

        // количество подключений (прогресс бар)
        numberProgressBar = view.findViewById(R.id.progressBarSpisokCycle);
        // анимация прогресс бар
        gifImageView = view.findViewById(R.id.animeSpisokCycle);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(content);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        FragmentManager mContext = content.getSupportFragmentManager();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerviewspisokcycle);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Each new view gets a new adapter, so the rows must be handed to it again below.
        mAdapter2 = new RecyclerAdapterCycles(mContext);
        recyclerView.setAdapter(mAdapter2);

        // если лист не пустой то не запускаем поток; a fetch still running fills the new view
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) return view;
        // Rows from an earlier load: hide the loading indicators and give the saved rows to the
        // new adapter instead of fetching again.
        if(listItems.size() > 0)
        {
            if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE)
                gifImageView.setVisibility(View.GONE);

            if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE)
                numberProgressBar.setVisibility(View.GONE);

            mAdapter2.setListItems(listItems);
        }
        else {
            // Reached only when no task is running and no rows exist, so a failed load, which
            // leaves listItems empty, is retried the next time the view is created.
            task = new AsyncTaskHelper().execute();
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Activity c = content;
        if(c != null)
            c.setTitle(c.getResources().getString(R.string.spisCikls));

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null)
        {
            mainActivity.setColorToBars();
        }

        // When the dark_theme value read here no longer matches MainActivity.darkTheme, the app is
        // restarted through Util.
        if(MainActivity.pm != null && MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false))
        {
            Util.getInstance().restartApp(getContext());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>>
    {
        /**
         * Filled in pairs, one title and one URL per link, so index i in both lists refers to the
         * same link.
         */
        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();

        public Element link = null;
        public String html = null;
        public final Navigator nav;

        {
            // This instance initializer runs when the task is constructed on the UI thread in
            // onCreateView, taking the Navigator for the current activity.
            nav = Navigator.getInstance(content);
        }


        @Override
        public ArrayList<String> doInBackground(String... params)
        {
            // Cleared first so a message from an earlier run is not shown again.
            error = "";
            // получаем список Циклов по ссылке
            try { html = nav.get("https://audioknigi.zone/avtory_po_alfavitu/tsikly"); } catch (Exception ignored) { }

            try
            {
                // Each failing stage, whether an empty page, no list or no li items, sets the
                // error_inte string; only an exception escaping the inner tries is logged to
                // Crashlytics and reported as error_crach.
                if(html != null && !html.isEmpty())
                {
                    //Парсим спиоск Циклов
                    try { link = Jsoup.parse(html).select("div#content > ul").first(); } catch (Exception ignored) { }
                    // если не пусто то парсим дальше
                    if(link != null)
                    {
                        try
                        {
                            Elements linkHref = link.select("li");
                            // если не пусто то парсим дальше
                            if(linkHref != null && !linkHref.isEmpty())
                            {
                                for(Element li : linkHref)
                                {
                                    Elements linkAllAuthor = li.select("a");
                                    // парсим ссылку на цикл
                                    for(Element aElement : linkAllAuthor)
                                    {
                                        if(aElement != null)
                                        {
                                            String urlAElement = aElement.attr("href");
                                            if(urlAElement.startsWith("//"))
                                                urlAElement = urlAElement.replace("//", "https://");

                                            // Each URL is stored with a trailing newline.
                                            arrayHrev.add(urlAElement+"\n");

                                            arrayTitle.add(aElement.text());
                                        }
                                    }
                                }
                            }
                            else error = content.getResources().getString(R.string.error_inte);
                        }
                        catch (Exception e) { error = content.getResources().getString(R.string.error_inte); }
                    }
                    else error = content.getResources().getString(R.string.error_inte);
                }
                else error = content.getResources().getString(R.string.error_inte);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
            }

            // The result is always null; the parsed data travel in the task's own lists instead.
            return null;
        }

        @Override
        public void onPostExecute(ArrayList<String> r)
        {
            // Runs on the UI thread after doInBackground; the indicators are hidden whether or not
            // the load succeeded.
            if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE)
                gifImageView.setVisibility(View.GONE);

            if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE)
                numberProgressBar.setVisibility(View.GONE);

            if(error != null && !error.isEmpty())
            {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try
                {
                    // Toast.getView can return null for text toasts on newer Android versions; the
                    // catch lets the toast still show, only without red text.
                    TextView view = toast.getView().findViewById(android.R.id.message);
                    if(view != null) view.setTextColor(Color.RED);
                } catch (Exception ignored) {}
                toast.show();
            }

            // Rows are built only when at least one link was parsed; otherwise the generic error
            // is shown, even if an error toast was already shown above.
            if(arrayTitle.size() > 0 && arrayHrev.size() > 0)
            {
                for(int i=0; i<arrayTitle.size(); i++)
                {
                    // A row that can't be built is skipped, and so is the next one if it can't be
                    // built either.
                    try { listItems.add(new RecyclerItem("", arrayTitle.get(i), arrayHrev.get(i))); }
                    catch (Exception e)
                    {
                        i++;
                        try { listItems.add(new RecyclerItem("", arrayTitle.get(i), arrayHrev.get(i))); }
                        catch (Exception ignored) { }
                    }
                }

                // mAdapter2 is read at this point, so if the view was recreated during the
                // download the rows go to the newest adapter.
                mAdapter2.setListItems(listItems);
            }
            else
            {
                // Replaces any earlier error text with the generic message.
                error = content.getResources().getString(R.string.error_inte);
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try
                {
                    TextView view = toast.getView().findViewById(android.R.id.message);
                    if(view != null) view.setTextColor(Color.RED);
                } catch (Exception ignored) {}
                toast.show();
            }
        }
    }
}
