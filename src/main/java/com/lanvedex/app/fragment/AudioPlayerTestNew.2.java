package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Song;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Player screen for one book. It takes its book data from the fragment arguments, toggles the
 * controls between a loading state and a ready state, and starts downloads through
 * DownloadTracker.
 */
public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {
    /**
     * The one static formatter writes into this builder, so formatMs clears it before each use and
     * returns a copy through toString.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();
    @SuppressLint({"ConstantLocale"})
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    public Spinner Spinerspeed;
    public ArrayList<String> arrayHrev;
    public ArrayList<String> arrayTitle;
    public String bookFolder;
    public ImageButton button30secnexn;
    public ImageButton button30secprew;
    public FragmentActivity content;
    public DownloadTracker downloadTracker;
    public RequestManager glide;
    public ImageButton nextButton;
    public ImageButton playPauseButton;
    public PlaylistManager playlistManager;
    public ImageButton previousButton;
    public ArrayList<Song> songList;
    public TextView textViewLoadnewPlayer;
    public Boolean loading;
    public Boolean cilkly;
    public String http;
    public String deklamator;
    public String razdel;
    public String autor;
    public String title;
    public String oldTitle;
    public String newTitle;
    public String kratkoe;
    public String urlImage;
    public String urlRazdel;
    public String plus;
    public String minus;
    public String id;
    public Boolean bookSeria;
    public boolean PlayorPause;
    public boolean hasnext;
    public boolean hasprev;
    public String oldUrl;

    /**
     * The speed picker opens only while playback is on and an audio API exists. Otherwise it shows
     * a hint toast and resets the spinner to its first entry.
     */
    private void clickSpeed(){
        if (!PlayorPause || playlistManager == null || playlistManager.getAudioApi() == null){
            Toast toast = Toast.makeText(content ,
                    "Сначала нажмите плей!" , Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Spinerspeed.setSelection(0);
        }
        else{
            // performClick is wrapped so that a failure to open the picker is dropped instead of
            // crashing the screen.
            try{Spinerspeed.performClick();}
            catch(Exception ignored){}
        }
    }

    /**
     * loading is cleared before the controls are restored, and err is then passed on to update the
     * play/pause image.
     */
    private void doneLoading(boolean err){
        loading = false;
        loadCompleted();
        updatePlayPauseImage(err);
    }

    /**
     * Formats a position as "m:ss"-style text. Minutes and seconds are always two digits and the
     * hour part appears only when it is nonzero. Example: 3,725,000 ms gives hour 1, minute 2,
     * second 5, so "1:02:05", and 125,000 ms gives "02:05". Hours wrap at 24, so 90,000,000 ms (25
     * h) prints "1:00:00". Any negative value prints "--:--".
     */
    public static String formatMs(long milliseconds){
        if(milliseconds < 0) return "--:--";
        long seconds = milliseconds % 60000 / 1000;
        long minutes = milliseconds % (60 * 60 * 1000) / (60 * 1000);
        long hour = milliseconds % (60 * 60 * 24 * 1000) / (60 * 60 * 1000);
        try {
            // Without this reset the builder would still hold the previous call's text and the
            // result would be appended to it.
            formatBuilder.setLength(0);
            if (hour > 0) {
                return formatter.format("%d:%02d:%02d", hour, minutes, seconds).toString();
            }
        } catch (Exception ignored) {}
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Listeners are set up before the Glide request manager is created.
     */
    private void init() {
        setupListeners();
        glide = Glide.with(this);
    }

    /**
     * This reverses restartLoading. While the same book is loaded (oldTitle equals newTitle), prev
     * and next are shown only if hasprev and hasnext allow. After a switch to another book, both
     * are always shown.
     */
    private void loadCompleted(){
        textViewLoadnewPlayer.setVisibility(View.GONE);
        if (oldTitle.equals(newTitle)) {
            if (hasprev)
                previousButton.setVisibility(View.VISIBLE);
            else
                previousButton.setVisibility(View.INVISIBLE);
        }
        else
            previousButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        if (oldTitle.equals(newTitle)) {
            if (hasnext)
                nextButton.setVisibility(View.VISIBLE);
            else
                nextButton.setVisibility(View.INVISIBLE);
        }
        else
            nextButton.setVisibility(View.VISIBLE);
        // The 30-second skip buttons are shown in every case once loading ends.
        button30secprew.setVisibility(View.VISIBLE);
        button30secnexn.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the download of one track. On API 24 only, an https link is turned into http before
     * parsing. The label has the form title + "(3 из 10 )", where 10 is the size of songList.
     */
    private void onSampleDownloadButtonClicked(Song sample) {
        String uriS = sample.getUrlBook();
        if (Build.VERSION.SDK_INT == 24 && !TextUtils.isEmpty(uriS)){
            uriS = uriS.replace("https://", "http://");
        }
        Uri uri = Uri.parse(uriS);
        downloadTracker.toggleDownload(title + "(" + sample.getNumberBook() + " из " + songList.size() + " )", uri, "mp3");
    }

    /**
     * Hides every playback control and shows the loading text. loadCompleted makes them visible
     * again.
     */
    private void restartLoading(){
        loading = true;
        textViewLoadnewPlayer.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        button30secnexn.setVisibility(View.INVISIBLE);
        button30secprew.setVisibility(View.INVISIBLE);
    }
    /**
     * Each argument is read in its own try so that one failing key leaves the others intact. A
     * null bundle leaves every field unchanged. The bookseria flag decides which set of keys is
     * read.
     */
    private void retrieveExtras() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A failed read sets cilkly to false instead of leaving it null.
            try{cilkly = bundle.getBoolean("cykly");} catch(Exception ignored){cilkly = false;}
            try{id = bundle.getString("id");} catch(Exception ignored){}
            try{arrayHrev = bundle.getStringArrayList("arrayHref");} catch(Exception ignored){}
            try{arrayTitle = bundle.getStringArrayList("arrayTitle");} catch(Exception ignored){}
            try{bookSeria = bundle.getBoolean("bookseria");} catch(Exception ignored){}
            if (!bookSeria) {
                try {
                    http = bundle.getString("href");
                } catch (Exception ignored) {}
                // map older mirror domains to the current one
                if (http != null && !http.isEmpty()) {
                    // oldUrl keeps the link exactly as passed in, before any rewriting.
                    oldUrl = http;
                    http = http.replace("www.", "");
                    http = http.replace("audioknigi-online.com", "audioknigi-online.net");
                    http = http.replace("audioknigi-online.net", "audioknigi-online.me");
                    http = http.replace("audioknigi-online", "audioknigi");
                    http = http.replace(".me", ".zone");
                }
                // This picks where bookFolder comes from. When id is present but empty, it is
                // parsed from the link. When id is non-empty, id is used directly. When id is
                // null, it is parsed from the link. A null or empty link leaves bookFolder unset.
                if (http != null && !http.isEmpty() && id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me"))
                        try {
                            // The offset 4 is the length of ".me/", so the slice starts after the
                            // host and ends before ".html". When ".html" is absent, indexOf gives
                            // -1 and substring throws, which sends control to the fallback below.
                            bookFolder = http.substring(http.indexOf(".me/") + 4, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                // The fallback cuts the last 5 characters, the length of ".html",
                                // from the end of the string instead.
                                bookFolder = http.substring(http.indexOf(".me/") + 4, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else if (http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
                        try {
                            // The offset 6 is the length of ".zone/". The slice runs from after
                            // the host up to ".html".
                            bookFolder = http.substring(http.indexOf(".zone/") + 6, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                // As above, this drops the trailing 5 characters when ".html"
                                // cannot be found.
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else
                        bookFolder = http;
                } else if (http != null && !http.isEmpty() && id != null) {
                    bookFolder = id;
                }else if  (http != null && !http.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me"))
                        try {
                            bookFolder = http.substring(http.indexOf(".me/") + 4, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".me/") + 4, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else if (http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
                        try {
                            bookFolder = http.substring(http.indexOf(".zone/") + 6, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else
                        bookFolder = http;
                }
                try {
                    title = bundle.getString("title");
                } catch (Exception ignored) {}
                if (title != null) {
                    // This keeps only the text after the first opening quote and drops the final
                    // character. Example: "Серия “Книга”" becomes "Книга". When there is a closing
                    // quote but no opening one, indexOf gives -1, the start becomes 0, and only
                    // the last character is removed: "Книга”" becomes "Книга".
                    if (title.endsWith("”") || title.contains("“")) {
                        try {
                            title = title.substring(title.indexOf("“") + 1, title.length() - 1);
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            Crashlytics.setString("BOOKPLAYLIST", title);
                        }
                    }
                    // An empty title falls back to bookFolder, so this must run after bookFolder
                    // has been derived above.
                    if(title.isEmpty()) {
                        title = bookFolder;
                    }
                    // newTitle is compared with oldTitle in loadCompleted to choose how the
                    // prev/next buttons are shown.
                    newTitle = title;
                }
                try {
                    deklamator = bundle.getString("deklamator");
                } catch (Exception ignored) {}
                try {
                    autor = bundle.getString("autor");
                } catch (Exception ignored) {}
                try {
                    urlRazdel = bundle.getString("urlrazdel");
                } catch (Exception ignored) {}
                try {
                    plus = bundle.getString("plus");
                } catch (Exception ignored) {}
                // A leading "+" is stripped and the rest trimmed, so "+ 12" becomes "12".
                if(plus!= null && !plus.isEmpty()){
                    if(plus.startsWith("+")){
                        try{plus = plus.substring(1).trim();}
                        catch (Exception ignored){}
                    }
                }
                try {
                    minus = bundle.getString("minus");
                } catch (Exception ignored) {}
                // A leading "-" is stripped the same way, so "- 3" becomes "3".
                if(minus!= null && !minus.isEmpty()){
                    if(minus.startsWith("-")){
                        try{minus = minus.substring(1).trim();}
                        catch (Exception ignored){}
                    }
                }
                try {
                    kratkoe = bundle.getString("kratkoe");
                } catch (Exception ignored) {}
                try {
                    urlImage = bundle.getString("urlimage");
                } catch (Exception ignored) {}
                // The image link goes through the same ordered domain rewrite as the book link.
                if (urlImage != null && !urlImage.isEmpty()) {
                    urlImage = urlImage.replace("www.", "");
                    urlImage = urlImage.replace("audioknigi-online.com", "audioknigi-online.net");
                    urlImage = urlImage.replace("audioknigi-online.net", "audioknigi-online.me");
                    urlImage = urlImage.replace("audioknigi-online", "audioknigi");
                    urlImage = urlImage.replace(".me", ".zone");
                }
                try {
                    razdel = bundle.getString("razdel");
                } catch (Exception ignored) {}
            }
            else {//bookSeria
                // In the series branch deklamator, autor and razdel are not read, and urlImage is
                // kept without the domain rewrite.
                try {
                    id = bundle.getString("id");
                } catch (Exception ignored) {}
                try {
                    title = bundle.getString("title");
                } catch (Exception ignored) {}
                try {
                    http = bundle.getString("href");
                } catch (Exception ex) {
                }
                if (http != null && !http.isEmpty()) {
                    oldUrl = http;
                    http = http.replace("www.", "");
                    http = http.replace("audioknigi-online.com", "audioknigi-online.net");
                    http = http.replace("audioknigi-online.net", "audioknigi-online.me");
                    http = http.replace("audioknigi-online", "audioknigi");
                    http = http.replace(".me", ".zone");
                }
                try {
                    urlRazdel = bundle.getString("urlrazdel");
                } catch (Exception ignored) {}
                try {
                    urlImage = bundle.getString("urlimage");
                } catch (Exception ignored) {}
                try {
                    plus = bundle.getString("plus");
                } catch (Exception ignored) {}
                if(plus!= null && !plus.isEmpty()){
                    if(plus.startsWith("+")){
                        try{plus = plus.substring(1).trim();}
                        catch (Exception ignored){}
                    }
                }
                try {
                    minus = bundle.getString("minus");
                } catch (Exception ignored) {}
                if(minus!= null && !minus.isEmpty()){
                    if(minus.startsWith("-")){
                        try{minus = minus.substring(1).trim();}
                        catch (Exception ignored){}
                    }
                }
                try {
                    kratkoe = bundle.getString("kratkoe");
                } catch (Exception ignored) {}
                if (http != null && !http.isEmpty() && id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me"))
                        try {
                            bookFolder = http.substring(http.indexOf(".me/") + 4, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".me/") + 4, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else if (http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
                        try {
                            bookFolder = http.substring(http.indexOf(".zone/") + 6, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else
                        bookFolder = http;
                } else if (http != null && !http.isEmpty() && id != null) {
                    bookFolder = id;
                }else if  (http != null && !http.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me"))
                        try {
                            bookFolder = http.substring(http.indexOf(".me/") + 4, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".me/") + 4, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else if (http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
                        try {
                            bookFolder = http.substring(http.indexOf(".zone/") + 6, http.indexOf(".html"));
                        } catch (StringIndexOutOfBoundsException e) {
                            Crashlytics.setString("URL", http);
                            Crashlytics.logException(e);
                            try {
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e2) {
                                Crashlytics.logException(e2);
                            }
                        }
                    else
                        bookFolder = http;
                }
                // The title is read again here so that bookFolder is already set when the
                // empty-title fallback below runs.
                try {
                    title = bundle.getString("title");
                } catch (Exception ignored) {}
                if (title != null) {
                    if (title.endsWith("”") || title.contains("“")) {
                        try {
                            title = title.substring(title.indexOf("“") + 1, title.length() - 1);
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            Crashlytics.setString("BOOKPLAYLIST", title);
                        }
                    }
                    if(title.isEmpty()) {
                        title = bookFolder;
                    }
                    newTitle = title;
                }
            }
        }
    }
 }
