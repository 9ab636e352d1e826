/*
 * Shows a list of books stored in a local Realm file, picked by the "razdel" argument: favorites,
 * read list or play list. onCreateView chooses the Realm configuration and screen title, attaches
 * a RecyclerAdapterBooks and, while listItems is empty, fills it in an async Realm transaction
 * that skips books whose narrator or author contains certain names. The adapter gets the list in
 * the transaction's success callback. For the play list, each row also carries a progress
 * percentage taken from SharedPreferences, and the last played book is moved to the top. onResume
 * reapplies the title and restarts the app when the dark theme preference no longer matches the
 * running theme.
 */
package com.lanvedex.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerAdapterBooks;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.Util;
import com.lanvedex.app.model.book;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class listBook  extends Fragment {
    /**
     * Filled on the Realm background thread and read in the success callback. Because it is a
     * field, it outlives the view, so a recreated view reuses it instead of querying again.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public RecyclerAdapterBooks mAdapter2;
    public FragmentActivity content;


    /**
     * Passed to the adapter as its mode value; "favorit_list" sets it to 10 and the other sections
     * keep 9.
     */
    public int main = 9;
    public SharedPreferences sharedPreferences;
    public RealmConfiguration myConfig;
    /**
     * Holds the play-list row whose URL matches the last played URL. Each match overwrites the
     * previous one, so only one such row is pinned.
     */
    public RecyclerItem temp = null;
    /**
     * Kept so onResume can set the same title again.
     */
    public String titleList="";
    /**
     * Must be supplied in the arguments, because switching on a null String throws
     * NullPointerException.
     */
    public String razdel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // This method inflates nothing, so R.id.report must already be in the menu; otherwise
        // findItem returns null and setVisible throws.
        MenuItem item = menu.findItem(R.id.report);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Can be null when the fragment is not attached; sharedPreferences then stays null.
        content =  getActivity();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            razdel = bundle.getString("razdel");
        }
        if (content != null) {
            sharedPreferences = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        }
        final View rootView = layoutInflater.inflate(R.layout.fragment_list_book, container, false);
        final RecyclerView recyclerView = rootView.findViewById(R.id.list_book_read);
        // An unknown section leaves myConfig null, so the later Realm.getInstance call gets a null
        // configuration and any exception there is logged by the outer catch.
        switch (razdel) {
            case "favorit_list": {
                main=10;
                try {
                    // If building the configuration fails, Realm is initialised with the activity
                    // and the build is tried once more. A second failure leaves myConfig unset.
                    myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();
                } catch (Exception e){
                    Crashlytics.logException(e);
                    try{
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();
                    } catch (Exception e2){
                        Crashlytics.logException(e2);
                    }
                }

                if (content!=null ){
                    titleList=content.getResources().getString(R.string.favorite_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception e){}
                }
            }
            break;
            case "read_list":
                try {
                    myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                } catch (Exception e){
                    Crashlytics.logException(e);
                    try{
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e2){
                        Crashlytics.logException(e2);
                    }
                }
                if (content!=null ){
                    titleList=content.getResources().getString(R.string.read_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception e){}
                }
                break;
            // Uses the same Realm file as "read_list"; only the title and the progress column
            // differ.
            case "play_list":
                try {
                    myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                } catch (Exception e){
                    Crashlytics.logException(e);
                    try{
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e2){
                        Crashlytics.logException(e2);
                    }
                }
                if (content!=null ){
                    titleList=content.getResources().getString(R.string.play_list);
                    try {
                        content.setTitle(titleList);
                    } catch (Exception e){}
                }
                break;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(content));
        recyclerView.setHasFixedSize(true);
        // specify an adapter
        mAdapter2 = new RecyclerAdapterBooks(recyclerView,main, content ,content.getSupportFragmentManager());
        recyclerView.setAdapter(mAdapter2);
        // The database is read only once per fragment instance; later views get the already built
        // list at the else branch.
        if (listItems.size()==0){
            try {
                // Opened on the calling thread. It is closed in the success or error callback, or
                // in the catch below if starting the transaction itself throws.
                final Realm  realmReadBooks = Realm.getInstance(myConfig);
                try {
                    // The transaction lambda runs on a background thread with its own Realm, so it
                    // touches only listItems, temp and preferences, not the adapter.
                    realmReadBooks.executeTransactionAsync(realm -> {
                        // An empty Realm skips the query entirely, and the adapter is left
                        // unchanged.
                        if (!realm.isEmpty()) {
                            RealmResults<book> results;
                            results = realm.where(book.class).findAll();
                            final int sizeF =results.size();
                            // newest entries first
                            for (int i1 = 1; i1 <= sizeF; i1++) {
                                 // Index runs from sizeF-1 down to 0; with sizeF = 3 the books are
                                 // read at 2, 1, 0.
                                 book book1 = (book) results.get(sizeF - i1);
                                if (book1!=null) {
                                    if (razdel.equals("play_list")) {
                                        String pozit = "";
                                        float progress=0.0f;
                                        String id = book1.getId();
                                        // A book enters the play list only if it has a non-empty
                                        // id and a stored "<id>_songPosit" key; all others are
                                        // dropped.
                                        if (!id.isEmpty()) {
                                            if (sharedPreferences!=null && sharedPreferences.contains(id+"_songPosit")) {
                                                if (sharedPreferences.contains(id + "_songList")) {
                                                    try {
                                                        // progress is the stored "<id>_songList" value plus
                                                        // one. If that key is missing, progress stays 0 and
                                                        // pozit stays empty.
                                                        progress=((float) sharedPreferences.getInt(id + "_songList", 0))+1.0f;
                                                    } catch (Exception e){}
                                                    try {
                                                        float sizePlayList=(float)book1.getRealmList().size();
                                                        float processSongsBooks=progress/sizePlayList;
                                                        // Example with a 10-item list: stored 4 gives
                                                        // progress 5 and "50 %"; stored 9 gives 10 and "100
                                                        // %"; stored 12 gives 13, which exceeds the size,
                                                        // and leaves pozit empty. An empty list also leaves
                                                        // it empty.
                                                        if ((progress>=1.0f)&&(sizePlayList>0.0f)) {
                                                            if (progress==sizePlayList) {
                                                                pozit = "100" + " %";
                                                            } else {
                                                                if ((sizePlayList>progress)) {
                                                                    try {
                                                                        pozit = Math.round((processSongsBooks * 100)) + " %";
                                                                    } catch (Exception e){
                                                                        pozit = "";
                                                                    }
                                                                } else {
                                                                    pozit = "";
                                                                }
                                                            }
                                                        } else {
                                                            pozit = "";
                                                        }
                                                    } catch (Exception e){}
                                                }
                                                if (TextUtils.isEmpty(pozit)) {
                                                    pozit = "";
                                                }
                                                // the last played book is kept apart and put at the top
                                                boolean lastReading = false;
                                                try {
                                                    // books by these narrators and this author are not listed
                                                    if ((book1.getDeklamator1()!=null) && !book1.getDeklamator1().contains("Гринцевич") && (book1.getDeklamator1()!=null) && !book1.getDeklamator1().contains("Оргин") && (book1.getAutor1()!=null) && !book1.getAutor1().contains("Кароль")){
                                                        // A book counts as last played when its URL equals
                                                        // the stored "lastreadinghttp" string.
                                                        if (sharedPreferences.contains("lastreadinghttp")) {
                                                            String str = sharedPreferences.getString("lastreadinghttp", "");
                                                            lastReading = str.equals(book1.getUrlBook());
                                                        }
                                                    } else {
                                                        // Skips the book without adding any row.
                                                        continue;
                                                    }
                                                } catch (Exception e){
                                                    Crashlytics.logException(e);
                                                    continue;
                                                }
                                                try {
                                                    if (lastReading) {
                                                        // The pinned row goes only into temp, never into
                                                        // listItems, so it is not listed twice.
                                                        temp = new RecyclerItem(pozit, book1.getId(),
                                                                "", book1.getCategoryBook(), book1.getUrlCategoryBook(), book1.getAutor1(), book1.getAutor2(),
                                                                book1.getKratkoeOpisanie(), book1.getDeklamator1(), book1.getDeklamator2(), book1.getCountPlus(),
                                                                book1.getCountMinus(), book1.getUrlImage(), book1.getUrlBook(), book1.getTitleBook());
                                                    } else {
                                                        listItems.add(new RecyclerItem(pozit,book1.getId(), "", book1.getCategoryBook(), book1.getUrlCategoryBook(), book1.getAutor1(), book1.getAutor2(), book1.getKratkoeOpisanie(), book1.getDeklamator1(), book1.getDeklamator2(), book1.getCountPlus(), book1.getCountMinus(), book1.getUrlImage(), book1.getUrlBook(), book1.getTitleBook()));
                                                    }
                                                } catch(Exception e){}
                                            }
                                        }
                                    } else {
                                        try {
                                            // Unlike the play-list branch, there is no null check
                                            // here. A null narrator or author throws, and the
                                            // exception is logged and the book skipped. Rows here
                                            // use the constructor without a progress text.
                                            if ((!book1.getDeklamator1().contains("Гринцевич") && !book1.getDeklamator1().contains("Оргин") && (!book1.getAutor1().contains("Кароль")))) {
                                                listItems.add(new RecyclerItem(book1.getId(), "", book1.getCategoryBook(), book1.getUrlCategoryBook(), book1.getAutor1(), book1.getAutor2(), book1.getKratkoeOpisanie(), book1.getDeklamator1(), book1.getDeklamator2(), book1.getCountPlus(), book1.getCountMinus(), book1.getUrlImage(), book1.getUrlBook(), book1.getTitleBook()));
                                            }
                                        } catch (Exception e){
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }
                            }
                            // Put in front after the loop so the last played book heads the list
                            // regardless of its stored order.
                            if (temp!=null) {
                                try {
                                    listItems.add(0, temp);
                                } catch (Exception e){}
                            }
                        }
                    }, () -> {
                        // Runs on the thread that started the transaction, so the adapter can be
                        // updated here. An empty result leaves the adapter's current data in
                        // place.
                        if ( listItems.size()>0) {
                            mAdapter2.setSample(listItems);
                        }
                        if (!realmReadBooks.isClosed()) {
                            realmReadBooks.close();
                        }
                    }, error -> {
                        // On failure the collected items are not handed to the adapter; only the
                        // Realm is closed.
                        if (!realmReadBooks.isClosed()) {
                            realmReadBooks.close();
                        }
                    });
                } catch (Exception e){
                    Crashlytics.logException(e);
                    if (!realmReadBooks.isClosed()) {
                        realmReadBooks.close();
                    }
                }
            } catch (Exception e){
                Crashlytics.logException(e);
            }
        }else{
            mAdapter2.setSample(listItems);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the section title each time the fragment resumes; content is the activity
        // stored in onCreateView.
        content.setTitle(titleList);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.setColorToBars();

        // MainActivity.darkTheme holds the theme in use and pm holds the current preference. When
        // they differ, the app is restarted so the new theme takes effect.
        if(MainActivity.pm!=null && MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)) {
           Util.getInstance().restartApp(getContext());
        }
    }
}
