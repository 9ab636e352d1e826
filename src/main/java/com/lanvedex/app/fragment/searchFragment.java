/*
 * Shows search results from one site as an endlessly scrolling list that fetches one results page
 * at a time. onCreateView reads the base URL, query suffix and title from the arguments, sets up
 * the RecyclerView and adapter, and starts the first fetch unless rows are already held. The inner
 * AsyncTask downloads a page through Navigator, parses it with Jsoup into parallel lists, and
 * stores the page count in default SharedPreferences under countpagesearch and onepage. Its
 * onPostExecute turns the lists into RecyclerItem rows. The load-more listener reads those two
 * preferences back, so a first fetch must finish before any further page is requested.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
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

public class searchFragment extends Fragment {
    /**
     * Vertical list of results. The adapter below is built around it and set on it.
     */
    public RecyclerView listRazdel;
    public RecyclerAdapterBooks mAdapter2;
    public FragmentActivity content;
    public SharedPreferences preferences;
    /**
     * Message written by the background parse and shown as a red toast in onPostExecute. An empty
     * string means success, and each fetch clears it first.
     */
    public String error = "";
    /**
     * Total number of result pages, copied from the countpagesearch preference. Both the load-more
     * listener and the URL builder compare currentPage against it.
     */
    public int page;
    /**
     * Boxed value that stays null until the load-more listener or a failed count lookup sets it.
     * When true, no further pages are requested.
     */
    public Boolean onepage;
    /**
     * Page number of the latest fetch, starting at 1. The load-more listener increments it before
     * each fetch, and onPostExecute takes any value above 1 to mean append mode.
     */
    public int currentPage=1;
    public String title;
    public RelativeLayout gifImageView;
    public TextView numberProgressBar;
    /**
     * Query suffix appended to the base URL on every request, with spaces already turned into plus
     * signs.
     */
    public String cleanurl;
    /**
     * Base URL from the href argument. For later pages, page numbers are inserted between it and
     * cleanurl.
     */
    public String http;
    /**
     * Rows handed to the adapter. A trailing null entry stands for the progress row while a next
     * page loads. The list lives on the fragment instance, so it survives view recreation.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Holds only the first-page fetch, so onCreateView can tell whether that fetch is still
     * running. Load-more fetches are never stored here.
     */
    public AsyncTask<String, Void, ArrayList<String>> task;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Requires the activity's menu to already contain the report item; findItem returns null
        // otherwise and this call throws.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View  v = inflater.inflate(R.layout.fragment_search, container, false);
        content = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null){
            http = bundle.getString("href");
            title = bundle.getString("title");
            cleanurl = bundle.getString("cleanurl");
            if (cleanurl != null && !cleanurl.isEmpty()){
                // Spaces become plus signs, so a suffix such as "a b c" becomes "a+b+c" before it
                // is appended to the URL.
                cleanurl = cleanurl.replace(" ","+");
            }
            // Only set when arguments exist; onResume sets the same title again on each resume.
            content.setTitle(content.getString(R.string.serchString) + " " + title);
        }

        numberProgressBar = v.findViewById(R.id.progressBarJurnal);
        gifImageView = v.findViewById(R.id.animSearch);
        // The task below reads and writes the page-count keys in these same default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(content);
        LinearLayoutManager llm = new LinearLayoutManager(content);
        listRazdel = v.findViewById(R.id.new_razdel10);
        llm.setOrientation(RecyclerView.VERTICAL);
        listRazdel.setLayoutManager(llm);
        listRazdel.setHasFixedSize(true);
        FragmentManager manager = content.getSupportFragmentManager();
        mAdapter2 = new RecyclerAdapterBooks(listRazdel,4,content,manager);

        // Runs when the adapter asks for more rows. It does nothing until a fetch has stored both
        // preference keys and at least one row exists. If pages remain and the result is not
        // single-page (for example currentPage 2 with page 5), it moves to page 3. It then appends
        // a null placeholder for the progress row and starts a fetch whose onPostExecute removes
        // that placeholder.
        mAdapter2.setOnLoadMoreListener(() -> {
              // add progress item
            if (preferences.contains("countpagesearch") && preferences.contains("onepage") && listItems.size() > 0){
                page = preferences.getInt("countpagesearch", 0);
                onepage = preferences.getBoolean("onepage", false);
                if (currentPage < page && !onepage) {
                    currentPage+=1;
                    listItems.add(null);
                    mAdapter2.setSample(listItems);
                    // This fetch is not kept in task, so onCreateView's running-fetch check only
                    // covers the first page.
                    new AsyncTaskHelper().execute();
                }
            }
        });
        listRazdel.setAdapter(mAdapter2);
        // The fragment instance keeps listItems when its view is recreated, for example on return
        // from the back stack. A non-empty list is shown again without refetching, and the
        // progress views are hidden; a first fetch still running fills the new view when it ends.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return v;
        if (listItems.size() == 0) {
            // First visit with an empty list: fetch page currentPage, which is 1 unless load-more
            // already advanced it.
            task = new AsyncTaskHelper().execute();
        }else{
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
        return  v;
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        public final ArrayList <String> arrayHrev = new ArrayList<>();
        public final ArrayList <String> arrayTitle = new ArrayList<>();
        public final ArrayList <String> arrayAutor = new ArrayList<>();
        public final ArrayList <String> arrayAutor2 = new ArrayList<>();
        public final ArrayList <String> arrayDeklamator = new ArrayList<>();
        public final ArrayList <String> arrayDeklamator2 = new ArrayList<>();
        public final ArrayList <String> arrayPlus = new ArrayList<>();
        public final ArrayList <String> arrayMinus = new ArrayList<>();
        public final ArrayList <String> arrayKratkoe = new ArrayList<>();
        public final ArrayList<String> arrayHrefRazdel = new ArrayList <> ();
        public final ArrayList<String> arrayRazdel = new ArrayList <> ();
        public final ArrayList<String> arrayDate = new ArrayList <> ();
        public final ArrayList<String> arrayId = new ArrayList <> ();
        public final ArrayList<String> arrayHrefImage = new ArrayList <> ();
        /**
         * The div#content element of the parsed page. It stays null when download or parsing
         * fails, which skips every parsing step below and ends in the no-results message.
         */
        public Element link = null;
        public String html = null;
        /**
         * Used only for the blocking download inside doInBackground.
         */
        public final Navigator nav = Navigator.getInstance(content);
        @Override
        public ArrayList<String> doInBackground(String... voids) {
            // Cleared here so an error from a previous fetch is not shown again.
            error = "";
            // Page numbers are inserted only for pages 2 up to the stored count, giving http +
            // "page/" + n + cleanurl. For example, base "…/search/", currentPage 3 and suffix
            // "?s=x" yield "…/search/page/3?s=x". Page 1, a page past the stored count, or no
            // stored count at all uses http + cleanurl.
            String newSite = http;
            if (preferences.contains("countpagesearch")){
                page = preferences.getInt("countpagesearch", 0);
                if (currentPage > 1 && currentPage <= page){
                    newSite = newSite + "page"+ "/"+ currentPage + cleanurl;
                }else{
                    newSite = newSite + cleanurl;
                }
            }else{
                newSite = newSite + cleanurl;
            }
            newSite = newSite.trim();
            try{
                // A failed download is swallowed and leaves html null, which is then reported as
                // no results.
                html = nav.get(newSite);
            }catch (Exception ignored){}
              try {
                  if (html != null && !html.isEmpty()){
                      try {
                          Document doc = Jsoup.parse(html);
                          link = doc.select("div#content").first();
                      }catch (Exception ignored){}
                      //try to find out how much page
                      if (link != null) {
                          // The pagination block's span carries the text that holds the total page
                          // count.
                          Element linkPages = link.select("div.wp-pagenavi > span.pages").first();
                          try{
                              if (linkPages != null){
                                  String rx = linkPages.text();
                                  if (rx != null){
                                      // Cleared first so a multi-page result always re-enables
                                      // load-more, even after an earlier single-page search.
                                      preferences.edit().putBoolean("onepage", false).apply();
                                      // The count is the text after the "из " marker; span text
                                      // ending in "из 12" leaves rx as "12" after trimming, and
                                      // page becomes 12.
                                      rx = rx.substring(rx.indexOf("из ") + 3);
                                      rx = rx.trim();
                                      page = Integer.parseInt(rx);
                                      // The preference is rewritten only when the parsed count
                                      // differs from the stored one.
                                      if (preferences.contains("countpagesearch")){
                                          page = preferences.getInt("countpagesearch", 0);
                                          int newCount = Integer.parseInt(rx);
                                          if (newCount != page){
                                              page = newCount;
                                              preferences.edit().putInt("countpagesearch", page).apply();
                                          }
                                      }else{
                                          page = Integer.parseInt(rx);
                                          preferences.edit().putInt("countpagesearch", page).apply();
                                      }
                                  }else{
                                      preferences.edit().putBoolean("onepage", true).apply();
                                      onepage = true;
                                  }
                              }else{
                                  // No pagination block means a single page of results. Setting
                                  // onepage to true and the count to 1 stops the load-more
                                  // listener from fetching more.
                                  preferences.edit().putBoolean("onepage", true).apply();
                                  page = 1;
                                  preferences.edit().putInt("countpagesearch", page).apply();
                              }
                          }catch (NullPointerException| NumberFormatException ex){
                              Crashlytics.logException(ex);
                              Crashlytics.setString("TITLE", http);
                              preferences.edit().putBoolean("onepage", true).apply();
                              page = 1;
                              preferences.edit().putInt("countpagesearch", page).apply();
                          }
                      }
                      //add id
                      try{
                          if (link != null) {
                              // Ids come from every article's id attribute with the "post-" prefix
                              // removed, so "post-123" becomes "123". This list is filled
                              // separately from the per-summary loop below.
                              Elements postId = link.select("article");
                              if (postId != null && !postId.isEmpty()) {
                                  for (Element value : postId) {
                                      arrayId.add(value.attr("id").replace("post-", "").trim());
                                  }
                              }
                          }
                      }catch (Exception ignored){}

                      try {
                          if (link != null) {
                              Elements title = link.select("article > header.entry-header");
                              if (title != null && !title.isEmpty()) {
                                  // A first header whose text equals the site's fixed no-results
                                  // wording is treated as an empty result, and no rows are parsed.
                                  if (title.first().text().equals("Ничего не найдено")){
                                      error = content.getResources().getString(R.string.no_new_book);
                                  }else{
                                      // One row is built per matched summary paragraph. Headers,
                                      // footers and summaries are read at the same index count1,
                                      // so this only pairs fields correctly when each article has
                                      // exactly one of each.
                                      Elements shortDescription = link.select("article > div.entry-summary > p");
                                      Elements eilsRazdel =link.select("article > footer.entry-meta");
                                      int count1 = 0;
                                      for (Element value1: shortDescription){
                                          try{
                                              // Like and dislike counts fall back to "0" when the
                                              // span is missing or blank, so each row still gets a
                                              // value.
                                              String line = link.select("header.entry-header").get(count1).select("div.entry-meta > div.hiddenlike > span.provolike").first().ownText();
                                              if (line != null && !line.trim().isEmpty()){
                                                  arrayPlus.add(line);
                                              }else{
                                                  arrayPlus.add("0");
                                              }
                                          }catch (Exception e){
                                              arrayPlus.add("0");
                                          }
                                          try{
                                              String line = link.select("header.entry-header").get(count1).select("div.entry-meta > div.hiddenlike > span.provounlike").first().ownText();
                                              if (line != null && !line.trim().isEmpty()){
                                                  arrayMinus.add(line);
                                              }else{
                                                  arrayMinus.add("0");
                                              }
                                          }catch (Exception e){
                                              arrayMinus.add("0");
                                          }
                                          try{
                                              // Each field is read in its own try block, and a
                                              // missing element stores an empty string; this keeps
                                              // every list one entry longer per iteration.
                                              arrayTitle.add(title.get(count1).select("h1 > a").text());
                                          }catch (Exception ignored){
                                              arrayTitle.add("");
                                          }
                                          try{
                                              // attr on the Elements set returns the href of the
                                              // first link in the header that has one.
                                              arrayHrev.add(title.get(count1).select("a").attr("href"));
                                          }catch (Exception e){
                                              arrayHrev.add("");
                                          }
                                          try{
                                              arrayDate.add(title.get(count1).select("div.entry-meta > p > time").first().text());
                                          }catch (Exception e){
                                              arrayDate.add("");
                                          }
                                          try {
                                              // Category link and category name come from the
                                              // first cat-links anchor in the article footer.
                                              arrayHrefRazdel.add(eilsRazdel.get(count1).select("span.cat-links > a").first().attr("href"));
                                          }catch (Exception e){
                                              arrayHrefRazdel.add("");
                                          }
                                          try {
                                              arrayRazdel.add(eilsRazdel.get(count1).select("span.cat-links > a").first().text());
                                          }catch (Exception e){
                                              arrayRazdel.add("");
                                          }
                                          //likebtn-wrapper
                                          String href = "";
                                          try {
                                              // The cover image URL is taken from the
                                              // data-item_image attribute of the like-button
                                              // wrapper in the matching summary. It stays empty
                                              // when the wrapper is absent.
                                              href = link.select("div.entry-summary").get(count1).select("span.likebtn-wrapper").first().attr("data-item_image");
                                          }catch (Exception ignored){}
                                          try {
                                              if (!TextUtils.isEmpty(href)){
                                                  if (href.startsWith("//")) {
                                                      href = href.replace("//", "https://");
                                                  }
                                                  href = URLDecoder.decode(href,"UTF-8");
                                                  arrayHrefImage.add(href);
                                              }else{
                                                  arrayHrefImage.add("");
                                              }
                                          }catch (Exception e){
                                              arrayHrefImage.add("");
                                          }
                                          try {
                                              // Tag links supply up to two authors. Each branch
                                              // adds exactly one entry to arrayAutor and one to
                                              // arrayAutor2. With one link, the empty second
                                              // author is added first and the loop then adds the
                                              // first author; with three or more links, only the
                                              // first two count.
                                              Elements autor = eilsRazdel.get(count1).select("span.tag-links > a");
                                              if (autor.size() == 1) {
                                                  arrayAutor2.add("");
                                              }
                                              if (autor.size() == 0) {
                                                  arrayAutor.add("");
                                                  arrayAutor2.add("");
                                              } else {
                                                  int count = 0;
                                                  for (Element value : autor) {
                                                      if (count == 0) {
                                                          String title1 = value.text();
                                                          // When the link text contains "email", the name used
                                                          // is the href with the site's tag URL prefix
                                                          // stripped.
                                                          if (title1.contains("email")) {
                                                              try {
                                                                  title1 = value.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                              } catch (Exception ignored) {
                                                              }
                                                          }
                                                          arrayAutor.add(title1);
                                                      } else {
                                                          if (count == 1) {
                                                              String title1 = value.text();
                                                              if (title1.contains("email")) {
                                                                  try {
                                                                      title1 = value.attr("href").replace("https://audioknigi.zone/tag/", "");
                                                                  } catch (Exception ignored) {
                                                                  }
                                                              }
                                                              arrayAutor2.add(title1);
                                                          }
                                                      }
                                                      count++;
                                                  }
                                              }
                                          }catch (Exception e){
                                              arrayAutor.add("");
                                              arrayAutor2.add("");
                                          }
                                          try {
                                              // Reader links follow the same one-or-two rule as
                                              // authors, filling arrayDeklamator and
                                              // arrayDeklamator2. In the email case the site's
                                              // reader URL prefix is stripped instead.
                                              Elements autor2 = eilsRazdel.get(count1).select("span.reader_list > a");
                                              if (autor2.size() == 1) {
                                                  arrayDeklamator2.add("");
                                              }
                                              if (autor2.size() == 0) {
                                                  arrayDeklamator2.add("");
                                                  arrayDeklamator.add("");
                                              } else {
                                                  int count = 0;
                                                  for (Element value : autor2) {
                                                      if (count == 0) {
                                                          String title1 = value.text();
                                                          if (title1.contains("email")) {
                                                              try {
                                                                  title1 = value.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                              } catch (Exception ignored) {
                                                              }
                                                          }
                                                          arrayDeklamator.add(title1);
                                                      } else {
                                                          if (count == 1) {
                                                              String title1 = value.text();
                                                              if (title1.contains("email")) {
                                                                  try {
                                                                      title1 = value.attr("href").replace("https://audioknigi.zone/reader/", "");
                                                                  } catch (Exception ignored) {
                                                                  }
                                                              }
                                                              arrayDeklamator2.add(title1);
                                                          }
                                                      }
                                                      count++;
                                                  }
                                              }
                                          }catch (Exception e){
                                              arrayDeklamator.add("");
                                              arrayDeklamator2.add("");
                                          }
                                          try {
                                              StringBuilder line = new StringBuilder();
                                              // Jsoup's select also matches the element itself, so
                                              // this gathers the own text of the summary paragraph
                                              // plus any nested p elements, joined without
                                              // separators.
                                              Elements kratkoeOpisanie = value1.select("p");
                                              if (kratkoeOpisanie != null && kratkoeOpisanie.size() > 0) {
                                                  for (Element value2 : kratkoeOpisanie) {
                                                      try{
                                                          line.append(value2.ownText());
                                                      }catch (Exception ignored){}
                                                  }
                                                  arrayKratkoe.add(line.toString());
                                              } else {
                                                  arrayKratkoe.add("");
                                              }
                                          }catch (Exception e){
                                              arrayKratkoe.add("");
                                          }
                                          // Advances the shared index used to pick the matching
                                          // header and footer for the next summary.
                                          count1++;
                                      }
                                  }
                              }else{
                                  // A page with no entry headers at all is reported as no results.
                                  error = content.getResources().getString(R.string.no_new_book);
                              }
                          }else{
                              error = content.getResources().getString(R.string.no_new_book);
                          }
                      }catch (Exception e){
                          error = content.getResources().getString(R.string.no_new_book);
                      }
                  }else{
                      error = content.getResources().getString(R.string.no_new_book);
                  }
              }catch (Exception e){
                  Crashlytics.logException(e);
                  Crashlytics.setString("TITLE", http);
                  error = content.getResources().getString(R.string.error_crach);
              }
            // onPostExecute ignores this value and reads the instance's lists directly.
            return arrayTitle;
        }

        @Override
        public void onPostExecute(ArrayList<String> value) {
            // The loading views are hidden on every outcome, including errors and empty pages.
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar.getVisibility() == View.VISIBLE){
                numberProgressBar.setVisibility(View.GONE);
            }
            // Errors appear as a long, centred toast with red text. Recolouring the text is best
            // effort, and any failure there still lets the toast show.
            if (error != null && !error.isEmpty()){
                try{
                    Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try{
                        TextView textView = toast.getView().findViewById(android.R.id.message);
                        if(textView != null) {
                            textView.setTextColor(Color.RED);
                        }
                    }catch (Exception ignored){}
                    toast.show();
                }catch (Exception ignored){}
            }

            // Later pages are appended to the existing list one row at a time; one that returned
            // nothing only drops the placeholder. The first page goes to the else branch, which
            // refills the list and resets the adapter.
            if (currentPage > 1) {

                if (listItems.size() > 0){
                    // Drops the null placeholder that the load-more listener appended.
                    listItems.remove(listItems.size() - 1); //remove progressBar
                }
                // After removal, the list size equals the placeholder's former index, which is the
                // position reported as removed.
                mAdapter2.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Rows linking to rating or series-index pages are left out, as are rows
                        // whose first reader or first author contains one of three fixed names.
                        // Each kept row is announced to the adapter on its own.
                        if (!arrayHrev.get(i).contains("https://audioknigi.zone/rating/")
                                && !arrayHrev.get(i).contains("https://audioknigi.zone/avtory_po_alfavitu/tsikly")
                                && !arrayDeklamator.get(i).contains("Гринцевич")
                                && !arrayDeklamator.get(i).contains("Оргин")
                                && !arrayAutor.get(i).contains("Король")) {
                            listItems.add(new RecyclerItem(arrayId.get(i),arrayDate.get(i),
                                    arrayRazdel.get(i),arrayHrefRazdel.get(i),
                                    arrayAutor.get(i),arrayAutor2.get(i),
                                    arrayKratkoe.get(i),arrayDeklamator.get(i),
                                    arrayDeklamator2.get(i),arrayPlus.get(i),arrayMinus.get(i),
                                    arrayHrefImage.get(i),arrayHrev.get(i),arrayTitle.get(i)));
                            mAdapter2.notifyItemInserted(listItems.size() - 1);
                        }
                    }catch (Exception e){
                        // If any list is shorter than arrayTitle, get throws; that row is logged
                        // and skipped, and the remaining rows are still added.
                        Crashlytics.logException(e);
                    }
                }
                // Called after every later-page fetch, including one that added no rows.
                mAdapter2.setLoaded();
            } else {
                //fill array
                if (arrayTitle.size() > 0) {
                    // The same filter as in append mode applies, but rows are collected first and
                    // shown with one reset.
                    for (int i = 0; i < arrayTitle.size(); i++) {
                        try {
                            if (!arrayHrev.get(i).contains("https://audioknigi.zone/rating/")
                                    && !arrayHrev.get(i).contains("https://audioknigi.zone/avtory_po_alfavitu/tsikly")
                                    && !arrayDeklamator.get(i).contains("Гринцевич")
                                    && !arrayDeklamator.get(i).contains("Оргин")
                                    && !arrayAutor.get(i).contains("Король")) {
                                listItems.add(new RecyclerItem(arrayId.get(i), arrayDate.get(i),
                                        arrayRazdel.get(i), arrayHrefRazdel.get(i),
                                        arrayAutor.get(i), arrayAutor2.get(i),
                                        arrayKratkoe.get(i), arrayDeklamator.get(i),
                                        arrayDeklamator2.get(i), arrayPlus.get(i), arrayMinus.get(i),
                                        arrayHrefImage.get(i), arrayHrev.get(i), arrayTitle.get(i)));
                            }
                        }catch (Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                    mAdapter2.setSample(listItems);
                    // Setting the adapter again makes the list rebind from scratch with the filled
                    // rows.
                    listRazdel.setAdapter(mAdapter2);
                } else {
                    // An empty first page always shows the no-results toast. This can follow an
                    // error toast already shown above.
                    error = content.getResources().getString(R.string.no_new_book);
                    Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try{
                        TextView toastMessage = toast.getView().findViewById(android.R.id.message);
                        if(toastMessage != null){
                            toastMessage.setTextColor(Color.RED);
                        }
                    }catch (Exception ignored){}
                    toast.show();
                }
            }

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restores the search title each time the fragment comes back to the foreground.
        content.setTitle(content.getString(R.string.serchString) + " " + title);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setColorToBars();
        }
        if (MainActivity.pm != null){
            // If the stored dark_theme preference no longer matches MainActivity.darkTheme, the
            // whole app is restarted through Util.
            if (MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)){
                Util.getInstance().restartApp(getContext());
            }
        }
    }
}
