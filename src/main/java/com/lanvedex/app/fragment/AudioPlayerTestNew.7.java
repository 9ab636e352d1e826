package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.SongAdapter;
import com.lanvedex.app.adapter.SpinAdapter;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Playsong;
import com.lanvedex.app.model.Serial;
import com.lanvedex.app.model.Song;
import com.lanvedex.app.model.book;
import com.lanvedex.app.service.BackupAgent;
import com.bumptech.glide.RequestManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import java.util.ArrayList;

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {
    public Boolean bookSeria;
    public Boolean donthrefcycly;
    public int selectedPosition;
    public FragmentManager fragmentManager;
    public RequestManager glide;
    public ArrayList<String> arrayHrev;
    public ArrayList<String> arrayTitle;
    public String fulltextimetplay;
    public String id;
    public String oldTitle;
    public String newTitle;
    public boolean clikplayelist;
    public String bookFolder;
    public String error;
    public ArrayList<Song> songList;
    public TextView subtitleTextView;
    public String urlImage;
    public AlertDialog.Builder dialogBuilder;
    public AlertDialog b;
    public RealmConfiguration myConfig;
    public SharedPreferences sPref;
    public RealmList<Serial> serials;
    public RealmList<Playsong> playsongs;
    public String title;
    public String kratkoe;
    public String plus;
    public String minus;
    public String autor;
    public String deklamator;
    public String razdel;
    public String urlRazdel;
    public String http;
    public RelativeLayout downloaView;
    public FragmentActivity content;
    public TextView timefull;
    public RelativeLayout gifImageView;
    public TextView numberProgressBar;
    public TextView bookAutor1;
    public TextView bookDeklam1;
    public TextView boookRazdel;
    public Spinner listSeria;
    public Spinner SpinnerPlaylist;
    public ImageView artworkView;
    public TextView opisani;


    public PlaylistManager playlistManager;

    /**
     * Loads the book in the background, then fills the player screen with book data,
     * playlist and series lists, and saves the book to the reading list.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHe extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Loads book data off the main thread. The result is always null, and onPostExecute
            // never uses it.
            init();
            return null;
        }

        @Override
        @SuppressLint({"InflateParams", "SetTextI18n"})
        public void onPostExecute(final String file_url) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            // A non-empty error is shown as a centred toast, but the rest of the screen is still
            // filled.
            if (!error.isEmpty()) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // Everything below needs the host activity. If content is null, no views are filled,
            // no preferences are written and no backup is requested.
            if (content != null) {
                // An empty id means the preferences key is taken from the book URL. A null id
                // leaves bookFolder as it was, and a non-empty id is used directly. The two "?p="
                // branches must come before the two host-only branches, or query-style URLs would
                // be cut at ".html".
                if (id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p=")) {
                        try {
                            // The prefix is removed, so ".../?p=123" becomes "123".
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else if (http.contains("https://audioknigi.zone/?p=")) {
                        try {
                            bookFolder = http.replace("https://audioknigi.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me")) {
                        try {
                            // Takes the text between the host's "/" and ".html", so
                            // ".../some-book.html" gives "some-book". With no ".html", indexOf
                            // returns -1, substring throws, and the fallback drops the last five
                            // characters instead.
                            bookFolder = http.substring(http.indexOf(".me/") + 4, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".me/") + 4, http.length() - 5);
                            } catch (Exception e1) {
                                Crashlytics.logException(e1);
                            }
                        }
                    } else if (!http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone")) {
                        try {
                            bookFolder = http.substring(http.indexOf(".zone/") + 6, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                // Fallback for a URL without ".html": the last five characters are
                                // dropped whatever they are.
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e1) {
                                Crashlytics.logException(e1);
                            }
                        }
                    } else {
                        // Any other URL uses the whole URL as the key.
                        bookFolder = http;
                    }
                } else if (id != null) {
                    bookFolder = id;
                }
                try {
                    if (songList != null && songList.size() > 0) {
                        try {
                            // This subtitle uses selectedPosition before it is reloaded from
                            // preferences below, so it shows the previous value.
                            subtitleTextView.setText(songList.get(0).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
                        } catch (Exception ignore) {
                        }
                        ArrayList<String> arrayListStringPlay = new ArrayList<>();
                        for (Song songplay : songList) {
                            arrayListStringPlay.add(songplay.getTitle());
                        }
                        if (arrayListStringPlay.size() > 0) {
                            SpinAdapter spinadapterPl = new SpinAdapter(content, arrayListStringPlay);
                            SpinnerPlaylist.setAdapter(spinadapterPl);
                            SpinnerPlaylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    // Playback starts from a selection only when clikplayelist was
                                    // set and the position actually changed. The selection
                                    // callback that follows setAdapter therefore does not restart
                                    // playback by itself.
                                    if (clikplayelist) {
                                        if (selectedPosition != position) {
                                            if (playlistManager != null) {
                                                try {
                                                    selectedPosition = position;
                                                    // Playback restarts only when the loaded book is the
                                                    // one already playing and the manager has a current
                                                    // item. Any exception, including a null oldTitle, is
                                                    // swallowed.
                                                    if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                                                        startPlayback(true);
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
                                    // Runs on every selection, so one set flag permits at most one
                                    // playback restart.
                                    clikplayelist = false;
                                    selectedPosition = position;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                }
                // The series list is shown only when both the title and link lists are non-empty
                // and donthrefcycly is set.
                if (arrayTitle.size() > 0 && arrayHrev.size() > 0 && donthrefcycly) {
                    if (listSeria.getVisibility() == View.GONE) {
                        listSeria.setVisibility(View.VISIBLE);
                    }
                    SongAdapter adapter = new SongAdapter(newTitle, fragmentManager, content, arrayTitle, arrayHrev);
                    listSeria.setAdapter(adapter);
                }
                // bookFolder prefixes every preferences key in this method ("_songList",
                // "_fulltime", "_reading"), so it must be settled before this point. The saved
                // track index is restored here and defaults to 0.
                if (sPref != null && sPref.contains(bookFolder + "_songList")) {
                    selectedPosition = sPref.getInt(bookFolder + "_songList", 0);
                } else {
                    selectedPosition = 0;
                }
                // The reader, author, category and cover are bound only for this flag. Vote
                // counts, duration, reading-list save and description run either way.
                if (bookSeria) {
                    if (deklamator != null && !deklamator.isEmpty()) {
                        bookDeklam1.setVisibility(View.VISIBLE);
                        bookDeklam1.setText(deklamator);
                        bookDeklam1.setOnClickListener(v -> {
                            // While the download panel is visible, a tap only hides it and does
                            // not navigate.
                            if (downloaView.getVisibility() == View.VISIBLE) {
                                downloaView.setVisibility(View.GONE);
                            } else {
                                String site = "https://audioknigi.zone/reader/";
                                Fragment fragment_detail = new detailFragment();
                                Bundle bundle = new Bundle();
                                String conversion;
                                try {
                                    // Builds a URL slug: spaces become hyphens and letters become
                                    // lower case, so "Some Name" becomes "some-name".
                                    conversion = (deklamator.replace(" ", "-")).toLowerCase();
                                } catch (Exception e) {
                                    conversion = deklamator;
                                }
                                bundle.putString("href", site + conversion);
                                bundle.putString("title", deklamator);
                                bundle.putString("razdel", razdel);
                                fragment_detail.setArguments(bundle);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment_detail).addToBackStack("detail").commitAllowingStateLoss();
                            }
                        });
                    } else {
                        bookDeklam1.setVisibility(View.GONE);
                    }
                    if (autor != null && !autor.isEmpty()) {
                        String site = "https://audioknigi.zone/tag/";
                        // The fragment and bundle are created once, when the view is bound. Every
                        // later tap reuses them.
                        Fragment fragment_detail = new detailFragment();
                        Bundle bundle = new Bundle();
                        bookAutor1.setVisibility(View.VISIBLE);
                        bookAutor1.setText(autor);
                        bookAutor1.setOnClickListener(v -> {
                            if (downloaView.getVisibility() == View.VISIBLE) {
                                downloaView.setVisibility(View.GONE);
                            } else {
                                String conversion;
                                try {
                                    conversion = (autor.replace(" ", "-")).toLowerCase();
                                } catch (Exception e) {
                                    conversion = autor;
                                }
                                bundle.putString("href", site + conversion);
                                bundle.putString("title", autor);
                                bundle.putString("razdel", razdel);
                                fragment_detail.setArguments(bundle);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment_detail).addToBackStack("detail").commitAllowingStateLoss();
                            }
                        });
                    } else {
                        bookAutor1.setVisibility(View.GONE);
                    }
                    if (razdel != null && !razdel.isEmpty()) {
                        boookRazdel.setText(razdel);
                        if (urlRazdel != null && !urlRazdel.isEmpty()) {
                            boookRazdel.setOnClickListener(v -> {
                                if (downloaView.getVisibility() == View.VISIBLE) {
                                    downloaView.setVisibility(View.GONE);
                                } else {
                                    if (boookRazdel.getText() != null) {
                                        try {
                                            // The category title is read back from the view, so
                                            // the navigation uses whatever text the view shows.
                                            razdel = boookRazdel.getText().toString();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (!razdel.isEmpty()) {
                                        Fragment fragment_detail = new detailFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("href", urlRazdel);
                                        bundle.putString("title", razdel);
                                        bundle.putString("razdel", razdel);
                                        fragment_detail.setArguments(bundle);
                                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment_detail).addToBackStack("detail").commitAllowingStateLoss();
                                    }
                                }
                            });
                        }
                    }
                    if (urlImage != null && !urlImage.isEmpty()) {
                        if (urlImage.startsWith("//")) {
                            urlImage = urlImage.replace("//", "https://");
                        }
                        urlImage = urlImage.replace("www.", "");
                        urlImage = urlImage.replace("audioknigi-online.com", "audioknigi-online.net");
                        urlImage = urlImage.replace("audioknigi-online.net", "audioknigi-online.me");
                        urlImage = urlImage.replace("audioknigi-online", "audioknigi");
                        urlImage = urlImage.replace(".me", ".zone");
                        if (!TextUtils.isEmpty(urlImage)) {
                            // On API level 24 and below the image is requested over http instead
                            // of https.
                            if (android.os.Build.VERSION.SDK_INT <= 24) {
                                urlImage = urlImage.replace("https://", "http://");
                            }
                        }
                        glide.load_4(urlImage).into(artworkView);
                    }
                }
                if (plus != null && !plus.isEmpty()) {
                    // Strips a leading sign and spaces, so "+ 12" becomes "12" before it is
                    // stored.
                    if (plus.startsWith("+")) {
                        try {
                            plus = plus.substring(1).trim();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (minus != null && !minus.isEmpty()) {
                    // Same for the minus count: "-3" becomes "3".
                    if (minus.startsWith("-")) {
                        try {
                            minus = minus.substring(1).trim();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (sPref != null) {
                    if (fulltextimetplay != null && !fulltextimetplay.isEmpty()) {
                        // The total duration is both shown and saved per book, but only when
                        // preferences are available.
                        timefull.setText(fulltextimetplay);
                        sPref.edit().putString(bookFolder + "_fulltime", fulltextimetplay).apply();
                    }
                }
                if (playsongs != null && playsongs.size() > 0) {
                    SharedPreferences.Editor editor;
                    // The "_reading" flag is written before the save, so each book folder is added
                    // to the reading list at most once. The check is contains(), so any stored
                    // value, 0 included, prevents a later save.
                    if (sPref != null && !sPref.contains(bookFolder + "_reading")) {
                        editor = sPref.edit();
                        editor.putInt(bookFolder + "_reading", 1).apply();
                        try {
                            // If building the configuration throws, Realm is initialised with the
                            // activity and the build is tried once more. A second failure is only
                            // logged, and myConfig keeps its old value.
                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            try {
                                Realm.init(content);
                                myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                            } catch (Exception ee) {
                                Crashlytics.logException(ee);
                            }
                        }
                        try {
                            final Realm realm = Realm.getInstance(myConfig);
                            // The transaction runs asynchronously and reads these fields when it
                            // executes, not when it is queued. The Realm instance is closed in
                            // both the success and the error callback, and only if it is still
                            // open.
                            realm.executeTransactionAsync(realm1 -> {
                                // Initialize an object
                                book mybook = realm1.createObject(book.class);
                                mybook.setId(id);
                                mybook.getSerilas().addAll(serials);
                                mybook.getRealmList().addAll(playsongs);
                                mybook.setTitleBook(title);
                                mybook.setCategoryBook(razdel);
                                mybook.setUrlCategoryBook(urlRazdel);
                                mybook.setCountPlus(plus);
                                mybook.setCountMinus(minus);
                                mybook.setUrlBook(http);
                                mybook.setUrlImage(urlImage);
                                mybook.setAutor1(autor);
                                // The second author and second reader are always stored as empty
                                // strings.
                                mybook.setAutor2("");
                                mybook.setDeklamator1(deklamator);
                                mybook.setDeklamator2("");
                                mybook.setKratkoeOpisanie(kratkoe);
                            }, () -> {
                                if (!realm.isClosed()) {
                                    realm.close();
                                }
                            }, error1 -> {
                                if (!realm.isClosed()) {
                                    realm.close();
                                }
                            });
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            // Only a synchronous failure while opening Realm or queuing the
                            // transaction resets the flag to 0. Errors inside the transaction
                            // reach only the error callback.
                            editor = sPref.edit();
                            editor.putInt(bookFolder + "_reading", 0).apply();
                        }
                    }
                } else {
                    if (playsongs == null || playsongs.isEmpty()) {
                        try {
                            // Shown when the playlist is null or empty. Nothing is then saved to
                            // the reading list.
                            Toast toast = Toast.makeText(content, "Плейлист не загружен!" + " Откройте книгу заново!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (kratkoe != null && !kratkoe.isEmpty()) {
                    try {
                        // Tapping the description opens it in a dialog, and tapping the dialog
                        // text closes it.
                        opisani.setOnClickListener(v -> {
                            if (downloaView.getVisibility() == View.VISIBLE) {
                                downloaView.setVisibility(View.GONE);
                            } else {
                                dialogBuilder = new AlertDialog.Builder(content);
                                LayoutInflater inflaterLayout = (LayoutInflater) content.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                if (inflaterLayout != null) {
                                    final View dialogView = inflaterLayout.inflate(R.layout.opisanie_dialog_spisok, null);
                                    final TextView textViewopisa = dialogView.findViewById(R.id.textViewopisa_new);
                                    textViewopisa.setText(kratkoe);
                                    dialogBuilder.setView(dialogView);
                                    b = dialogBuilder.create();
                                    b.show();
                                    textViewopisa.setOnClickListener(v1 -> {
                                        if (b != null) {
                                            b.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // Requested after all preference writes above, so they are included. A failure
                    // is only logged.
                    BackupAgent.requestBackup(content);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

}
