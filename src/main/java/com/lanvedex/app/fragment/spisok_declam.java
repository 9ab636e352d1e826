/*
 * Shows a searchable list of readers, grouped by first letter and scraped from a web page.
 * onCreateView builds the RecyclerView and adapter, and starts AsyncTaskHelper when no items are
 * loaded. The task downloads the page through Navigator on a background thread and uses Jsoup to
 * parse it into header and entry items, which it appends to the shared data list. onPostExecute
 * then hides the progress views and either passes data to the adapter or shows an error toast.
 * Because data, error and task live on the fragment rather than the view, a rebuilt view reuses
 * loaded items instead of fetching again.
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class spisok_declam extends Fragment {
    public FragmentActivity content;
    public TextView numberProgressBar;
    public RelativeLayout gifImageView;
    public MyExpandableListAdapter myExpandableListAdapter;
    /**
     * An empty string means no failure so far; the background task stores a localized message here
     * and onPostExecute reads it.
     */
    public String error = "";
    /**
     * A flat list in which type 0 items are letter headers with an empty link and type 1 items are
     * names with their href; the task fills it and later views reuse it.
     */
    public final List<MyExpandableListAdapter.Item> data = new ArrayList<>();
    /**
     * Counts text-change callbacks so the first one after the view is built is skipped instead of
     * filtering.
     */
    public int onestart = 0;
    /**
     * Kept so a rebuilt view can tell whether a fetch is still running and avoid starting a second
     * one.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;
    public SearchView searchView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Assumes the activity's menu already holds the report item; this fragment only makes it
        // visible.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_spisok_autor, container, false);
        content = getActivity();
        if (content != null) content.setTitle(content.getString(R.string.spisDecala));
        searchView = v.findViewById(R.id.search_list);
        searchView.setQueryHint("Имя чтеца");
        searchView.setOnClickListener(view -> searchView.setIconified(false));
        numberProgressBar = v.findViewById(R.id.progressBarSpisokAutor);
        gifImageView = v.findViewById(R.id.animeSpisok);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(content);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        FragmentManager manager = content.getSupportFragmentManager();
        RecyclerView recyclerView = v.findViewById(R.id.recyclerviewspisok);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        myExpandableListAdapter = new MyExpandableListAdapter(manager);
        recyclerView.setAdapter(myExpandableListAdapter);
        // Resets the query and the skip counter each time the view is built, so the adapter starts
        // unfiltered.
        searchView.setQuery("",false);
        searchView.clearFocus();
        onestart = 0;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                if (onestart>0){
                    try {
                        // Filtering is delegated to the adapter's Filter, and any exception is
                        // swallowed so typing cannot crash the screen.
                        myExpandableListAdapter.getFilter().filter(newText);
                    }catch (Exception e){
                    }
                }else
                {
                    onestart++;
                }
                return true;
            }
        });
        // Fetch only when nothing is loaded yet. Otherwise hide the progress views and hand the
        // existing items straight to the adapter. A fetch still running fills data and hands it
        // to the new view's adapter when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return v;
        // Example: on first open, task is null and data is empty, so a fetch starts. After a
        // rotation with a finished task and 40 loaded items, the else branch shows them at once.
        if (data.size()==0) task = new AsyncTaskHelper().execute();
        else {
            content.setTitle(content.getString(R.string.spisDecala));
            if (gifImageView!=null && gifImageView.getVisibility()==View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (numberProgressBar!=null && numberProgressBar.getVisibility()==View.VISIBLE) numberProgressBar.setVisibility(View.GONE);
            if (data.size()>0) myExpandableListAdapter.setSample(data);
        }
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume because the activity title is shared with other
        // screens.
        if (content!=null) content.setTitle(content.getResources().getString(R.string.spisDecala));
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity!=null) mainActivity.setColorToBars();
        // Compares the theme flag cached in MainActivity with the stored dark_theme preference,
        // which defaults to false; if they differ, the app restarts so the new theme takes effect.
        if (MainActivity.pm != null) if (MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)) Util.getInstance().restartApp(getContext());
    }
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        public Element link = null;
        public String html = null;
        /**
         * Obtained when the task is constructed on the UI thread, using the activity captured in
         * onCreateView.
         */
        public final Navigator nav = Navigator.getInstance(content);

        public ArrayList<String> doInBackground(String... emotion) {
            try {
                // Any failure leaves html null, which leads to the error_inte branch below.
                html = nav.get("https://audioknigi.zone/readers");
            } catch (Exception ignored) { }
            try {
                if (html!=null && !html.isEmpty()){
                    try {
                        Document doc = Jsoup.parse(html);
                        // Only the first div with id catalog is used; if none is found, link stays
                        // null and an error is recorded.
                        link = doc.select("div#catalog").first();
                    } catch (Exception ignored) {  }
                    if (link!=null){
                        try {
                            // Each column holds paragraphs whose first anchor carries a reader
                            // name and link.
                            ArrayList<Element> list = link.select("div.column");
                            if (list!=null && !list.isEmpty()){
                                // placeholder that never equals a first letter, so the first name opens a group
                                String startStr = "kjhkjhkjh";
                                for(Element el :list) {
                                    Elements td = el.select("p");
                                    for (Element ee : td){
                                        Element elem = ee.select("a").first();
                                        if (!elem.ownText().isEmpty()){
                                            // A header is added whenever the first character
                                            // differs from the previous name's, and the comparison
                                            // is case-sensitive. Example: Anna, Alex, Boris gives
                                            // header A, Anna, Alex, header B, Boris. A letter that
                                            // reappears later gets a second header.
                                            if (!elem.ownText().substring(0,1).equals(startStr)){
                                                startStr = elem.ownText().substring(0,1);
                                                data.add(new MyExpandableListAdapter.Item(0,startStr,""));
                                                data.add(new MyExpandableListAdapter.Item(1,elem.ownText(),elem.attr("href")));
                                            }else{
                                                data.add(new MyExpandableListAdapter.Item(1,elem.ownText(),elem.attr("href")));
                                            }
                                        }
                                    }
                                }
                            }else error = content.getResources().getString(R.string.error_inte);
                        }catch (Exception ignored){
                            // Parsing failures use the same error_inte message as a missing page
                            // or catalog.
                            error = content.getResources().getString(R.string.error_inte);
                        }
                    }else error = content.getResources().getString(R.string.error_inte);
                }else error = content.getResources().getString(R.string.error_inte);
            }catch (Exception e){
                // Unexpected errors are reported to Crashlytics and get the separate error_crach
                // message.
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
            }
            return null;
        }
        public void onPostExecute(ArrayList<String> somestr) {
            if (gifImageView!=null && gifImageView.getVisibility()==View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (numberProgressBar!=null && numberProgressBar.getVisibility()==View.VISIBLE) numberProgressBar.setVisibility(View.GONE);
            // The error toast appears only when nothing was loaded; partial data with an error
            // still shows the list.
            if (!error.isEmpty() && data.size()==0){
                Toast toast = Toast.makeText(content,error,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try{
                    // getView can return null for text toasts on newer Android versions, so the
                    // red recolor is wrapped in a try block and may silently not happen.
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v!=null) v.setTextColor(Color.RED);
                }catch (Exception ignored){}
                toast.show();
            }
            // Loaded items go to the adapter; otherwise the error_inte message is stored and
            // toasted.
            if (data.size()>0) myExpandableListAdapter.setSample(data); else {
                error = content.getResources().getString(R.string.error_inte);
                Toast toast = Toast.makeText(content,error,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try{
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v!=null) v.setTextColor(Color.RED);
                }catch (Exception ignored){}
                toast.show();
            }
        }
    }
}
