/*
 * Shows the books of one series or cycle. The fragment reads a page address and a title from its
 * arguments, downloads the page off the main thread through Navigator, and parses the article's
 * ordered and unordered lists with Jsoup into three parallel lists of titles, links and ids. The
 * background task writes only fragment fields and returns null on every path; onPostExecute turns
 * those fields into RecyclerItem rows for RecyclerAdapterCyclesItem. Because the rows stay in
 * fragment fields, onCreateView re-binds them to a new view and starts a download only when no
 * rows exist and no task is running.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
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

import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerAdapterCyclesItem;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Navigator;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class spisok_cycle_item extends Fragment {
    /**
     * Parallel lists: index i in arrayTitle, arrayHrev and arrayId describes one row, so every
     * parse step adds to all three together. Header rows carry an empty href and id.
     */
    public ArrayList<String> arrayTitle = new ArrayList<>();
    public ArrayList<String> arrayHrev = new ArrayList<>();
    public ArrayList<String> arrayId = new ArrayList<>();
    public FragmentActivity content;
    /**
     * Set by the background task and read in onPostExecute; an empty string means no error.
     */
    public String error = "";
    /**
     * Final and held by the fragment, so rows built once survive a rebuilt view. onPostExecute
     * appends to it.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public TextView numberProgressBar;
    public RecyclerAdapterCyclesItem mAdapter2;
    public RelativeLayout gifImageView;
    /**
     * Kept so onCreateView can tell whether a download is still in flight.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;


    /**
     * Page address and screen title, taken from the "href" and "title" arguments. Both stay empty
     * strings when the fragment has no arguments.
     */
    public String http ="";
    public String title ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shows a report action that the host menu must already contain. findItem returns null
        // when the menu lacks that id.
        MenuItem mnu = menu.findItem(R.id.report);
        mnu.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spisok_cyle, container, false);
        content = getActivity();
        if(content != null) {
            Bundle bundle = this.getArguments();
            if(bundle != null) {
                http = bundle.getString("href");
                title = bundle.getString("title");
                content.setTitle(title);
            }
        }
        numberProgressBar = view.findViewById(R.id.progressBarSpisokCycle);
        gifImageView = view.findViewById(R.id.animeSpisokCycle);

        LinearLayoutManager llm = new LinearLayoutManager(content);
        llm.setOrientation(RecyclerView.VERTICAL);
        FragmentManager fm = content.getSupportFragmentManager();
        RecyclerView recyclerview = view.findViewById(R.id.recyclerviewspisokcycle);
        recyclerview.setLayoutManager(llm);
        // The list's own size does not depend on its contents, so RecyclerView can skip relaying
        // out itself when items change.
        recyclerview.setHasFixedSize(true);

        llm.setOrientation(RecyclerView.VERTICAL);
        mAdapter2 = new RecyclerAdapterCyclesItem(fm,content);

        recyclerview.setAdapter(mAdapter2);
        // The fields outlive the view, so a view rebuilt on the same fragment instance reuses the
        // parsed rows instead of fetching again; a fetch still running fills the new view.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return view;
        // Rows exist only after a finished run on this fragment instance. Hiding the loading views
        // here matches what onPostExecute does after a download.
        if (listItems.size() > 0) { // при повороте

            if (gifImageView != null) {
                if(gifImageView.getVisibility() == View.VISIBLE) {
                    gifImageView.setVisibility(View.GONE);
                }
            }
            if (numberProgressBar != null) {
                if(numberProgressBar.getVisibility() == View.VISIBLE) {
                    numberProgressBar.setVisibility(View.GONE);
                }
            }
            mAdapter2.setListItems(listItems, arrayTitle, arrayHrev);
        } else { // только при запуске
            // Runs with no arguments; doInBackground ignores its parameters and reads the address
            // from the http field.
            task = new AsyncTaskHelper().execute();
        }

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(this.content != null) {
            // Sets the activity title again each time this fragment resumes.
            this.content.setTitle(title);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        public Element link=null;
        public String html = null;
        /**
         * Obtained when the task is constructed, using the activity the fragment holds at that
         * moment.
         */
        public final Navigator nav = Navigator.getInstance(content);

        @Override
        public void onPreExecute() {
            try {
                // Drops titles, hrefs and ids from a previous run so a reload does not append to
                // old rows.
                if (arrayHrev != null && !arrayHrev.isEmpty() && arrayTitle != null && !arrayTitle.isEmpty()) {
                    try {
                        arrayTitle.clear();
                    } catch (Exception ignored) {
                    }
                    // arrayId is cleared together with the other two lists so all three keep equal
                    // length.
                    arrayHrev.clear();
                    arrayId.clear();
                }
            } catch (Exception ignored){
            }
            super.onPreExecute();
        }

        @Override
        public ArrayList<String> doInBackground(String... urls) {
            // Reset on each run so a message from an earlier run is not shown again.
            error = "";
            try {
                // A failing download is swallowed here and caught by the null or empty check
                // below.
                html = nav.get(http);
            } catch (Exception ignored) {
            }
            try {
                if (html == null  || html.isEmpty()) {
                    error = content.getResources().getString(R.string.error_inte);
                    return null;
                }
            }catch (Exception e){
                // Reached if building the message throws, for example while reading resources. The
                // exception is logged to Crashlytics and the generic crash message is used.
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
                return null;
            }
            try {
                Document ht = Jsoup.parse(html);
                // Only the first div with id main is used. A parse failure leaves link null, and
                // the next check reports it.
                link = ht.select("div#main").first();
            } catch (Exception ignored) {
            }

            try {
                if (link == null) {
                    error = content.getResources().getString(R.string.error_inte);
                    return null;
                }
            }catch (Exception e){
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
                return null;
            }
            try {
                // This local Element shadows the activity field of the same name for the rest of
                // the try block. A missing article body returns with error still empty, and
                // onPostExecute then shows its own message when the lists hold no rows.
                Element content =  link.select("div#primary > div#content > article > div.entry-content").first();
                if (content == null){
                    return null;
                }
                ArrayList<Element> element = content.select("ol");
                ArrayList<Element> elements = content.select("ul");
                // Chooses the layout. A body with ordered lists and no unordered list takes the
                // first branch. Any unordered list sends the body to the second branch, where an
                // ol is read only when it directly follows a ul. For example, a body with two ol
                // and one ul goes to the second branch.
                if (element != null && element.size() > 0 && elements.isEmpty()){
                    // только вариант когда <ol></ol>
                    for (Element el: element) {
                        try {
                            // The element just before each list becomes a header row. Its
                            // non-empty text is used, with a colon and space appended unless it
                            // already ends in a colon: "Books" gives "Books: ", "Books:" stays as
                            // is. Empty text gives the default series header. A list with no
                            // previous sibling gets no header.
                            Element previous = el.previousElementSibling();
                            if (previous != null){
                                if (!previous.text().isEmpty() || previous.text().toLowerCase().contains("серия") || previous.text().toLowerCase().contains("книги") || previous.text().toLowerCase().contains("серии") || previous.text().toLowerCase().contains("цикл")){
                                    if (previous.text().endsWith(":")) {
                                        arrayTitle.add(previous.text());
                                        arrayHrev.add("");
                                        arrayId.add("");
                                    } else {
                                        arrayTitle.add(previous.text() + ": ");
                                        arrayHrev.add("");
                                        arrayId.add("");
                                    }
                                } else {
                                    if (element.size() >= 1) {
                                        arrayTitle.add("Серия/Цикл: ");
                                        arrayHrev.add("");
                                        arrayId.add("");
                                    }
                                }
                            }
                        }catch (Exception ignored){

                        }
                        try {
                            // Each li becomes a row titled by its full text, including the text of
                            // any links inside it.
                            ArrayList<Element> eliments = el.select("li");
                            if (!eliments.isEmpty()) {
                                for (Element elIn : eliments) {
                                    arrayTitle.add(elIn.text());
                                    if (elIn.select("a") != null) {
                                        // Elements.attr reads the first matched anchor that has an
                                        // href. An li without one still gets a row with an empty
                                        // href and id, which keeps the three lists aligned.
                                        if (!elIn.select("a").attr("href").isEmpty()) {
                                            String link = elIn.select("a").attr("href");
                                            // An href starting with two slashes gets the https
                                            // scheme by replacing those slashes.
                                            if (link.startsWith("//")) {
                                                link = link.replace("//", "https://");
                                            }
                                            // The stored href and id both end in a newline. The id
                                            // is the href with the site's fixed query prefix
                                            // removed and then trimmed, so that prefix followed by
                                            // 123 gives the id 123 plus a newline. An href of any
                                            // other form stays whole.
                                            arrayHrev.add(link + "\n");
                                            arrayId.add(link.replace("https://audioknigi.zone/?p=", "").trim() + "\n");
                                        } else {
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        }
                                    } else {
                                        arrayHrev.add("");
                                        arrayId.add("");
                                    }
                                }
                            }
                        }catch (Exception ignored){

                        }

                    }
                } else if (elements != null && elements.size() > 0) {
                    // только вариант когда <ul></ul>
                    for (Element el: elements) {
                        try {
                            // An ol placed directly after this ul supplies rows here, and the ul's
                            // own items are still read below. When no ol follows, the element
                            // before the ul supplies a header row instead.
                            Element profileElement = el.nextElementSibling();
                            if (profileElement != null && profileElement.is("ol")) {
                                ArrayList<Element> eliments = profileElement.select("li");
                                if (!eliments.isEmpty()) {
                                    for (Element elIn : eliments) {
                                        arrayTitle.add(elIn.text());
                                        if (elIn.select("a") != null) {
                                            if (!elIn.select("a").attr("href").isEmpty()) {
                                                String link = elIn.select("a").attr("href");
                                                if (link.startsWith("//")) {
                                                    link = link.replace("//", "https://");
                                                }
                                                arrayHrev.add(link + "\n");
                                                arrayId.add(link.replace("https://audioknigi.zone/?p=", "").trim() + "\n");
                                            } else {
                                                arrayHrev.add("");
                                                arrayId.add("");
                                            }
                                        } else {
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        }
                                    }
                                }
                            } else {
                                // Same header rule as in the ordered-list branch.
                                Element previous = el.previousElementSibling();
                                if (previous != null) {
                                    if (!previous.text().isEmpty() || previous.text().toLowerCase().contains("серия") || previous.text().toLowerCase().contains("книги") || previous.text().toLowerCase().contains("серии") || previous.text().toLowerCase().contains("цикл")) {
                                        if (previous.text().endsWith(":")) {
                                            arrayTitle.add(previous.text());
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        } else {
                                            arrayTitle.add(previous.text() + ": ");
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        }
                                    } else {
                                        if (elements.size() >= 1) {
                                            arrayTitle.add("Серия/Цикл: ");
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored){

                        }
                        //элементы
                        try {
                            // The ul's own li items become rows whether or not an ol followed,
                            // after any rows from that ol.
                            ArrayList<Element> eliments = el.select("li");
                            if (!eliments.isEmpty()) {
                                for (Element elIn : eliments) {
                                    arrayTitle.add(elIn.text());
                                    if (elIn.select("a") != null) {
                                        if (!elIn.select("a").attr("href").isEmpty()) {
                                            String link = elIn.select("a").attr("href");
                                            if (link.startsWith("//")) {
                                                link = link.replace("//", "https://");
                                            }
                                            arrayHrev.add(link + "\n");
                                            arrayId.add(link.replace("https://audioknigi.zone/?p=", "").trim() + "\n");
                                        } else {
                                            arrayHrev.add("");
                                            arrayId.add("");
                                        }
                                    } else {
                                        arrayHrev.add("");
                                        arrayId.add("");
                                    }
                                }
                            }
                        } catch (Exception ignored){

                        }
                    }
                } else {
                    // Neither list type was found; this literal message is used instead of a
                    // resource string.
                    error = "Нет данных!";
                    return null;
                }
                // Successful parsing also returns null, because the rows live in the fields.
                return null;
            } catch (Exception ignored){
            }
            // Reached only when the parsing block threw, which is reported as a network error.
            try {
                error = content.getResources().getString(R.string.error_inte);
                return null;
            }catch (Exception e){
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
                return null;
            }


        }
        /**
         * Runs on the main thread after doInBackground. It hides the loading views, shows any
         * error, and builds rows from the parallel lists; result is always null and is not read.
         */
        public void onPostExecute(final ArrayList<String> result) {
            if(gifImageView != null) {
                if(gifImageView.getVisibility() == View.VISIBLE) {
                    gifImageView.setVisibility(View.GONE);
                }
            }
            if(numberProgressBar != null) {
                if(numberProgressBar.getVisibility() == View.VISIBLE) {
                    numberProgressBar.setVisibility(View.GONE);
                }
            }
            if(error!= null && !error.isEmpty()){
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    // Tinting the message red needs the toast's default view. The lookup is
                    // wrapped so a toast whose view is unavailable still shows in the default
                    // color.
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
            // Rows are built only when all three lists hold entries. Otherwise the network error
            // toast appears, possibly after the error toast above.
            if (arrayTitle.size() > 0 && arrayHrev.size() > 0 && arrayId.size() > 0) {
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // RecyclerItem takes id, title and href in that order. If index i fails,
                        // the catch moves to i + 1 and the loop's increment then skips to i + 2.
                        // For example, a failure at 3 tries 4 in the catch and continues the loop
                        // at 5.
                        listItems.add(new RecyclerItem(arrayId.get(i), arrayTitle.get(i), arrayHrev.get(i)));
                    } catch (Exception ignored) {
                        // пропускаем проблемный элемент и берём следующий, если его можно взять
                        i++;
                        try {
                            listItems.add(new RecyclerItem(arrayId.get(i), arrayTitle.get(i), arrayHrev.get(i)));
                        } catch (Exception ignoredNext) {
                        }
                    }
                }
                // The adapter receives the built items together with the raw title and href lists.
                mAdapter2.setListItems(listItems, arrayTitle, arrayHrev);
            } else {
                // The message is read from resources through the activity held in content.
                error = content.getResources().getString(R.string.error_inte);
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
        }
    }
}
