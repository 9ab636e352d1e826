/*
 * Lists the audio files held by the download tracker and groups them into books by the part of
 * each title before its last "(". The user can switch between the file view and the book view,
 * remove one file, one book or every file, and tap a title to open the player fragment. That title
 * is matched against book records read asynchronously from a Realm database. onCreateView fills
 * songList, songListBook and listItems1 once per fragment instance and reuses them when the view
 * is rebuilt. The removal tasks toggle each download on a background thread, pausing 100 ms
 * between files, and then refresh the shared adapter on the UI thread.
 */
package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.model.Song;
import com.lanvedex.app.model.book;
import com.lanvedex.app.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.InterstitialAd;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class listdownload extends Fragment {
    /**
     * Points at the Realm file that holds the book records. It is built in onCreateView and stays
     * null if both build attempts throw.
     */
    public RealmConfiguration myConfig;
    public RecylerAdapterDownload mAdapter2;
    public DownloadTracker downloadTracker;
    /**
     * One Song per tracked download, with the title decoded from the request data and the URL
     * taken from the tracked key. It is filled only while empty and shrinks as files are removed.
     */
    public ArrayList<Song> songList = new ArrayList<>();
    /**
     * One Song per book name derived from songList titles, carrying the URL of the first file seen
     * for that book. The book-removal task replaces it with a new list.
     */
    public ArrayList<Song> songListBook = new ArrayList<>();
    /**
     * Read from resources in onCreateView and set again in onResume, so the activity title comes
     * back when this screen returns to the front.
     */
    public String titleList = "";
    public ProgressBar progressBar;
    public LinearLayout linearLayout;
    public Button showbook;
    public FragmentActivity content;
    public FragmentManager fragmentManager;
    public InterstitialAd mInterstitialAd;
    /**
     * Book records copied out of Realm on a background thread. The adapter uses them only to match
     * a tapped row title to the player arguments.
     */
    public final List<RecyclerItem> listItems1 = new ArrayList<>();

    /**
     * Shows the interstitial first if one is loaded, then packs the record fields under fixed keys
     * and replaces fragment_first with the player. The back-stack entry lets back return here, and
     * commitAllowingStateLoss commits even after state is saved. If fragmentManager is still null
     * because no activity was attached, nothing is opened.
     */
    @SuppressLint("InflateParams")
    private void selectHref(String id, String href, String deklamator, String deklamator2,
                            String razdel, String urlrazdel, String title, String autor, String autor2,
                            String plus, String minus, String kratkoe, String urlimage) {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        Bundle bundle;
        bundle = new Bundle();
        bundle.putBoolean("bookseria", false);
        bundle.putString("id", id);
        bundle.putString("href", href);
        bundle.putString("title", title);
        bundle.putString("razdel", razdel);
        bundle.putString("urlrazdel", urlrazdel);
        bundle.putString("deklamator", deklamator);
        bundle.putString("deklamator2", deklamator2);
        bundle.putString("kratkoe", kratkoe);
        bundle.putString("autor", autor);
        bundle.putString("autor2", autor2);
        bundle.putString("plus", plus);
        bundle.putString("minus", minus);
        bundle.putString("urlimage", urlimage);
        Fragment mFragment = new AudioPlayerTestNew();
        mFragment.setArguments(bundle);

        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_first, mFragment).addToBackStack("booksPlayer_new").commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // This fragment inflates no menu, so the report item must already be in the menu it
        // receives.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = getActivity();
        if (content != null) {

            try {
                // The cast throws when the host is not MainActivity. The exception is swallowed,
                // so mInterstitialAd stays null and selectHref skips the ad.
                mInterstitialAd = ((MainActivity) content).getmInterstitialAd();
            } catch (Exception ignored) {

            }
            titleList = content.getResources().getString(R.string.spisDownload);
            try {
                content.setTitle(titleList);
            } catch (Exception e) {

            }
            downloadTracker = ((MainApp) content.getApplication()).getDownloadTracker();
            // Sends the download service its INIT action before any toggle from this screen can
            // reach the tracker.
            content.startService(new Intent(content, BookDownloadService.class)
                    .setAction("com.google.android.exoplayer.downloadService.action.INIT"));
            fragmentManager = content.getSupportFragmentManager();
        }
        View view = inflater.inflate(R.layout.fragment_listdownload, container, false);

        RecyclerView rv = view.findViewById(R.id.listdownload);

        try {
            // Building the configuration can throw when Realm has not been initialised. The
            // fallback initialises Realm with the activity and retries. If that also fails,
            // getInstance below throws, the error is logged and the record list stays empty.
            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
        } catch (Exception e) {
            Crashlytics.logException(e);
            try {
                Realm.init(content);
                myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
            } catch (Exception e1) {
                Crashlytics.logException(e1);
            }
        }

        showbook = view.findViewById(R.id.buttonShowBook);

        // show holds the current view. Books are offered only when book names exist, and the
        // switch back to files only when files remain. setBook decides which remove action rows
        // get on their next bind.
        showbook.setOnClickListener(v -> {
            if (!songListBook.isEmpty()) {
                if (!show) {
                    showbook.setText("Файлы");
                    show = true;
                    mAdapter2.setBook(true);
                    mAdapter2.setSampleGroups(songListBook);
                } else {
                    if (!songList.isEmpty()) {
                        showbook.setText("Книги");
                        show = false;
                        mAdapter2.setBook(false);
                        mAdapter2.setSampleGroups(songList);
                    }
                }
            }
        });

        linearLayout = view.findViewById(R.id.lintops);
        progressBar = view.findViewById(R.id.progressBar4);
        Button buttonRemoveAll = view.findViewById(R.id.buttonRemoveAll2);

        // Runs only with a tracker and at least one file. The task copies songList, so later
        // changes to the field do not affect the loop.
        buttonRemoveAll.setOnClickListener(v -> {
            if (downloadTracker != null) {
                if (songList.size() > 0) {
                    try {
                        new removedAll(songList).execute();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(content));
        rv.setHasFixedSize(true);
        mAdapter2 = new RecylerAdapterDownload();

        rv.setAdapter(mAdapter2);

        // listItems1 outlives the view, so Realm is read only on the first view creation of this
        // fragment instance.
        if (listItems1.size() == 0) {
            try {
                Realm realm = Realm.getInstance(myConfig);
                try {
                    // The transaction lambda runs on a background thread. The loop goes from the
                    // last result to the first: with 3 results, i = 1, 2, 3 reads indices 2, 1, 0.
                    // Both callbacks close the instance opened above, and the error callback
                    // leaves listItems1 as far as it got.
                    realm.executeTransactionAsync(bgRealm -> {
                        // True only when the database holds no objects of any kind; in that case
                        // no records are copied.
                        if (!bgRealm.isEmpty()) {

                            RealmResults<book> results = bgRealm.where(book.class).findAll();
                            int size = results.size();
                            for (int i = 1; i <= size; i++) {
                                book bInfo = results.get(size - i);
                                if (bInfo != null) {
                                    try {
                                        listItems1.add(new RecyclerItem(bInfo.getId(), "", bInfo.getCategoryBook(),
                                                bInfo.getUrlBook(), bInfo.getAutor1(), bInfo.getAutor2(),
                                                bInfo.getKratkoeOpisanie(), bInfo.getDeklamator1(), bInfo.getDeklamator2(),
                                                bInfo.getCountPlus(), bInfo.getCountMinus(),
                                                bInfo.getUrlImage(), bInfo.getUrlBook(), bInfo.getTitleBook()));
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        }
                    }, () -> {
                        // Hands over the same list reference. No notify is needed because these
                        // records are used only on title clicks, not to draw rows.
                        mAdapter2.setListItems(listItems1);
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    }, e -> {
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        rv.setAdapter(mAdapter2);

        // songList is already filled when the view is rebuilt, for example after returning from
        // the player. The earlier lists are reused instead of reading the tracker again.
        if (songList.size() > 0) {
            mAdapter2.setSampleGroups(songList);
            if (linearLayout.getVisibility() == View.GONE) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            if (listItems1.size() > 0) {
                mAdapter2.setListItems(listItems1);
            }
        } else {
            if (downloadTracker != null) {

                // A download whose request data is null, empty or decodes to an empty title is
                // skipped, so only titled downloads become rows.
                if (downloadTracker.getTrackedDownloadStates() != null && downloadTracker.getTrackedDownloadStates().size() > 0) {
                    for (Map.Entry<Uri, Download> download : downloadTracker.getTrackedDownloadStates().entrySet()) {
                        Uri key = download.getKey();
                        DownloadRequest value = download.getValue().request;

                        String title = "";
                        byte[] data = value.data;
                        if (data != null && data.length > 0) {
                            title = Util.fromUtf8Bytes(data);
                        }
                        if (!TextUtils.isEmpty(title)) {
                            songList.add(new Song(title, key.toString()));
                        }
                    }
                }
                // Each file is compared with the previous book name, newtemp. Files whose title
                // contains it belong to the same book and are skipped. Otherwise the new name is
                // added unless the list already has it, and it becomes newtemp. Example: "A (1)",
                // "A (2)", "B (1)" gives one entry for A and one for B. A title without "(" makes
                // substring throw, which leaves newkey empty.
                if (songList.size() > 0) {
                    String newtemp = "";
                    String newkey;
                    String title1;

                    for (Song s : songList) {
                        title1 = s.getTitle();
                        newkey = "";
                        try {
                            newkey = title1.substring(0, title1.lastIndexOf("("));
                        } catch (Exception e) {

                        }
                        // Only the first named file takes this branch and sets newtemp. An empty
                        // name keeps newtemp empty, so the next file comes back here.
                        if (newtemp.isEmpty() && !TextUtils.isEmpty(title1)) {
                            try {
                                newtemp = newkey.trim();
                                songListBook.add(new Song(newtemp, s.getUrlBook()));
                            } catch (Exception e) {

                            }
                        } else {
                            if (!TextUtils.isEmpty(newtemp) && !TextUtils.isEmpty(title1)) {
                                if (!title1.contains(newtemp)) {
                                    try {
                                        boolean add = true;
                                        if (!songListBook.isEmpty()) {
                                            for (Song s1 : songListBook) {
                                                String title2 = s1.getTitle();
                                                // The duplicate scan catches a book whose files are
                                                // not adjacent in the tracker's iteration order.
                                                if (!newkey.isEmpty() && !TextUtils.isEmpty(title2) && title2.equals(newkey)) {
                                                    add = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if (add) {
                                            songListBook.add(new Song(newkey, s.getUrlBook()));
                                        }
                                    } catch (Exception e) {

                                    }
                                    newtemp = newkey;
                                }

                            }
                        }
                    }

                    // With no book names the toggle button is hidden, because it could never
                    // switch views.
                    if (songListBook.isEmpty()) {
                        showbook.setVisibility(View.GONE);
                    }

                    mAdapter2.setSampleGroups(songList);
                    if (linearLayout.getVisibility() == View.GONE) {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Hides the spinner once the lists are in place, including the case where nothing was
        // found.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    public boolean show = false;

    @Override
    public void onResume() {
        super.onResume();
        // Set title bar
        if (content != null) {
            content.setTitle(titleList);
        }
        // Restarts the app when the stored dark_theme preference no longer matches the value
        // MainActivity holds, so a theme change made on another screen takes effect.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setColorToBars();
        }
        if (MainActivity.pm != null) {
            if (MainActivity.darkTheme != MainActivity.pm.getBoolean("dark_theme", false)) {
                com.lanvedex.app.helper.Util.getInstance().restartApp(getContext());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class removedAll extends AsyncTask<Void, Void, Void> {

        public ArrayList<Song> songs;

        public removedAll(ArrayList<Song> s) {
            songs = new ArrayList<>(s);
        }

        @Override
        public void onPreExecute() {
            if (progressBar != null && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                for (Song s : songs) {
                    String url = s.getUrlBook();
                    // On API level 24 exactly, https URLs are rewritten to http before parsing,
                    // the same rewrite the per-row button applies.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        if (!TextUtils.isEmpty(url)) {
                            url = url.replace("https://", "http://");
                        }
                    }

                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        if (downloadTracker != null) {
                            try {
                                // Pauses 100 ms before each toggle, so removing n files takes at
                                // least n × 100 ms.
                                Thread.sleep(100);
                            } catch (Exception ignored) {

                            }
                            // Toggling a file the tracker already holds is how this screen removes
                            // it. An exception anywhere ends the loop silently.
                            downloadTracker.toggleDownload(s.getTitle(), uri, "mp3");
                        }
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            // Clears songList as a whole, whatever the toggles did, then hands the empty list to
            // the adapter so every row disappears.
            if (mAdapter2 != null) {
                if (songList.size() > 0) {
                    songList.clear();
                }

                try {
                    mAdapter2.setSampleGroups(songList);
                } catch (Exception ignored) {

                }
            }
            // Hides the bar that holds the toggle and remove-all buttons, since no files are left.
            linearLayout.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class removedBook extends AsyncTask<Void, Void, Void> {

        public ArrayList<Song> songs;
        public String url;
        public ArrayList<Song> songnew;

        public removedBook(ArrayList<Song> s, String u) {
            songs = new ArrayList<>(s);
            songnew = new ArrayList<>();
            url = u;
        }

        @Override
        public void onPreExecute() {
            if (progressBar != null && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                for (Song s : songs) {
                    String url1 = s.getUrlBook();
                    // A file with an empty URL, or any file when there is no tracker, goes to
                    // songnew and is kept.
                    if (!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url) && url1.startsWith(url)
                            && downloadTracker != null) {
                        Uri uri = null;
                        try {
                            uri = Uri.parse(s.getUrlBook());
                        } catch (Exception ignored) {
                        }

                        if (uri != null) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {

                            }
                            downloadTracker.toggleDownload(s.getTitle(), uri, "mp3");
                        }
                    } else {
                        songnew.add(s);
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // songList keeps only the songs of the other books.
            songList.retainAll(songnew);
            // When no file outside the removed book is left, the button bar is hidden. Otherwise
            // the book names are rebuilt from the remaining files.
            if (songnew.isEmpty()) {
                linearLayout.setVisibility(View.GONE);
            } else {
                // A new list replaces the field, and the toggle listener reads the field on each
                // click, so it sees the rebuilt names.
                songListBook = new ArrayList<>();
                String newtemp = "";
                String newkey;
                String title1;

                for (Song s : songnew) {
                    title1 = s.getTitle();
                    newkey = "";
                    try {
                        // Unlike the grouping in onCreateView, every name here is trimmed. newtemp
                        // is also set in the first branch, so later files are compared with it.
                        newkey = title1.substring(0, title1.lastIndexOf("(")).trim();
                    } catch (Exception e) {

                    }

                    if (newtemp.isEmpty() && !TextUtils.isEmpty(title1)) {
                        try {
                            songListBook.add(new Song(newkey, s.getUrlBook()));
                        } catch (Exception e) {

                        }
                        newtemp = newkey;
                    } else {
                        if (!TextUtils.isEmpty(newtemp) && !TextUtils.isEmpty(title1) && !title1.contains(newtemp)) {
                            try {
                                boolean add = true;
                                if (!songListBook.isEmpty()) {
                                    for (Song s1 : songListBook) {
                                        String title2 = s1.getTitle();
                                        if (!newkey.isEmpty() && !TextUtils.isEmpty(title2) && title2.equals(newkey)) {
                                            add = false;
                                            break;
                                        }
                                    }
                                }

                                if (add) {
                                    songListBook.add(new Song(newkey, s.getUrlBook()));
                                }
                            } catch (Exception e) {

                            }
                            newtemp = newkey;
                        }
                    }
                }
                if (songListBook.isEmpty()) {
                    showbook.setVisibility(View.GONE);
                }
            }
            if (mAdapter2 != null) {
                try {
                    // The adapter stays in the books view and shows the books that remain.
                    mAdapter2.setSampleGroups(songListBook);
                } catch (Exception ignored) {

                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Draws listItems, which is either the file list or the book list. bookshow picks the remove
     * action each row gets, and list holds the Realm records used for title clicks.
     */
    private final class RecylerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public boolean bookshow = false;
        public ArrayList<Song> listItems = new ArrayList<>();
        public List<RecyclerItem> list = new ArrayList<>();
        private class UserViewHolder extends RecyclerView.ViewHolder{
            public final TextView txtTitle;
            public final ImageButton downloadButton;

            public UserViewHolder(View view) {
                super(view);
                txtTitle = view.findViewById(R.id.sample_title);
                downloadButton = view.findViewById(R.id.download_button);
            }
        }

        public RecylerAdapterDownload() {

        }

        /**
         * Takes effect on the next bind. Rows already on screen keep their old listener until
         * rebound.
         */
        public void setBook(boolean b) {
            bookshow = b;
        }

        public void setListItems(List<RecyclerItem> l) {
            list = l;
        }

        /**
         * Keeps the passed reference and does not copy it, so songList.remove in a row click
         * changes the rows directly when songList is the shown list.
         */
        public void setSampleGroups(ArrayList<Song> list) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            listItems = list;
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sample_list_item, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof UserViewHolder) {
                    UserViewHolder userHolder = (UserViewHolder) holder;

                    final Song song = listItems.get(position);
                    String title = song.getTitle();

                    userHolder.txtTitle.setText(title);
                    userHolder.txtTitle.setFocusable(false);
                    userHolder.txtTitle.setTag(song);
                    // Opens the player for the first record whose non-empty title is contained in
                    // the row title. Example: row "A (3)" matches record "A". Rows with no
                    // matching record do nothing.
                    userHolder.txtTitle.setOnClickListener(v -> {
                        if (list != null && list.size() > 0) {
                            for (RecyclerItem rr : list) {
                                if (rr != null && rr.getTitle() != null && !rr.getTitle().isEmpty()) {
                                    if (song.getTitle().contains(rr.getTitle())) {
                                        try {
                                            selectHref(rr.getId(), rr.getUrl(), rr.getDeklamator1(), rr.getDeklamator2(),
                                                    rr.getRazdel(), rr.getUrlrazdel(), rr.getTitle(), rr.getAutor1(),
                                                    rr.getAutor2(), rr.getCountPlus(), rr.getCountMinus(), rr.getKratkoe(), rr.getUrlImage());
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });

                    userHolder.downloadButton.setFocusable(false);
                    userHolder.downloadButton.setTag(song);

                    // File view: toggles that file's download and removes it from songList, using
                    // the position captured when the row was bound.
                    if (!bookshow) {
                        userHolder.downloadButton.setOnClickListener(v -> {
                                String url = "";
                                try {
                                    url = song.getUrlBook();
                                } catch (Exception ignored) {
                                }
                                // Same API 24 http rewrite as removedAll. A null URL is passed to
                                // Uri.parse unchanged.
                                Uri uri = Uri.parse(Build.VERSION.SDK_INT == Build.VERSION_CODES.N && !TextUtils.isEmpty(url) ?
                                        url.replace("https://", "http://") : url);

                                downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");

                                try {
                                    songList.remove(position);
                                } catch (Exception ignored) {

                                }
                                try {
                                    notifyItemRemoved(position);
                                } catch (Exception ignored) {

                                }
                                try {
                                    // Rebinds the rows from position to the end so each row's
                                    // listener captures its new position.
                                    notifyItemRangeChanged(position, listItems.size());
                                } catch (Exception ignored) {

                                }
                        });
                    } else {
                        userHolder.downloadButton.setOnClickListener(v -> {
                            String url = song.getUrlBook();
                            if (!TextUtils.isEmpty(url)) {
                                try {
                                    url = url.substring(0, url.lastIndexOf("/"));
                                } catch (Exception ignored) {}

                                if (!TextUtils.isEmpty(url)) {
                                    // The task copies songList. Its onPostExecute later replaces
                                    // the rows with the rebuilt book list.
                                    new removedBook(songList, url).execute();
                                }
                            }

                            try {
                                // The book row disappears at once, before the background removal
                                // has finished.
                                listItems.remove(position);
                            } catch (Exception ignored) {

                            }
                            try {
                                notifyItemRemoved(position);
                            } catch (Exception ignored) {

                            }
                            try {
                                notifyItemRangeChanged(position, listItems.size());
                            } catch (Exception ignored) {

                            }
                        });
                    }

                    int downloadState = DownloadTracker.NOT_DOWNLOADED;
                    // DOWNLOADED shows the remove icon, FAILED shows the error icon, and any other
                    // state shows the download icon. Without a tracker the state stays NOT_DOWNLOADED.
                    if (downloadTracker != null) {
                        Uri uri = Uri.parse(song.getUrlBook());
                        downloadState = downloadTracker.isDownloaded(uri);
                    }

                    // Blue for every state but NOT_DOWNLOADED, which is grey. Both are ARGB values with full
                    // alpha.
                    int color = downloadState != DownloadTracker.NOT_DOWNLOADED ? 0xFF42A5F5 : 0xFFBDBDBD;
                    userHolder.downloadButton.setColorFilter(color);

                    int imgres = R.drawable.ic_download;
                    if (downloadState == DownloadTracker.DOWNLOADED) {
                        imgres = R.drawable.ic_action_remove_list;
                    } else if (downloadState == DownloadTracker.FAILED) {
                        imgres = R.drawable.ic_stat_download_error;
                    }
                    userHolder.downloadButton.setImageResource(imgres);
                }
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }

        @Override
        public int getItemCount() {
            // The null guard returns zero rows if a null list is ever passed to setSampleGroups.
            return listItems == null ? 0 : listItems.size();
        }
    }
}
