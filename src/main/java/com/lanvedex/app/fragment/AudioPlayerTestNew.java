package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Playsong;
import com.lanvedex.app.model.Serial;
import com.lanvedex.app.model.Song;
import com.bumptech.glide.RequestManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.data.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import com.bumptech.glide.Glide;
import android.content.res.Configuration;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.data.Samples;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import java.util.LinkedList;
import java.util.List;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.lanvedex.app.adapter.SongAdapter;
import com.lanvedex.app.adapter.SpinAdapter;
import com.lanvedex.app.helper.DialoNote;
import com.lanvedex.app.model.book;
import com.lanvedex.app.service.BackupAgent;
import com.lanvedex.app.service.BookDownloadService;
import io.realm.Realm;
import io.realm.RealmResults;
import android.content.pm.PackageManager;
import com.lanvedex.app.MainActivity;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import java.util.Objects;
import org.jsoup.nodes.Element;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import okhttp3.internal.http2.ConnectionShutdownException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;


/**
 * The three interfaces feed onPlaybackStateChanged and onPlaylistItemChanged, onProgressUpdated,
 * and onDownloadsChanged; the playlist callbacks only arrive while the fragment is registered,
 * which is between onResume or setupPlaylistManager and onPause or onDestroyView.
 */
public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {
    /**
     * Shared manager taken from MainApp. It outlives this fragment, so it may already hold another
     * book's playlist when the screen opens, which is why most handlers compare oldTitle with
     * newTitle before acting on it.
     */
    public PlaylistManager playlistManager;
    /**
     * Series entries, scraped from the page or rebuilt from the passed arrays; they are copied
     * into the read-list Realm object together with playsongs once a playlist has loaded.
     */
    public RealmList<Serial> serials;
    /**
     * Tracks in Realm form, filled in step with songList by AsyncTaskHelper or taken from a stored
     * book. A non-empty list is the condition for writing the book to the read list in
     * onPostExecute.
     */
    public RealmList<Playsong> playsongs;
    public RequestManager glide;
    public TextView bookRazdel, bookAutor1, bookDeklam1, subtitleTextView,
            durationView, currentPositionView, timefull, opisani, TextTimer,numberProgressBar,textViewLoadnewPlayer,textSpeed;
    public ImageButton playPauseButton, nextButton, previousButton, favoriteButton, button30secprew, button30secnext,timebutton;
    /**
     * Id that setupPlaylistManager stamps on the manager. When the manager already carries it and
     * holds a current item of another title, setupPlaylistManager saves that book's progress and
     * stops it before loading this one.
     */
    public static final int PLAYLIST_ID = 4;
    public SeekBar seekBar;
    /**
     * Tracks of the shown book in playlist order. Its indexes are the values stored under the
     * _songList key and used as selectedPosition, and the spinner rows follow the same order.
     */
    public ArrayList<Song> songList;
    /**
     * The my_prefs store. It holds per-book keys made of bookFolder plus _songList, _songPosit,
     * _songDur, _favorite, _speed, _reading and _fulltime, and the global keys saved_text,
     * lastreadingtitle and lastreadinghttp.
     */
    public SharedPreferences sPref;
    /**
     * Default preferences, read here only for the savespeed and disable_sleep switches.
     */
    public SharedPreferences defaultShared;
    public AlertDialog.Builder dialogBuilder;
    public Spinner listSeria,SpinnerPlaylist,Spinerspeed;
    public AlertDialog b;
    /**
     * loading is true between restartLoading and doneLoading; onProgressUpdated leaves the loading
     * state once a positive position arrives. donthrefcycly decides in onPostExecute whether the
     * series list is shown.
     */
    public Boolean loading = false,donthrefcycly=false;
    /**
     * 1 while this fragment is registered as playlist and progress listener. setupPlaylistManager
     * registers only when it is 0, so every place that unregisters resets it to 0.
     */
    public int onregister = 0;
    /**
     * Comes from the cykly argument. When true, the series list is neither scraped from the page
     * nor rebuilt from the stored book, and the passed arrays are used instead.
     */
    public Boolean cilkly=false;
    public DownloadTracker downloadTracker;
    public FragmentActivity content;
    /**
     * Set on each item change, so the next progress report with a positive duration that differs
     * from currentduration resizes the seek bar once and then clears it.
     */
    public boolean shouldSetDuration;
    public String fulltextimetplay = "";
    public RecylerAdapterDownload sampleAdapter;
    /**
     * selectedPosition is the songList index to play or show. saveSeekbar becomes 1 after a stored
     * position is drawn on the seek bar, and SeekBarChanged then swallows one change and resets it
     * to 0.
     */
    public int selectedPosition = 0,saveSeekbar=0;
    public RelativeLayout gifImageView,downloaView;
    public ArrayList<String> arrayTitle;
    public ArrayList<String> arrayHrev;
    /**
     * True while the user drags the seek bar; onProgressUpdated leaves the bar and the position
     * text alone during that time.
     */
    public boolean userInteracting;
    /**
     * True while a sleep-timer preset is chosen; turning the preset cycle to off sets it back to
     * false.
     */
    public Boolean timerOpen = false;
    /**
     * Static buffer behind formatMs. It is shared by every call, which is why formatMs empties it
     * before each format.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();
    @SuppressLint("ConstantLocale")
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    public ImageView artworkView;
    /**
     * Milliseconds left on the local countdown. 0 means no countdown is running, and updateTime
     * only starts a new one in that case.
     */
    public long tempText = 0;
    public FragmentManager fragmentManager;
    public RealmConfiguration myConfig;
    /**
     * Book metadata from the arguments, later overwritten by scraped values. oldTitle is the title
     * the shared player is working on and newTitle the title shown here; error holds the message
     * that onPostExecute shows as a toast.
     */
    public String http = "", deklamator = "", razdel = "", autor = "", title = "", oldTitle = "", newTitle = "", kratkoe = "", urlImage = "", urlRazdel = "", error = "";
    /**
     * Prefix of every per-book preference key, taken from the book id or from its address. It
     * stays null when no address is passed, and then the keys start with the text null.
     */
    public String bookFolder;
    public LinearLayout linertop;
    /**
     * Restore flags used by setupPlaylistManager: 0 means the saved state has not been read, 1
     * means it was read and is waiting to be used, 2 means it was used. onsaveProg 1 makes the
     * next PLAYING state seek to the stored position.
     */
    public int onnsaveList = 0, onsaveProg = 0;
    /**
     * Rating counts kept as text; a leading plus or minus sign is stripped before they are stored.
     */
    public String plus = "0";
    public String minus = "0";
    /**
     * Index of the next sleep-timer preset, from 0 to 9; the timer click handler maps each value
     * to a length and steps it on.
     */
    public int time = 0;
    /**
     * Set when the user opens the playlist spinner or taps a row in the download list. It lets a
     * spinner choice start playback and makes startPlayback begin the chosen track at 0 instead of
     * the saved position.
     */
    public boolean clikplayelist = false;
    /**
     * Book id. When empty, bookFolder is cut from the address; when non-empty, bookFolder equals
     * it.
     */
    public String id = "";
    /**
     * bookseria argument. Series books always load from the page, never from the read list, and
     * take their cover and metadata from the scraped page.
     */
    public Boolean bookSeria = false;
    /**
     * Length of the chosen sleep-timer preset in milliseconds; 0 when the timer is off.
     */
    public long timText = 0;
    /**
     * Fallback user agent for the playlist request. onCreateView replaces it with the WebView
     * default when one can be read.
     */
    public String useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6)" +
            " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
    /**
     * Playback speed factor, 1 being normal speed. With savespeed on it is restored from the
     * _speed key and applied on the first PLAYING state.
     */
    public float speed = 1;
    /**
     * True while the player reports playing. The speed controls refuse to act while it is false
     * and put the spinner back on its label.
     */
    public boolean PlayorPause = false;
    /**
     * Last known position and duration in milliseconds. They are stored as int, which holds values
     * up to about 24.8 days.
     */
    public long currentprogres = 0, currentduration = 0;
    /**
     * Whether the playlist has an item after and before the current one; set by
     * onPlaylistItemChanged and read by loadCompleted to show or hide next and previous.
     */
    public boolean hasnext = false, hasprev = false;
    /**
     * The address exactly as it came in the arguments, before host rewriting; it is stored as
     * lastreadinghttp whenever playback is started from this screen.
     */
    public String oldUrl = "";
    /**
     * User setting that keeps the chosen speed per book under the _speed key.
     */
    public Boolean savespeed = false;
    /**
     * Becomes 1 after the saved speed has been applied on a PLAYING state, so later PLAYING events
     * leave the speed alone for the rest of this fragment's life.
     */
    public int oneclickspeed = 0;

    /**
     * Local countdown that mirrors the audio API's sleep timer on screen; null when none exists.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * Cancels and drops the countdown. Setting it to null is what lets changeTimer create a new
     * one, because changeTimer does nothing while a timer object exists.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception e) {
            }
            countDownTimer = null;
        }
    }

    /**
     * The argument is passed as CountDownTimer's millisInFuture, so it is in milliseconds whatever
     * its name says; ticks come every 1000 ms. While a timer already exists this does nothing, so
     * call cancelTimer first to restart. A null argument fails on unboxing and is only logged.
     */
    private void changeTimer(Long sec) {
        // The audio API timer is started separately in updateTime; this countdown only drives the
        // on-screen text and the save in onFinish.
        if (countDownTimer == null) {
            try {
                countDownTimer = new CountDownTimer(sec, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // A non-zero tempText tells updateTime that a countdown is already
                        // running, so redrawing the pause icon does not restart it.
                        tempText = millisUntilFinished;
                        TextTimer.setText(formatMs(tempText));
                    }

                    public void onFinish() {
                        // When the countdown ends, the preset cycle goes back to its first step
                        // and the timer counts as closed; the current track index, position and
                        // duration are saved under this book's keys.
                        time = 0;
                        tempText = 0;
                        timerOpen = false;
                        if (sPref != null) {
                            sPref.edit().putInt(bookFolder + "_songList", selectedPosition).apply();
                            sPref.edit().putInt(bookFolder + "_songPosit", (int) currentprogres).apply();
                            sPref.edit().putInt(bookFolder + "_songDur", (int) currentduration).apply();
                        }
                    }
                }.start();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }
    /**
     * Stops both the audio API timer and the local countdown but keeps the chosen preset. The text
     * shows the full preset length again and tempText 0 lets updateTime start it afresh. Nothing
     * happens when timText is 0, and the timers are left running when there is no audio API.
     */
    private void TimerPause() {
        if (timText != 0) {
            TextTimer.setText(formatMs(timText));
            tempText = 0;
            if (playlistManager != null && playlistManager.getAudioApi() != null) {
                playlistManager.getAudioApi().cancelTimer();
                cancelTimer();
            }
        }
    }
    /**
     * Registered in onCreateView for the PlayOrPause action and reacts to the status extra in the
     * same way onPlaybackStateChanged reacts to library states. A missing status extra makes the
     * string switch throw NullPointerException, since switching on a null String does.
     */
    public final BroadcastReceiver broadCastNewMessage = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("status")) {
                case "play":
                    // play ends the loading state with the pause icon and marks playback as
                    // running; it is ignored when another book is playing.
                    if (oldTitle.equals(newTitle)) {
                        doneLoading(true);
                        PlayorPause = true;
                    }
                    break;
                // seeking, preparing and retrieving all put the screen back into the loading state
                // with the transport buttons hidden.
                case "seeking":
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                case "preparing":
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                case "retrieving":
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                // error shows the network toast whatever book is playing, then saves the playing
                // item's title, position, duration and track index.
                case "error":
                        try {
                            Toast toast = Toast.makeText(content,
                                    "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                        }

                        if (sPref != null) {
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                // This local bookFolder shadows the field, so the keys written
                                // below belong to the item in the player, which need not be the
                                // book on screen.
                                String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                                if ((bookFolder != null) && (!bookFolder.isEmpty())) {
                                    MediaItem item = null;
                                    try {
                                        item = playlistManager.getCurrentItem();
                                    } catch (Exception e) {
                                    }
                                    if (item != null) {
                                        try {
                                            sPref.edit().putString("saved_text", item.getTitle()).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long position = 0;
                                    try {
                                        position = playlistManager.getCurrentProgress().getPosition();
                                    } catch (Exception ignored) {

                                    }
                                    // A position or duration of 0 is not written, so a value saved
                                    // earlier is kept when the player reports nothing yet.
                                    if (position > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songPosit", (int) position).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long duration = 0;
                                    try {
                                        duration = playlistManager.getCurrentProgress().getDuration();
                                    } catch (Exception ignored) {

                                    }
                                    if (duration > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songDur", (int) duration).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    try {
                                        sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    break;
                // stop and pause save the same state as error and then show the play icon; unlike
                // error they are ignored when another book is playing.
                case "stop":
                    if (oldTitle.equals(newTitle)) {
                        PlayorPause = false;


                        if (sPref != null) {
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                                if ((bookFolder != null) && (!bookFolder.isEmpty())) {
                                    MediaItem item = null;
                                    try {
                                        item = playlistManager.getCurrentItem();
                                    } catch (Exception e) {
                                    }
                                    if (item != null) {
                                        try {
                                            sPref.edit().putString("saved_text", item.getTitle()).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long position = 0;
                                    try {
                                        position = playlistManager.getCurrentProgress().getPosition();
                                    } catch (Exception ignored) {

                                    }
                                    if (position > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songPosit", (int) position).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long duration = 0;
                                    try {
                                        duration = playlistManager.getCurrentProgress().getDuration();
                                    } catch (Exception ignored) {

                                    }
                                    if (duration > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songDur", (int) duration).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    try {
                                        sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        doneLoading(false);
                    }
                    break;
                case "pause":
                    if (oldTitle.equals(newTitle)) {
                        PlayorPause = false;


                        if (sPref != null) {
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                                if ((bookFolder != null) && (!bookFolder.isEmpty())) {
                                    MediaItem item = null;
                                    try {
                                        item = playlistManager.getCurrentItem();
                                    } catch (Exception e) {
                                    }
                                    if (item != null) {
                                        try {
                                            sPref.edit().putString("saved_text", item.getTitle()).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long position = 0;
                                    try {
                                        position = playlistManager.getCurrentProgress().getPosition();
                                    } catch (Exception ignored) {

                                    }
                                    if (position > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songPosit", (int) position).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long duration = 0;
                                    try {
                                        duration = playlistManager.getCurrentProgress().getDuration();
                                    } catch (Exception ignored) {

                                    }
                                    if (duration > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songDur", (int) duration).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    try {
                                        sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        doneLoading(false);
                    }
                    break;
                // itemchange flags the seek bar duration for resizing on the next progress report
                // and refreshes the subtitle from the manager's last item change, or from songList
                // when no change is known.
                case "itemchange":
                    if (oldTitle.equals(newTitle)) {
                        shouldSetDuration = true;
                        if (playlistManager != null) {
                            PlaylistItemChange<MediaItem> change = playlistManager.getCurrentItemChange();
                            if (change != null) {
                                onPlaylistItemChanged(change.getCurrentItem(), change.getHasNext(), change.getHasPrevious());
                            } else {
                                // Example: selectedPosition 2 in a list of 10 shows the title at
                                // index 2 followed by (2 из 10). An index past the end throws and
                                // is swallowed, leaving the old text.
                                if ((songList != null)&&(songList.size() > 0)) {
                                    try {
                                        subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+selectedPosition +" из "+songList.size() +")");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            if ((songList != null)&&(songList.size() > 0)) {
                                try {
                                    subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+selectedPosition +" из "+songList.size() +")");
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Opens the speed spinner only while playing with an audio API present. Otherwise it shows a
     * toast and puts the spinner back on its label at index 0.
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
            try{Spinerspeed.performClick();}
            catch(Exception ignored){}
        }
    }

    /**
     * Leaves the loading state. The argument only chooses the icon: true shows pause, false shows
     * play.
     */
    private void doneLoading(boolean err){
        loading = false;
        loadCompleted();
        updatePlayPauseImage(err);
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up; hours wrap every 24 hours.
     * Example: 3,725,000 ms gives hour 1, minute 2, second 5, so 1:02:05; 65,000 ms gives 01:05;
     * 90,000,000 ms (25 hours) gives 1:00:00; any negative value gives --:--.
     */
    public static String formatMs(long milliseconds){
        if(milliseconds < 0) return "--:--";
        long seconds = milliseconds % 60000 / 1000;
        long minutes = milliseconds % (60 * 60 * 1000) / (60 * 1000);
        long hour = milliseconds % (60 * 60 * 24 * 1000) / (60 * 60 * 1000);
        try {
            // The Formatter appends to the shared builder, so without clearing it each result
            // would also contain every earlier one.
            formatBuilder.setLength(0);
            if (hour > 0) {
                return formatter.format("%d:%02d:%02d", hour, minutes, seconds).toString();
            }
        } catch (Exception ignored) {}
        // Reached for times under an hour and also when the hour format throws.
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Must run after the view fields are looked up, since setupListeners calls methods on them;
     * glide is needed before onCreateView loads the cover.
     */
    private void init() {
        setupListeners();
        glide = Glide.with(this);
    }

    /**
     * Shows the controls again and hides the loading text. For the playing book, previous and next
     * appear only when the playlist has such an item; for another book both stay visible.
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
        button30secprew.setVisibility(View.VISIBLE);
        button30secnext.setVisibility(View.VISIBLE);
    }

    /**
     * Queues or toggles the download of one track. On Android N exactly (API 24) the address is
     * switched to plain http, the same switch made wherever DownloadTracker is asked about a
     * track, so the lookup and the download use one Uri. Example: book title X, track number 3 of
     * 12 gives the label X(3 из 12 ).
     */
    private void onSampleDownloadButtonClicked(Song sample) {
        String uriS = sample.getUrlBook();
        // The scheme switch applies only to API 24; other versions keep the address as stored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N && !TextUtils.isEmpty(uriS)){
            uriS = uriS.replace("https://", "http://");
        }
        Uri uri = Uri.parse(uriS);
        downloadTracker.toggleDownload(title + "(" + sample.getNumberBook() + " из " + songList.size() + " )", uri, "mp3");
    }

    /**
     * Enters the loading state: only the loading text stays visible and every transport button is
     * hidden until loadCompleted runs, so no seek or skip can be issued while the player prepares.
     */
    private void restartLoading(){
        loading = true;
        textViewLoadnewPlayer.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        button30secnext.setVisibility(View.INVISIBLE);
        button30secprew.setVisibility(View.INVISIBLE);
    }
    /**
     * Reads the fragment arguments into the book fields and derives bookFolder and newTitle. Each
     * get is wrapped on its own, so one bad extra leaves the others intact. The two branches
     * differ: the series branch reads no razdel, autor or deklamator and does not rewrite the
     * cover host.
     */
    private void retrieveExtras() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false for a missing key, so an absent cykly argument means
            // the series list may be scraped.
            try{cilkly = bundle.getBoolean("cykly");} catch(Exception ignored){cilkly = false;}
            // getString returns null for a missing key; a null id makes the bookFolder rules below
            // fall through to the address-based branch.
            try{id = bundle.getString("id");} catch(Exception ignored){}
            try{arrayHrev = bundle.getStringArrayList("arrayHref");} catch(Exception ignored){}
            try{arrayTitle = bundle.getStringArrayList("arrayTitle");} catch(Exception ignored){}
            try{bookSeria = bundle.getBoolean("bookseria");} catch(Exception ignored){}
            // Single books get their metadata from the arguments; series books get it later from
            // the scraped page.
            if (!bookSeria) {
                try {
                    http = bundle.getString("href");
                } catch (Exception ignored) {}
                // map older mirror domains to the current one
                if (http != null && !http.isEmpty()) {
                    oldUrl = http;
                    // The replacements run in order and each feeds the next, so an older host name
                    // is carried step by step to the final one. Reordering them breaks the chain
                    // and leaves an older host in the address.
                    http = http.replace("www.", "");
                    http = http.replace("audioknigi-online.com", "audioknigi-online.net");
                    http = http.replace("audioknigi-online.net", "audioknigi-online.me");
                    http = http.replace("audioknigi-online", "audioknigi");
                    http = http.replace(".me", ".zone");
                }
                // bookFolder choice: with an empty id the address decides; with a non-empty id the
                // id is used; with a null id the address decides as well. Query-style addresses
                // keep what follows the ?p= prefix, path-style ones keep the part between the
                // host's slash and .html.
                if (http != null && !http.isEmpty() && id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi.zone/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (!http.contains("https://audioknigi-online.me/?p=") && http.contains("audioknigi-online.me"))
                        try {
                            // Example: a path ending in /some-book.html gives some-book. When
                            // .html is absent, indexOf returns -1, substring throws
                            // StringIndexOutOfBoundsException, and the fallback takes everything
                            // up to the last five characters instead.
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
                    else if (!http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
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
                    // A non-empty id is used as the key prefix as is, so preferences follow the id
                    // even if the address changes.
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
                            bookFolder = http.replace("https://audioknigi.zone/?p=", "");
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
                    else if (!http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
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
                // The title is read after bookFolder is known, so an empty title can fall back to
                // it.
                try {
                    title = bundle.getString("title");
                } catch (Exception ignored) {}
                if (title != null) {
                    // A quoted title keeps only the text after the opening quote, without its last
                    // character. Example: Author “Book” becomes Book.
                    if (title.endsWith("”") || title.contains("“")) {
                        try {
                            title = title.substring(title.indexOf("“") + 1, title.length() - 1);
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            Crashlytics.setString("BOOKPLAYLIST", title);
                        }
                    }
                    // An empty title falls back to bookFolder, which can itself be null.
                    if(title.isEmpty()) {
                        title = bookFolder;
                    }
                    // newTitle is set only when a title argument exists; otherwise it keeps its
                    // empty start value, and oldTitle comparisons then match only an empty saved
                    // title.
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
                // A leading sign is stripped and the rest trimmed, so +12 is stored as 12 and -3
                // as 3; values without the sign stay unchanged.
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
                try {
                    urlImage = bundle.getString("urlimage");
                } catch (Exception ignored) {}
                // The cover address gets the same host rewrite as the page address, in the same
                // order.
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
                // Series branch. The title is read here and once more at the end, after bookFolder
                // is known, so the empty-title fallback can use it.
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
                // Same bookFolder rules as the non-series branch: empty id uses the address,
                // non-empty id is used directly, null id uses the address.
                if (http != null && !http.isEmpty() && id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi-online.me/?p=", "");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    else if (http.contains("https://audioknigi.zone/?p="))
                        try {
                            bookFolder = http.replace("https://audioknigi.zone/?p=", "");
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
                    else if (!http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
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
                            bookFolder = http.replace("https://audioknigi.zone/?p=", "");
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
                    else if (!http.contains("https://audioknigi.zone/?p=") && http.contains("audioknigi.zone"))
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
                // The title is quote-trimmed and given the bookFolder fallback in the same way as
                // for single books.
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


    /**
     * Sizes the seek bar to the track length in milliseconds and shows the total; the cast to int
     * holds lengths below about 24.8 days.
     */
    private void setDuration(long duration) {
        seekBar.setMax((int) duration);
        durationView.setText(formatMs(duration));
    }


    /**
     * Setup the listeners for the various widgets
     */
    private void setupListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBarChanged());

        // Previous, the 30-second jumps and next first close an open download panel and do nothing
        // else on that tap; after that they act only when this book is the one in the player and
        // an item is loaded.
        previousButton.setOnClickListener(v -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
                return;
            }
            if (oldTitle.equals(newTitle)) {
                if (playlistManager != null && playlistManager.getCurrentItem() != null)
                    playlistManager.invokePrevious();
            }
        });

        // Unlike the other transport buttons, closing the download panel here does not consume the
        // tap; playback still toggles or starts.
        playPauseButton.setOnClickListener(v -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            }
            if (songList != null && songList.size() > 0) {
                if (sPref != null) {
                    sPref.edit().putString("lastreadingtitle", title).apply();
                    sPref.edit().putString("lastreadinghttp", oldUrl).apply();
                    // A book without a saved position is seeded with 1, so setupPlaylistManager
                    // finds the key and moves its restore flag to 1.
                    if (!sPref.contains(bookFolder + "_songPosit")) {
                        sPref.edit().putInt(bookFolder + "_songPosit", 1).apply();
                    }
                }
                if (playlistManager != null) {
                    // No current item: the restore flags go back to 0 so setupPlaylistManager
                    // reads the saved track and position again before starting.
                    if (playlistManager.getCurrentItem() == null) {
                        onnsaveList = 0;
                        onsaveProg = 0;
                        if (songList.size() > 0) {
                            startPlayback(setupPlaylistManager());
                        } else {
                            Toast toast = Toast.makeText(content,
                                    "Плейлист не загружен!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        // Each tap with an item loaded pauses a running sleep timer; it starts
                        // again through updateTime when the icon turns to pause.
                        if (timerOpen) {
                            TimerPause();
                        }

                        // Same book: toggle between play and pause. Another book: replace the
                        // manager's playlist with this one and start it.
                        if (oldTitle.equals(newTitle)) {
                            if (playlistManager != null && playlistManager.getCurrentItem()!= null) {
                                playlistManager.invokePausePlay();
                                return;
                            }
                        }
                        if (songList.size() > 0) {
                            startPlayback(setupPlaylistManager());
                        } else {
                            Toast toast = Toast.makeText(content,
                                    "Плейлист не загружен!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                } else {
                    if (songList.size() > 0) {
                        startPlayback(setupPlaylistManager());
                    } else {
                        Toast toast = Toast.makeText(content,
                                "Плейлист не загружен!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } else {
                Toast toast = Toast.makeText(content,
                        "Плейлист не загружен!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        try {

            button30secprew.setOnClickListener(v -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                    return;
                }
                if (oldTitle.equals(newTitle)) {
                    // Example: at 45,000 ms the jump goes to 15,000 ms; at 20,000 ms it goes to 0,
                    // so the seek target is never negative.
                    if (currentprogres > 30000) {
                        if (playlistManager != null && playlistManager.getCurrentItem()!= null) {
                            playlistManager.invokeSeekEnded(currentprogres - 30000);
                        }
                    } else {
                        if (playlistManager != null && playlistManager.getCurrentItem()!= null) {
                            playlistManager.invokeSeekEnded(0);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }

        try {

            button30secnext.setOnClickListener(v -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                    return;
                }
                if (oldTitle.equals(newTitle)) {
                    if (playlistManager != null && playlistManager.getCurrentItem()!= null) {
                        // The sum is passed as is; at 45,000 ms the seek goes to 75,000 ms.
                        playlistManager.invokeSeekEnded(currentprogres + 30000);
                    }
                }
            });
        } catch (Exception ignored) {
        }

        nextButton.setOnClickListener(v -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
                return;
            }
            if (oldTitle.equals(newTitle)) {
                if (playlistManager != null && playlistManager.getCurrentItem()!= null)
                    playlistManager.invokeNext();
            }
        });
    }

    /**
     * Retrieves the playlist manager and fills it with media items built from the book's tracks.
     */
    @SuppressLint("SetTextI18n")
    private boolean setupPlaylistManager() {
        try {

        // The manager comes from the Application object, so each screen gets the same instance.
        if (getActivity() != null) {
            playlistManager = ((MainApp)getActivity().getApplication()).getPlaylistManager();
        }
        } catch (Exception ignored) {
        }

        // Registers at most once while onregister is 0; onPause and onDestroyView reset the flag
        // when they unregister, and onResume sets it when it registers.
        if (playlistManager != null && onregister == 0) {
            try {
                playlistManager.registerPlaylistListener(this);
                playlistManager.registerProgressListener(this);
                onregister = 1;
            } catch (Exception ignored) {
            }
        }

        // Replace the running playlist when another book has been opened
        if (playlistManager != null && playlistManager.getId() == PLAYLIST_ID && !oldTitle.equals(newTitle) && playlistManager.getCurrentItem()!= null) {
            // Taken when the manager carries this screen's playlist id but works on another title:
            // that book's progress is saved under its own folder, playback stops and the list is
            // replaced. An empty songList shows a toast and returns false without touching the
            // player.
            if (songList != null && songList.size() > 0) {
                try {
                    subtitleTextView.setText(songList.get(0).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
                } catch (Exception ignored) {
                }

                if (sPref != null && playlistManager.getCurrentItem() != null) {
                    // This local bookFolder belongs to the item being replaced; after this block
                    // the field of the same name, this book's prefix, is used again.
                    String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                    if (bookFolder != null && !bookFolder.isEmpty()) {
                        try {
                            sPref.edit().putInt(bookFolder + "_songPosit", (int) playlistManager.getCurrentProgress().getPosition()).apply();
                        } catch (Exception ignored) {
                        }
                        try {
                            sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                        } catch (Exception ignored) {
                        }
                        try {
                            sPref.edit().putInt(bookFolder + "_songDur", (int) playlistManager.getCurrentProgress().getDuration()).apply();
                        } catch (Exception ignored) {
                        }
                    }
                }


                if (playlistManager != null) playlistManager.getAudioApi().stop();

                // One MediaItem per song in songList order, each carrying this book's folder and
                // title and the list size.
                List<MediaItem> tplaylist = new LinkedList<>();
                for (Song itemsong : songList) {
                    tplaylist.add(new MediaItem(new Samples.Sample(bookFolder, title, itemsong.getTitle(), itemsong.getUrlBook(), itemsong.getArtist(), itemsong.getNumberBook(), itemsong.getUrlImage(), songList.size())));
                }

                // The saved track and position are read only when neither has been read yet, so a
                // later call keeps what the user picked. Example: stored _songList 4 and
                // _songPosit 120000 start the list at index 4 and, with onsaveProg 1, make the
                // PLAYING handler seek to 120,000 ms.
                if (sPref != null && onnsaveList == 0 && onsaveProg == 0) {
                    if (sPref.contains(bookFolder + "_songList")) {
                        onnsaveList = 1;
                        selectedPosition = sPref.getInt(bookFolder + "_songList", selectedPosition);
                    }
                    try {
                        subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
                    } catch (Exception ignored) {
                    }
                    if (sPref.contains(bookFolder + "_songPosit")) {
                        onsaveProg = 1;
                        currentprogres = sPref.getInt(bookFolder + "_songPosit", (int) currentprogres);
                    }
                }

                // Both arms pass the same arguments; the first also moves onnsaveList from 1 to 2
                // to mark the stored index as used.
                if (onnsaveList == 1) {
                    playlistManager.setParameters(tplaylist, selectedPosition);
                    onnsaveList = 2;
                } else {
                    playlistManager.setParameters(tplaylist, selectedPosition);
                }
                playlistManager.setId(PLAYLIST_ID);
                // From here on this screen counts as the playing book, so the event handlers stop
                // ignoring player events.
                oldTitle = newTitle;
                if (sPref != null) {
                    sPref.edit().putString("saved_text", newTitle).apply();
                }
                return true;
            } else {
                Toast toast = Toast.makeText(content,
                        "Плейлист не загружен!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
        }

            // Reached when there is no manager, its id differs, no item is current, or this title
            // is already playing. The list is built the same way, and a song that fails to convert
            // is logged and left out.
            if (songList != null && songList.size() > 0) {
                List<MediaItem> plist = new LinkedList<>();

                for (Song itemsong : songList) {
                    try {
                        plist.add(new MediaItem(new Samples.Sample(bookFolder, title, itemsong.getTitle(), itemsong.getUrlBook(), itemsong.getArtist(), itemsong.getNumberBook(), itemsong.getUrlImage(), songList.size())));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                if (sPref != null && onnsaveList == 0 && onsaveProg == 0) {
                    if (sPref.contains(bookFolder + "_songList")) {
                        onnsaveList = 1;
                        selectedPosition = sPref.getInt(bookFolder + "_songList", selectedPosition);
                    }
                    if (sPref.contains(bookFolder + "_songPosit")) {
                        onsaveProg = 1;
                        currentprogres = sPref.getInt(bookFolder + "_songPosit", (int) currentprogres);
                    }
                }

                // Without a manager nothing is set, yet oldTitle is still updated, saved_text
                // written and true returned.
                if (onnsaveList == 1 && playlistManager != null) {
                    playlistManager.setParameters(plist, selectedPosition);
                    onnsaveList = 2;
                } else {
                    if (playlistManager != null)
                        playlistManager.setParameters(plist, selectedPosition);
                }
                if (playlistManager != null)
                    playlistManager.setId(PLAYLIST_ID);
                oldTitle = newTitle;
                if (sPref != null) {
                    sPref.edit().putString("saved_text", newTitle).apply();
                }
                return true;
            } else {
                Toast toast = Toast.makeText(content,
                        "Плейлист не загружен!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
    }

    /**
     * Starts playing the selected playlist item.  Unless a new playlist was set up, it is
     * ignored when the selected index matches the current playlist position.
     */
    final void startPlayback(boolean u) {
        // Marks this book as the one playing and as the last one read before any playback starts.
        if (sPref != null) {
            sPref.edit().putString("saved_text", newTitle).apply();
            oldTitle = newTitle;
            sPref.edit().putString("lastreadingtitle", title).apply();
            sPref.edit().putString("lastreadinghttp", oldUrl).apply();
        }

        if (this.playlistManager != null && playlistManager.getCurrentItem()!= null && (u || playlistManager.getCurrentPosition() != selectedPosition)) {
            playlistManager.setCurrentPosition(selectedPosition);

            // A track picked from a list starts at 0; otherwise playback resumes at
            // currentprogres, which may be a restored position.
            if (clikplayelist) {
                playlistManager.play(0, false);
            } else {
                playlistManager.play(currentprogres, false);
            }
        }
    }

    /**
     * Passes the remaining sleep timer time to the audio API and shows it
     */
    private void updateTime() {
        // tempText 0 means no countdown is running, so a timer already counting down is not
        // restarted when the pause icon is drawn again.
        if (timerOpen && playlistManager != null && playlistManager.getAudioApi() != null && tempText == 0) {
            playlistManager.getAudioApi().changeTimer(timText);
            changeTimer(timText);
            TextTimer.setText(formatMs(timText));
        }
    }


    /**
     * Displays the playlist information visually
     */

    private void updateCurrentPlaybackInformation() {
        if (playlistManager == null) {
            return;
        }
        // Replays the manager's current state through this fragment's own callbacks, so a screen
        // opened during playback shows the right subtitle, buttons and progress without waiting
        // for new events.
        PlaylistItemChange<MediaItem> itemChange = playlistManager.getCurrentItemChange();
        if (itemChange != null) {
            onPlaylistItemChanged(itemChange.getCurrentItem(), itemChange.getHasNext(), itemChange.getHasPrevious());
        }

        PlaybackState playbackState = playlistManager.getCurrentPlaybackState();
        // STOPPED is not replayed, so reopening a stopped player neither saves progress nor
        // changes the icon.
        if (playbackState != PlaybackState.STOPPED) {
            onPlaybackStateChanged(playbackState);
        }

        MediaProgress progress = playlistManager.getCurrentProgress();
        if (progress != null) {
            onProgressUpdated(progress);
        }
    }

    /**
     * Updates the play button based on whether media is playing
     *
     * @param playing True if the media is playing
     */

    private void updatePlayPauseImage(boolean playing) {
        int resourceId = playing ? R.drawable.ic_pause_circle_outline_white : R.drawable.ic_play_circle_outline_24px_white;

        // Switching to the pause icon also restarts a paused sleep timer through updateTime.
        if (playing) {
            if (timerOpen) {
                updateTime();
            }
            playPauseButton.setContentDescription("Пауза");
        } else {
            playPauseButton.setContentDescription("Плей");
        }
        playPauseButton.setImageResource(resourceId);

    }

    /**
     * Shows the top panel in portrait and hides it in landscape
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android delivers this only when the hosting activity handles the configuration change
        // itself; otherwise the view is recreated instead.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (linertop != null) linertop.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (linertop != null) linertop.setVisibility(View.GONE);
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen in a fixed order: preferences and services, then arguments through
     * retrieveExtras, then view lookups and listeners, then the track list load. Views used by
     * init must be looked up before init runs, and bookFolder must be known before any per-book
     * key is read.
     */
    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_player_activity, container, false);
        // The download panel adapter starts empty; the download button hands it songList when the
        // panel opens.
        sampleAdapter = new RecylerAdapterDownload();
        linertop=view.findViewById(R.id.linernewplayertop);

        // A new view starts unregistered, so setupPlaylistManager registers the listeners again.
        onregister=0;
        content=getActivity();

        downloaView = view.findViewById(R.id.viewDownloadBook);
        textSpeed=view.findViewById(R.id.bookPlayerSpeedText_new);
        RecyclerView downloaListSpisok = view.findViewById(R.id.listBookDownload);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        downloaListSpisok.setLayoutManager(linearLayoutManager);
        downloaListSpisok.setHasFixedSize(true);
        downloaListSpisok.setAdapter(sampleAdapter);

        ImageButton buttonDownload = view.findViewById(R.id.imageButtonDownload);
        // Opening the panel requires a loaded playlist; the same not-loaded toast also appears
        // when the panel is already open.
        buttonDownload.setOnClickListener(view16 -> {
            if(downloaView.getVisibility()==View.GONE){
                if (songList != null && !songList.isEmpty()) {
                    downloaView.setVisibility(View.VISIBLE);
                    sampleAdapter.setSampleGroups(songList);
                } else {

                    if (content != null) {
                        Toast mstoast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                        mstoast.setGravity(Gravity.CENTER, 0, 0);
                        mstoast.show();
                    }
                }
            }else{

                if (content != null) {
                    Toast mstoast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                    mstoast.setGravity(Gravity.CENTER, 0, 0);
                    mstoast.show();
                }
            }
        });
        RelativeLayout mainYview=view.findViewById(R.id.mainViewPlayer);
        mainYview.setOnClickListener(view17 ->{
            if(downloaView.getVisibility()==View.VISIBLE){
                downloaView.setVisibility(View.GONE);
            }
        });
        TextView buttonCancelDown = view.findViewById(R.id.buttonDownloadCancel);
        buttonCancelDown.setOnClickListener(view15 -> {
            if(downloaView.getVisibility()==View.VISIBLE){
                downloaView.setVisibility(View.GONE);
            }
        });
        TextView buttonAll =view.findViewById(R.id.buttonDownloadAll);
        // The bulk actions run on AsyncTask threads and close the panel at once, without waiting
        // for them to finish.
        buttonAll.setOnClickListener(view14 -> {
            if(downloaView.getVisibility()==View.VISIBLE){
                if (songList != null && songList.size()>0 && downloadTracker!=null) {
                    new downloadAll().execute();
                    downloaView.setVisibility(View.GONE);
                }
            }
        });
        TextView removeAll =view.findViewById(R.id.buttonRemoveAll);
        removeAll.setOnClickListener(view13 ->{
            if(downloaView.getVisibility()==View.VISIBLE){
                if (songList != null && songList.size()>0 && downloadTracker!=null) {
                    new removedAll().execute();
                    downloaView.setVisibility(View.GONE);
                }
            }
        });


        if(content!=null) {
            defaultShared = PreferenceManager.getDefaultSharedPreferences(content);
            try {
                // A backup is requested when the screen opens and again after each page load.
                BackupAgent.requestBackup(content);
            } catch (Exception EX) {
                Crashlytics.logException(EX);
            }
            downloadTracker =((MainApp) content.getApplication()).getDownloadTracker();
            content.startService(new Intent(content, BookDownloadService.class).setAction("com.google.android.exoplayer.downloadService.action.INIT"));
            // The receiver stays registered until onDestroyView; each view registers it once so
            // that unregister call has a match.
            content.registerReceiver(broadCastNewMessage, new IntentFilter("PlayOrPause"));
            sPref = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

            try {
                // The WebView's default user agent is used for the playlist request; an empty or
                // failing result falls back to the fixed desktop string.
                useragent = new WebView(content).getSettings().getUserAgentString();
                if (useragent.isEmpty()) {
                    useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
                }
            } catch (Exception ex) {
                useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
            }
        }

        if(defaultShared!=null && defaultShared.contains("savespeed")) {
            savespeed=defaultShared.getBoolean("savespeed",false);
        }
        if(defaultShared!=null && defaultShared.contains("disable_sleep")){
            if(defaultShared.getBoolean("disable_sleep",false)) {
                try{
                    // With disable_sleep on, the screen stays lit while this view is shown.
                    view.setKeepScreenOn(true);
                }catch (Exception ex){}
            }
        }

        // Must run before the oldTitle logic below, since it sets newTitle and bookFolder.
        retrieveExtras();
        try {
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        }catch (Exception ex){}

        // oldTitle starts as the last saved playing title; a current item's title replaces it, and
        // an idle manager makes it this screen's title, saved at once. Example: with nothing
        // playing oldTitle equals newTitle, so the controls act on this book right away.
        if (sPref != null && sPref.contains("saved_text")) {
            oldTitle=sPref.getString("saved_text","");
        } else {
            oldTitle=newTitle;
            if(sPref!=null) {
                sPref.edit().putString("saved_text", oldTitle).apply();
            }
        }
        if (playlistManager != null && playlistManager.getCurrentItem() == null) {
            oldTitle = newTitle;
            if(sPref!=null) {
                sPref.edit().putString("saved_text", oldTitle).apply();
            }
        } else {
            if (playlistManager != null ) {
                if (playlistManager.getCurrentItem() != null) {
                    try {
                        oldTitle = playlistManager.getCurrentItem().getTitle();
                    }catch (Exception ex){}
                }
            }
        }
        if(content!=null && title!=null && !title.isEmpty()) {
            content.setTitle(title);
        }
        ImageButton imageViewopn = view.findViewById(R.id.imageViewopenplaylist);
        LinearLayout timerLiner=view.findViewById(R.id.TimerLiner_new);
        LinearLayout linerSpeed=view.findViewById(R.id.linerSpeed);
        favoriteButton = view.findViewById(R.id.BookPlayerForward_new);
        try {
            ImageButton imageButtonEquliser = view.findViewById(R.id.imageButtonEquliser);
            imageButtonEquliser.setOnClickListener(view12 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    // The equalizer opens only for this book while audio is playing, and receives
                    // the audio session id in the session argument.
                    if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null && playlistManager.getAudioApi() != null && playlistManager.getAudioApi().isPlaying()) {
                        EqualizerFragment fragment = new EqualizerFragment();
                        Bundle dBundl = new Bundle();
                        try {
                            dBundl.putInt("session", playlistManager.getAudioApi().getAudioSessionId());
                        } catch (Exception ex) {
                        }
                        fragment.setArguments(dBundl);
                        try {
                            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        } catch (Exception ex) {
                        }
                        try {
                            fragment.show(fragmentManager, "dialogNote");
                        } catch (Exception exx) {
                        }
                    } else {
                        Toast mstoast = Toast.makeText(content, "С начала необходимо нажать плей!", Toast.LENGTH_LONG);
                        mstoast.setGravity(Gravity.CENTER, 0, 0);
                        mstoast.show();
                    }
                }
            });
        } catch (Exception ex) {
        }

        ImageButton imageViewNote = view.findViewById(R.id.imageButtonOpneNote);
        imageViewNote.setOnClickListener(view1 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                // The note dialog needs this book to be the one loaded in the player; otherwise a
                // toast asks to press play first.
                if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                    DialoNote dialoNote = new DialoNote();
                    try {
                        dialoNote.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    } catch (Exception ex) {
                    }
                    try {
                        dialoNote.show(fragmentManager, "dialogNote");
                    } catch (Exception exx) {
                    }
                } else {
                    Toast mstoast = Toast.makeText(content, "С начала необходимо нажать плей!", Toast.LENGTH_LONG);
                    mstoast.setGravity(Gravity.CENTER, 0, 0);
                    mstoast.show();
                }
            }
        });
        SpinnerPlaylist=view.findViewById(R.id.spinnerPlaylist);
        try {
            imageViewopn.setOnClickListener(view18 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    // clikplayelist is set before the spinner opens, so the next selection starts
                    // that track from its start.
                    clikplayelist=true;
                    try{
                        SpinnerPlaylist.performClick();
                    }catch (Exception x){}
                }
            });
        }catch (Exception ex){}
        Spinerspeed=view.findViewById(R.id.spinnerSpeed_new);
        ImageButton imageViewSp=view.findViewById(R.id.bookPlayerSpeedButton_new);
        imageViewSp.setOnClickListener(view19 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                clickSpeed();
            }
        });



        try {
            linerSpeed.setOnClickListener(view110 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    clickSpeed();
                }
            });
        }catch(Exception ex){}

        textViewLoadnewPlayer=view.findViewById(R.id.textViewLoadNew);
        artworkView = view.findViewById(R.id.audio_player_image);
        currentPositionView = view.findViewById(R.id.audio_player_position);
        durationView = view.findViewById(R.id.audio_player_duration);
        seekBar = view.findViewById(R.id.audio_player_seek);
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception x) {}
        // Draws a stored position and duration before anything plays and sets saveSeekbar. The
        // seek bar listener is attached later in init, so the skip applies to the first change
        // that listener sees.
        if(sPref!=null && bookFolder!=null && !bookFolder.isEmpty() && sPref.contains(bookFolder+"_songPosit") && sPref.contains(bookFolder+"_songDur") && saveSeekbar==0){
            currentprogres=sPref.getInt(bookFolder+"_songPosit",(int)currentprogres);
            currentduration=sPref.getInt(bookFolder+"_songDur",(int)currentduration);
            saveSeekbar=1;
            seekBar.setMax((int)currentduration);
            seekBar.setProgress((int)currentprogres);
            currentPositionView.setText(AudioPlayerTestNew.formatMs(currentprogres));
            durationView.setText(AudioPlayerTestNew.formatMs(currentduration));
        }
        timebutton = view.findViewById(R.id.BookPlayerTimerZzzButton_new);
        subtitleTextView = view.findViewById(R.id.subtitle_text_view);
        bookRazdel=view.findViewById(R.id.bookPlayerRazdelBook_new);
        bookDeklam1=view.findViewById(R.id.decalamator_text_view);
        bookAutor1=view.findViewById(R.id.autor_text_view);
        previousButton = view.findViewById(R.id.audio_player_previous);
        playPauseButton = view.findViewById(R.id.audio_player_play_pause);
        button30secnext = view.findViewById(R.id.bookPlayerButtonNext30sec_new);
        button30secprew= view.findViewById(R.id.bookPlayerButtonPrew30sec_new);
        nextButton = view.findViewById(R.id.audio_player_next);
        opisani=view.findViewById(R.id.textVopis3_new);
        listSeria=view.findViewById(R.id.list_seria_new);
        gifImageView = view.findViewById(R.id.animat1book_new);
        timefull=view.findViewById(R.id.textViewfulltime2_new);
        numberProgressBar=view.findViewById(R.id.progressBarJurnal_new);
        // Every control used by setupListeners has been looked up by now.
        init();

        // The per-book keys are bookFolder plus a suffix. If bookFolder is null, Java string
        // concatenation gives "null_favorite". A book not marked as a favourite is tagged "NO".
        favoriteButton.setTag("NO");
        // The stored _favorite value decides the tint: 1 tints blue and tags YES, any other stored
        // value tints white and keeps NO.
        if(sPref!=null && sPref.contains(bookFolder+"_favorite")) {
            if(sPref.getInt(bookFolder+"_favorite",0)==1){
                favoriteButton.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
                favoriteButton.setTag("YES");
            }else{
                favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
        }
        // The saved speed is only shown here; it reaches the audio API on the first PLAYING state.
        if(savespeed && sPref!=null && bookFolder!=null && !bookFolder.isEmpty() && sPref.contains(bookFolder+"_speed")) {
            speed=sPref.getFloat(bookFolder+"_speed",1f);
            try {
                textSpeed.setText("Скорость: " + speed);
            }catch (Exception ex){}
        }

        try{
        favoriteButton.setOnClickListener(view111 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                // Only a tag of exactly "NO" takes the add branch; a favourite is tagged "YES".
                if (favoriteButton.getTag() != null && !favoriteButton.getTag().equals("") && favoriteButton.getTag().equals("NO")) {

                    try{
                        // Favourites live in their own Realm file. If building the configuration
                        // throws, Realm is initialised with the activity and the build is tried
                        // once more.
                        myConfig = new RealmConfiguration.Builder()
                                .name("favorit_list_new.realm")
                                .build();
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        if(content!=null) {
                            try {
                                Realm.init(content);
                                myConfig = new RealmConfiguration.Builder()
                                        .name("favorit_list_new.realm")
                                        .build();
                            } catch (Exception exe) {
                                Crashlytics.logException(exe);
                            }
                        }
                    }
                    if(myConfig!=null) {
                        try{
                        // executeTransactionAsync runs the block on a background thread and calls
                        // the success or error callback on this thread, where the instance is
                        // closed.
                        final Realm instance = Realm.getInstance(myConfig);
                        instance.executeTransactionAsync(realm -> {
                            // In a non-empty Realm the book is added only when no entry has the
                            // same title; in an empty Realm it is added directly. Title is the
                            // match key, so two books with equal titles share one favourite.
                            if (!realm.isEmpty()) {
                                RealmResults<book> books = realm.where(book.class).equalTo("titleBook", title).findAll();
                                if (books.size() == 0) {
                                    book mybook = realm.createObject(book.class);
                                    mybook.setId(id);
                                    mybook.setTitleBook(title);
                                    mybook.setCategoryBook(razdel);
                                    mybook.setUrlCategoryBook(urlRazdel);
                                    mybook.setCountPlus(plus);
                                    mybook.setCountMinus(minus);
                                    mybook.setUrlBook(http);
                                    mybook.setUrlImage(urlImage);
                                    mybook.setAutor1(autor);
                                    mybook.setAutor2("");
                                    mybook.setDeklamator1(deklamator);
                                    mybook.setDeklamator2("");
                                    mybook.setKratkoeOpisanie(kratkoe);
                                }
                            } else {
                                book mybook = realm.createObject(book.class);
                                mybook.setTitleBook(title);
                                mybook.setId(id);
                                mybook.setCategoryBook(razdel);
                                mybook.setUrlCategoryBook(urlRazdel);
                                mybook.setCountPlus(plus);
                                mybook.setCountMinus(minus);
                                mybook.setUrlBook(http);
                                mybook.setUrlImage(urlImage);
                                mybook.setAutor1(autor);
                                mybook.setAutor2("");
                                mybook.setDeklamator1(deklamator);
                                mybook.setDeklamator2("");
                                mybook.setKratkoeOpisanie(kratkoe);

                            }
                        }, () -> {
                            // The preference, tint and tag change only after the write succeeded.
                            Toast mstoast = Toast.makeText(content, content.getResources().getString(R.string.book_add_favorite), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(sPref!=null){
                                sPref.edit().putInt(bookFolder+"_favorite",1).apply();
                            }
                            favoriteButton.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
                            favoriteButton.setTag("YES");
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        }, (error) -> {
                            Toast mstoast = Toast.makeText(content, error.toString(), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        });
                    } catch (Exception ex) {
                        // If opening Realm or starting the transaction throws, the state goes back
                        // to not-favourite.
                        Crashlytics.logException(ex);
                        if(sPref!=null){
                            sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                        }
                        favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        favoriteButton.setTag("NO");
                    }
                    }
                } else {
                    // Remove path: every entry with this title is deleted, and the state turns to
                    // NO only after the delete succeeded.
                    try{
                        myConfig = new RealmConfiguration.Builder()
                                .name("favorit_list_new.realm")
                                .build();
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        try {
                            if (content != null) {
                                Realm.init(content);
                                myConfig = new RealmConfiguration.Builder()
                                        .name("favorit_list_new.realm")
                                        .build();
                            }
                        }catch(Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                    if(myConfig!=null && content!=null) {
                        try{
                        final Realm instance = Realm.getInstance(myConfig);
                        instance.executeTransactionAsync(realm -> {
                            if (!realm.isEmpty()) {
                                RealmResults<book> results = realm.where(book.class).equalTo("titleBook", title).findAll();
                                if(results.size()>0) {
                                    results.deleteAllFromRealm();
                                }
                            }
                        }, () -> {
                            if(sPref!=null){
                                sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                            }
                            favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            favoriteButton.setTag("NO");
                            try{
                                Toast mstoast = Toast.makeText(content, getString(R.string.book_remove_favorite), Toast.LENGTH_SHORT);
                                mstoast.setGravity(Gravity.CENTER, 0, 0);
                                mstoast.show();
                            }catch (Exception ex){}
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        }, (error) -> {
                            Toast mstoast = Toast.makeText(content, error.toString(), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        });
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        if(sPref!=null){
                            sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                        }
                        favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        favoriteButton.setTag("NO");
                    }
                    }
                }
            }
        });
        }catch (Exception ex){}
        SeekBar volumeseek=view.findViewById(R.id.BookPlayerSeekBarVolume_new);
        // The volume bar drives the music stream directly: its range is the stream maximum and
        // each move sets that step. Example: with 15 steps, dragging to 7 sets stream volume 7.
        final AudioManager audioManager = (AudioManager) content.getSystemService(Context.AUDIO_SERVICE);
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                volumeseek.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                volumeseek.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception x) {}

        if (audioManager != null) {
            try {
                volumeseek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                volumeseek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                volumeseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pos, 0);
                        } catch (Exception ex) {}
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }catch (Exception ex){}
        }

        // Lists start empty here; passed series arrays are kept, and absent ones become empty
        // lists so later isEmpty checks cannot fail on null.
        playsongs=new RealmList<>();
        songList=new ArrayList<Song>();
        if(arrayTitle==null) {
            arrayTitle = new ArrayList<String>();
        }
        if(arrayHrev==null) {
            arrayHrev = new ArrayList<String>();
        }
        serials=new RealmList<>();
        fragmentManager = content.getSupportFragmentManager();

        // The reader name opens a detail list whose address ends in the name lower-cased with
        // spaces turned into dashes; First Last becomes first-last.
        if(deklamator!=null && !deklamator.isEmpty()) {
            bookDeklam1.setVisibility(View.VISIBLE);
            bookDeklam1.setText(deklamator);
            bookDeklam1.setOnClickListener(view112 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    Fragment fragment=new detailFragment();
                    Bundle bundle=new Bundle();
                    String http;
                    try {
                        http=deklamator.replace(" ","-").toLowerCase();
                    }catch (Exception ex){
                        http=deklamator;
                    }
                    bundle.putString("href","https://audioknigi.zone/reader/"+http);
                    bundle.putString("title", deklamator);
                    bundle.putString("razdel",razdel);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();

                }
            });
        }else{
            bookDeklam1.setVisibility(View.GONE);
        }

        // The cover address gets the host rewrite again and, up to Android N, plain http; without
        // an address the default artwork is loaded.
        if(urlImage!=null && !urlImage.isEmpty()) {
            urlImage=urlImage.replace("www.","");
            urlImage=urlImage.replace("audioknigi-online.com","audioknigi-online.net");
            urlImage=urlImage.replace("audioknigi-online.net","audioknigi-online.me");
            urlImage=urlImage.replace("audioknigi-online","audioknigi");
            urlImage=urlImage.replace(".me",".zone");
            if (!android.text.TextUtils.isEmpty(urlImage) && Build.VERSION.SDK_INT<=Build.VERSION_CODES.N) {
                urlImage=urlImage.replace("https://","http://");
            }
            glide.load(urlImage).into(artworkView);

        } else {
            glide.load(R.drawable.default_album_art).into(artworkView);
        }



        if(autor!=null && !autor.isEmpty()) {
            // The author detail fragment and bundle are created once; each tap sets the same
            // arguments on them again.
            Fragment fragment=new detailFragment();
            Bundle bundle=new Bundle();
            bookAutor1.setVisibility(View.VISIBLE);
            bookAutor1.setText(autor);
            bookAutor1.setOnClickListener(view113 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    String http;
                    try {
                        http=autor.replace(" ","-").toLowerCase();
                    }catch (Exception ex){
                        http=autor;
                    }
                    bundle.putString("href","https://audioknigi.zone/tag/"+http);
                    bundle.putString("title", autor);
                    bundle.putString("razdel",razdel);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();

                }
            });
        }else{
            bookAutor1.setVisibility(View.GONE);
        }

        // The section link is wired only when both its name and address are known; the label's
        // current text becomes the detail title.
        if(razdel!=null && !razdel.isEmpty()) {
            bookRazdel.setText(razdel);
            if(urlRazdel!=null && !urlRazdel.isEmpty()) {
                bookRazdel.setOnClickListener(view114 -> {
                    if (downloaView.getVisibility() == View.VISIBLE) {
                        downloaView.setVisibility(View.GONE);
                    } else {
                        if(bookRazdel.getText()!=null){
                            try {
                                razdel=bookRazdel.getText().toString();
                            }catch (Exception ex){}
                        }
                        if(!razdel.isEmpty()){
                            Fragment fragment=new detailFragment();
                            Bundle bundle=new Bundle();
                            bundle.putString("href",urlRazdel);
                            bundle.putString("title", razdel);
                            bundle.putString("razdel",razdel);
                            fragment.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();
                        }
                    }
                });
            }
        }

        // Speed choices: index 0 is the label, 1 to 9 give 0.1 to 0.9, 10 gives 1.0, 11 to 19 give
        // 1.1 to 1.9 and 20 gives 2.0.
        final ArrayList<String> arrayListSpeed = new ArrayList<String>();
        for(int i=0; i< 11;i++){
            if(i==0){
                arrayListSpeed.add("Скорость:");
            }else{
                if(i<10){
                    arrayListSpeed.add("0."+i);
                }else{
                    arrayListSpeed.add("1.0");
                }
            }
        }
        for(int i=1; i< 11;i++){

            if(i<10){
                arrayListSpeed.add("1."+i);
            }else{
                arrayListSpeed.add("2.0");
            }
        }

        // This loop adds 2.1 to 2.9 for i below 10 and 3.0 at i 10; i from 11 to 20 adds nothing.
        // The list ends with 31 entries, 3.0 at index 30.
        for(int i=1; i< 21;i++){

            if(i<10){
                arrayListSpeed.add("2."+i);
            }else{
                if(i==10){
                    arrayListSpeed.add("3.0");
                }
            }
        }
        final ArrayAdapter<String> adapter_hash = new ArrayAdapter<String>(content, R.layout.spinner_item_speed, arrayListSpeed);
        Spinerspeed.setAdapter(adapter_hash);
        try {
        Spinerspeed.setSelection(0);
        Spinerspeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                // Position 0 is the label and is ignored. Example: position 15 parses to 1.5,
                // which is stored for the book when savespeed is on and applied while playing;
                // when not playing, a toast shows and the spinner returns to the label.
                if (position > 0) {
                    try {
                        speed = Float.parseFloat(arrayListSpeed.get(position).trim());
                    }catch (Exception ex){}

                    if (speed > 0f) {
                        if (savespeed && sPref != null && bookFolder!=null && !bookFolder.isEmpty()) {
                            sPref.edit().putFloat(bookFolder + "_speed", speed).apply();
                        }
                        if (PlayorPause && playlistManager != null && playlistManager.getAudioApi() != null) {

                            try{
                            playlistManager.getAudioApi().changeSpeed(speed);
                            }catch (Exception ex){}

                            try {
                                textSpeed.setText("Скорость: " + arrayListSpeed.get(position));
                            }catch (Exception ex){}
                        } else {
                            Toast mstoast = Toast.makeText(content, "Сначала нажмите плей!", Toast.LENGTH_LONG);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            Spinerspeed.setSelection(0);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }
        TextTimer=view.findViewById(R.id.BookPlayerTimerText_new);
        // Each tap steps through the presets; a running timer is paused first so the new length
        // replaces it.
        timerLiner.setOnClickListener(view115 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                if(timerOpen){
                    TimerPause();
                }
                // Presets: 10, 20, 30, 45, 60, 90, 120, 150 and 180 minutes, then off. Example:
                // case 3 gives 4.5 × 10 × 60,000 = 2,700,000 ms, shown as 45:00; case 8 gives
                // 10,800,000 ms, shown as 3:00:00.
                switch(time){
                    case 0:
                        timText = (long)(10*60000);
                        time=1;
                        timerOpen=true;
                        break;
                    case 1:
                        timText = (long)(2*10*60000);
                        time=2;
                        timerOpen=true;
                        break;
                    case 2:
                        timText = (long)(3*10*60000);
                        time=3;
                        timerOpen=true;
                        break;
                    case 3:
                        timText = (long)(4.5f*10*60000);
                        time=4;
                        timerOpen=true;
                        break;
                    case 4:
                        timText = (long)(6*10*60000);
                        time=5;
                        timerOpen=true;
                        break;
                    case 5:
                        timText = (long)(9*10*60000);
                        time=6;
                        timerOpen=true;
                        break;
                    case 6:
                        timText = (long)(12*10*60000);
                        time=7;
                        timerOpen=true;
                        break;
                    case 7:
                        timText = (long)(15*10*60000);
                        time=8;
                        timerOpen=true;
                        break;
                    case 8:
                        timText = (long)(18*10*60000);
                        time=9;
                        timerOpen=true;
                        break;
                    case 9:
                        timText=0;
                        time=0;
                        timerOpen=false;
                        break;
                }
                // updateTime is started only for an active preset. Turning the timer off just
                // recolours the button, and timText is left at 0.
                if(timerOpen) {
                    timebutton.setColorFilter(Color.BLUE);
                    TextTimer.setText(AudioPlayerTestNew.formatMs(timText));
                    // updateTime starts the countdown only when the player has an audio API and no
                    // countdown runs; otherwise the preset waits for the pause icon.
                    updateTime();
                }else {
                    timebutton.setColorFilter(Color.WHITE);
                }
            }
        });

        if(!bookSeria){
            // songList is replaced so the read-list transaction fills a fresh list.
            songList=new ArrayList<Song>();
            // Only books marked "_reading" are rebuilt from the local read list. Every other path
            // loads through AsyncTaskHelper.
            if(sPref!=null && sPref.contains(bookFolder + "_reading") ) {
                try{
                    // The read list uses its own Realm file, with the same init-and-retry fallback
                    // as the favourites.
                    myConfig = new RealmConfiguration.Builder()
                            .name("read_list_news.realm")
                            .build();
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                    try{
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder()
                                .name("read_list_news.realm")
                                .build();
                    }catch(Exception e){
                        Crashlytics.logException(e);
                    }
                }

                try{
                // A failing getInstance falls back to the page load through AsyncTaskHelper.
                Realm instance=Realm.getInstance(myConfig);
                try {
                    instance.executeTransactionAsync(realm -> {

                        // Runs on Realm's background thread. An empty id takes bookFolder, since
                        // stored books are looked up by id.
                        if (!realm.isEmpty()) {
                            if(TextUtils.isEmpty(id)){
                                id=bookFolder;
                            }
                            book mybook=realm.where(book.class).equalTo("id", id).findFirst();

                            if(mybook!=null) {
                                urlRazdel = mybook.getUrlCategoryBook();
                                kratkoe = mybook.getKratkoeOpisanie();
                                id=mybook.getId();
                                serials = mybook.getSerilas();
                                // Stored series fill the lists only when none were passed and
                                // cilkly is off; each address gets a trailing newline, as scraped
                                // ones do.
                                if(!cilkly && arrayTitle.isEmpty() && arrayHrev.isEmpty() ){

                                    for (Serial serial : serials) {
                                        arrayTitle.add(serial.getTitleSerila());
                                        arrayHrev.add(serial.getUrlSerial()+ "\n");
                                    }
                                }

                            }
                            if(mybook!=null) {
                                playsongs = mybook.getRealmList();
                                // Each stored track's cover address gets the host rewrite before
                                // the track becomes a Song.
                                for (Playsong playsong : playsongs) {
                                    String image="";
                                    try {
                                        image=playsong.getUrlImage();
                                    }catch(Exception ex){}
                                    try {
                                        if (image != null && !image.isEmpty()) {
                                            image=image.replace("www.","");
                                            image=image.replace("audioknigi-online.com","audioknigi-online.net");
                                            image=image.replace("audioknigi-online.net","audioknigi-online.me");
                                            image=image.replace("audioknigi-online","audioknigi");
                                            image=image.replace(".me",".zone");
                                        }
                                    }catch (Exception ex){

                                    }
                                    songList.add(new Song(playsong.getId(),playsong.getNumberBook(), playsong.getUrlBook(), playsong.getTitle(), playsong.getArtist(),image));
                                }

                            }
                        }
                    }, () -> {


                        try{

                        // An empty result from the read list falls back to AsyncTaskHelper, the same
                        // loader used for books without a stored list.
                        if(songList!=null && songList.size()>0){

                            // Spinner rows are the track titles in list order, so a spinner
                            // position is a songList index.
                            ArrayList<String> arraySpin = new ArrayList<>();
                            for (Song s : songList) {
                                arraySpin.add(s.getTitle());
                            }
                            if (arraySpin.size() > 0) {

                                SpinAdapter adapter = new SpinAdapter(content, arraySpin);
                                SpinnerPlaylist.setAdapter(adapter);

                                // plays the chosen track only after the playlist button opened the spinner
                                SpinnerPlaylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {

                                        // Programmatic selections, such as the one made in
                                        // onPlaylistItemChanged, arrive with clikplayelist false
                                        // and only update selectedPosition.
                                        if (clikplayelist) {
                                            // Choosing the track already selected starts nothing;
                                            // the flag is still reset.
                                            if (selectedPosition != position) {
                                                if (playlistManager != null) {
                                                    try {
                                                        selectedPosition = position;
                                                        if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                                                            startPlayback(true);
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        }
                                        clikplayelist = false;
                                        selectedPosition = position;
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                            }
                        }else{
                            new AsyncTaskHelper().execute();
                        }

                        }catch(Exception ex){}

                            // The series list is shown whenever both arrays are non-empty, without
                            // the donthrefcycly check used after a page load.
                            if (arrayTitle!=null && arrayTitle.size()>0 && arrayHrev!=null && arrayHrev.size()>0) {

                                if(listSeria.getVisibility()==View.GONE){
                                    listSeria.setVisibility(View.VISIBLE);
                                }
                                SongAdapter adapter1 = new SongAdapter(newTitle,fragmentManager, content,arrayTitle,arrayHrev);
                                listSeria.setAdapter(adapter1);

                            }

                        // The saved track index is used when present; the subtitle counts from 1
                        // here. Example: saved index 2 of 10 shows the third title with (3 из 10).
                        if(sPref.contains(bookFolder + "_songList") ){
                            selectedPosition=sPref.getInt(bookFolder + "_songList",0);
                        }

                        // The subtitle is set only when nothing is playing or another book is
                        // playing, so the playing book's subtitle stays with
                        // onPlaylistItemChanged.
                        if(playlistManager!=null && playlistManager.getCurrentItem()==null && songList.size()>0){
                            try{
                                subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+ (selectedPosition + 1)+" из "+ songList.size()+")");
                            }catch(Exception ex){}
                        }else{
                            if(!oldTitle.equals(newTitle) && songList.size()>0){
                                try{
                                    subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+ (selectedPosition + 1)+" из "+ songList.size()+")");
                                }catch(Exception ex){}
                            }
                        }

                        try{
                        // The description dialog is wired only for non-empty text; tapping the
                        // text inside it closes the dialog.
                        if (kratkoe!= null && !kratkoe.isEmpty()) {

                            opisani.setOnClickListener(view116 -> {
                                if (downloaView.getVisibility() == View.VISIBLE) {
                                    downloaView.setVisibility(View.GONE);
                                } else {
                                    dialogBuilder = new AlertDialog.Builder(content);
                                    LayoutInflater layoutInflater = (LayoutInflater) content.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if(layoutInflater!=null) {
                                        View dialogView = layoutInflater.inflate(R.layout.opisanie_dialog_spisok, null);
                                        TextView opisanieD = dialogView.findViewById(R.id.textViewopisa_new);
                                        opisanieD.setText(kratkoe);
                                        dialogBuilder.setView(dialogView);
                                        b = dialogBuilder.create();
                                        b.show();
                                        opisanieD.setOnClickListener(view1 -> {
                                            if (b != null) {
                                                b.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        }catch (Exception ex){}

                            // The loading animation and progress view are hidden once the stored
                            // list is in place, and the instance is closed.
                            if(gifImageView!=null && gifImageView.getVisibility()==View.VISIBLE){
                                gifImageView.setVisibility(View.GONE);
                            }
                            if(numberProgressBar!=null && numberProgressBar.getVisibility()==View.VISIBLE){
                                numberProgressBar.setVisibility(View.GONE);
                            }
                            if(!instance.isClosed()){
                                instance.close();

                            }

                    }, (error) -> {
                            // A failed read falls back to the page load and closes the instance.
                            new AsyncTaskHelper().execute();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                    });
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    new AsyncTaskHelper().execute();

                    if(!instance.isClosed()){
                        instance.close();

                    }
                }
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                    new AsyncTaskHelper().execute();

                }
            }else{

                new AsyncTaskHelper().execute();
            }
            // The total running time comes from preferences; onPostExecute stores it after a page
            // load.
            if(sPref!=null && sPref.contains(bookFolder + "_fulltime")){
                fulltextimetplay=sPref.getString(bookFolder + "_fulltime","");
                timefull.setText(fulltextimetplay);
            }

        }else{
            // Series books always load through AsyncTaskHelper and never through the local read list.
            new AsyncTaskHelper().execute();
        }

        return view;
    }

    /**
     * Queues downloads for the whole playlist on a background thread. Only tracks for which the
     * tracker reports NOT_DOWNLOADED are passed to onSampleDownloadButtonClicked. Other states
     * are skipped.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadAll extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {


            // Walks songList on the task thread; the one-second pause spaces out the queued
            // downloads.
            for (Song song: songList) {
                String url=song.getUrlBook();
                // Same Android N switch as in onSampleDownloadButtonClicked, so the state lookup
                // uses the address that gets queued.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N && !TextUtils.isEmpty(url)) {
                    url=url.replace("https://","http://");
                }

                Uri uri=Uri.parse(url);
                if(uri!=null){

                int isDownloaded =downloadTracker.isDownloaded(uri);

                if(isDownloaded==DownloadTracker.NOT_DOWNLOADED) {

                    try{
                        Thread.sleep(1000);
                    }catch(Exception ex){}

                    onSampleDownloadButtonClicked(song);
                 }
                }

            }

            return null;
        }
    }

    /**
     * Undoes what the view registered: the playlist and progress listeners and the broadcast
     * receiver. unregisterReceiver throws for a receiver that is not registered, so each view
     * registers it exactly once in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(playlistManager!=null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            onregister=0;
        }
        if(getActivity()!=null)
        getActivity().unregisterReceiver(broadCastNewMessage);
    }

    /**
     * Called by DownloadTracker when a download changes; the panel is redrawn so the icons follow
     * the new states.
     */
    @Override
    public void onDownloadsChanged() {
        if (sampleAdapter != null) {
            try {
                sampleAdapter.notifyDataSetChanged();
            }catch (Exception er){}
        }
    }

    /**
     * The listeners are dropped while paused; onResume adds them back and replays the current
     * state, so events missed in between still reach the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(playlistManager!=null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            onregister=0;
        }
    }

    /**
     * Library counterpart of the broadcast receiver: the same states lead to the same saves and
     * view changes, and PLAYING also restores the saved speed and position once. Always returns
     * true.
     */
    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaybackState state) {
        switch (state) {
            case STOPPED:
                // STOPPED, PAUSED and ERROR save the track index, position and duration under the
                // playing item's folder; positions and durations of 0 are not written.
                if(oldTitle.equals(newTitle)){
                    PlayorPause=false;
                    if (sPref!=null && playlistManager != null && playlistManager.getCurrentItem()!=null) {
                        String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                        if (bookFolder != null && !bookFolder.isEmpty()) {
                            MediaItem current=null;
                            try {
                                current = playlistManager.getCurrentItem();
                            }catch (Exception e){}
                            if(current!=null){
                                try {
                                    sPref.edit().putString("saved_text", current.getTitle()).apply();
                                }catch (Exception e){}
                            }
                            long positionsong=0;
                            try {
                                MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                                positionsong = mediaProgress.getPosition();
                            }catch (Exception e){}

                            if (positionsong>0) {
                                try {
                                    sPref.edit().putInt(bookFolder + "_songPosit", (int) positionsong).apply();
                                }catch (Exception r){}
                            }
                            long durasong=0;
                            try {
                                MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                                durasong = mediaProgress.getDuration();
                            }catch (Exception e){}
                            if (durasong>0) {
                                try {
                                    sPref.edit().putInt(bookFolder + "_songDur", (int) durasong).apply();
                                }catch (Exception er){}
                            }
                            try {
                                sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                            }catch (Exception e){}
                        }
                    }
                    doneLoading(false);
                }
                break;
            case PLAYING:
                if(oldTitle.equals(newTitle)){
                    // The saved speed is applied once per fragment, on the first PLAYING state,
                    // and only when it differs from 1.
                    if(savespeed&&oneclickspeed==0&&speed>0.0f&&speed!=1.0){
                        try {
                            playlistManager.getAudioApi().changeSpeed(speed);
                        }catch (Exception e){}
                        oneclickspeed=1;
                    }
                    doneLoading(true);
                    // onsaveProg 1 means setupPlaylistManager read a stored position; seeking
                    // here, once playback runs, lands there and moves the flag to 2 so later
                    // PLAYING states do not jump back.
                    if(onsaveProg==1) {
                        playlistManager.invokeSeekEnded(currentprogres);
                        onsaveProg=2;
                    }
                    PlayorPause=true;
                }
                break;
            case PREPARING:
                if(oldTitle.equals(newTitle)){
                    restartLoading();
                }
                break;
            case PAUSED:
                if(oldTitle.equals(newTitle)){
                    PlayorPause=false;
                    if (sPref!=null && playlistManager != null && playlistManager.getCurrentItem()!=null) {
                        String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                        if (bookFolder != null && !bookFolder.isEmpty()) {
                            MediaItem current=null;
                            try {
                                current = playlistManager.getCurrentItem();
                            }catch (Exception e){}
                            if(current!=null){
                                try {
                                    sPref.edit().putString("saved_text", current.getTitle()).apply();
                                }catch (Exception e){}
                            }
                            long positionsong=0;
                            try {
                                MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                                positionsong = mediaProgress.getPosition();
                            }catch (Exception e){}

                            if (positionsong>0) {
                                try {
                                    sPref.edit().putInt(bookFolder + "_songPosit", (int) positionsong).apply();
                                }catch (Exception r){}
                            }
                            long durasong=0;
                            try {
                                MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                                durasong = mediaProgress.getDuration();
                            }catch (Exception e){}
                            if (durasong>0) {
                                try {
                                    sPref.edit().putInt(bookFolder + "_songDur", (int) durasong).apply();
                                }catch (Exception er){}
                            }
                            try {
                                sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                            }catch (Exception e){}
                        }
                    }
                    doneLoading(false);
                }
                break;
            case RETRIEVING:
                if(oldTitle.equals(newTitle)) {
                    restartLoading();
                }
                break;
            case SEEKING:
                if(oldTitle.equals(newTitle)) {
                    restartLoading();
                }
                break;
            // ERROR shows the network toast and saves progress even when another book is playing.
            case ERROR:
                try {
                    Toast toast2 = Toast.makeText(content, "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                    toast2.setGravity(Gravity.CENTER, 0, 0);
                    toast2.show();
                }catch (Exception e){}
                if (sPref!=null && playlistManager != null && playlistManager.getCurrentItem()!=null) {
                    String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                    if (bookFolder != null && !bookFolder.isEmpty()) {
                        MediaItem current=null;
                        try {
                            current = playlistManager.getCurrentItem();
                        }catch (Exception e){}
                        if(current!=null){
                            try {
                                sPref.edit().putString("saved_text", current.getTitle()).apply();
                            }catch (Exception e){}
                        }
                        long positionsong=0;
                        try {
                            MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                            positionsong = mediaProgress.getPosition();
                        }catch (Exception e){}

                        if (positionsong>0) {
                            try {
                                sPref.edit().putInt(bookFolder + "_songPosit", (int) positionsong).apply();
                            }catch (Exception r){}
                        }
                        long durasong=0;
                        try {
                            MediaProgress mediaProgress = playlistManager.getCurrentProgress();
                            durasong = mediaProgress.getDuration();
                        }catch (Exception e){}
                        if (durasong>0) {
                            try {
                                sPref.edit().putInt(bookFolder + "_songDur", (int) durasong).apply();
                            }catch (Exception er){}
                        }
                        try {
                            sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                        }catch (Exception e){}
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Moves the seek bar and position text for this book only, and not while the user drags.
     * Always returns true.
     */
    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress progress) {
        // The duration is taken once per item change, from the first report with a positive length
        // that differs from the current one.
        if (shouldSetDuration && progress.getDuration() > 0 && currentduration != progress.getDuration()&&oldTitle.equals(newTitle)) {
            shouldSetDuration = false;
            currentduration = progress.getDuration();
            setDuration(currentduration);
            PlayorPause=true;
        }
        if (!userInteracting&&oldTitle.equals(newTitle)) {
            if(loading){
                // During loading, the first positive position shows that audio has started, so the
                // pause icon appears.
                if (progress.getPosition() > 0){
                    doneLoading(true);
                }
            }
            // Secondary progress is the buffered part in milliseconds: duration 600,000 with a
            // buffer fraction of 0.25 gives 150,000.
            seekBar.setSecondaryProgress((int) (progress.getDuration() * progress.getBufferPercentFloat()));
            currentprogres=progress.getPosition();
            seekBar.setProgress((int)currentprogres);
            currentPositionView.setText(formatMs(currentprogres));
        }
        return true;
    }

    /**
     * Loads the book in the background, then fills the player screen with book data,
     * playlist and series lists, and saves the book to the reading list.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<Void, Void, String> {
        /**
         * Page root, the div with id main; a page without it ends the load with the no-mp3
         * message.
         */
        public Element link1 = null;
        public String html = null;
        /**
         * The Navigator instance is fetched when the task object is created, on the caller's
         * thread.
         */
        public final Navigator nav = Navigator.getInstance(content);
        /**
         * Runs off the main thread and writes its results into the fragment fields that
         * onPostExecute reads. It always returns null; failures are reported only through error.
         */
        @Override
        public String doInBackground(Void... params) {
            try {
                // http is the rewritten address from retrieveExtras.
                http=http.trim();
                try{
                    html =nav.get(http);
                }
                catch (Exception ignored){}
                // An empty or failed page stops the load with the no-mp3 message.
                if (html == null || html.isEmpty()) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try{
                    link1= Jsoup.parse(html).select("div#main").first();
                }
                catch (Exception ignored){}
                if (link1 == null) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try{
                    Node node=link1.select("div#primary > div#content > article").first();
                    if (node!=null) {
                        // The article's id has the form post-<number>; post-123 gives id 123,
                        // which onPostExecute then uses as bookFolder.
                        id = node.attr("id").replace("post-", "").trim();

                    }
                }
                catch (Exception ignored){ }

                // Author and reader come from the first tag link and the first reader link in the
                // entry footer; an absent link gives an empty string.
                Element footer=link1.select("div#primary > div#content > article > footer.entry-meta").first();
                if (footer!=null) {
                    try{
                        autor = footer.select("span.tag-links > a").first().text();
                    }
                    catch (Exception ignored){
                        autor = "";
                    }
                    try{
                        deklamator = footer.select("span.reader_list > a").first().text();
                    }
                    catch (Exception ignored){
                        deklamator = "";
                    }
                }
                // The second breadcrumb link names the section; with fewer than two links both
                // values become empty.
                ArrayList<Element>bread=link1.select("div.breadcrumb").select("a");
                if (bread!=null) {
                    try{
                        razdel=bread.get(1).html();
                    }
                    catch (Exception ignored){
                        razdel = "";
                    }
                    try{
                        urlRazdel=bread.get(1).attr("href");
                    }
                    catch (Exception ignored){
                        urlRazdel = "";
                    }

                }
                try{
                    // A share block's data-url replaces http when present and different from the
                    // section address, so the stored address and bookFolder follow that value.
                    Element evc_social = link1.select("div.evc-social-likes").first();
                    if (evc_social!=null) {
                        String ssilka = evc_social.attr("data-url");
                        if (!TextUtils.isEmpty(ssilka)) {
                            if (!TextUtils.equals(ssilka, urlRazdel)) {
                                http = ssilka;
                            }
                        }
                    }
                }
                catch (Exception ei){
                    Crashlytics.logException(ei);
                }
                Element div=link1.select("div#primary > div#content > article > div.entry-content").first();
                if (div==null) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                Element p=div.select("p").first();

                // Series scraping runs only when no series was passed and cilkly is off, and needs
                // at least two paragraphs and one ordered list. A heading comes from the second
                // paragraph and every item of every ordered list follows it.
                if (!cilkly && arrayTitle.isEmpty() && arrayHrev.isEmpty()) {
                    ArrayList<Element> par = div.select("p");
                    ArrayList<Element> ol = div.select("ol");
                    if (par != null && par.size() > 0 && ol != null && ol.size() > 0) {
                        if (par.size() > 1) {
                            int qw = 1;
                            for (Element i : par) {
                                // Only the second paragraph (qw 2) is examined: text ending in a
                                // colon is kept, text mentioning a series or cycle word gets a
                                // colon and space added, and any other text yields a generic
                                // heading.
                                if (qw == 2 && i != null) {
                                    if (i.text().endsWith(":") || i.text().toLowerCase().contains("серия") || i.text().toLowerCase().contains("цикл")) {
                                        if (i.text().endsWith(":")) {
                                            arrayTitle.add(i.text());
                                            arrayHrev.add("");
                                            serials.add(new Serial(i.text(), ""));
                                        } else {
                                            arrayTitle.add(i.text() + ": ");
                                            arrayHrev.add("");
                                            serials.add(new Serial(i.text() + ": ", ""));
                                        }
                                    } else {
                                        if (ol.size() >= 1) {
                                            arrayTitle.add("Серия/Цикл: ");
                                            arrayHrev.add("");
                                            serials.add(new Serial("Серия/Цикл: ", ""));
                                        }
                                    }
                                    if (ol.size() >= 1) {
                                        for (Element ol1 : ol) {
                                            ArrayList<Element> li = ol1.select("li");
                                            for (Element i1 : li) {
                                                arrayTitle.add(i1.text());
                                                if (i1.select("a") != null) {
                                                    donthrefcycly = true;
                                                    if (!i1.select("a").attr("href").isEmpty()) {
                                                        String s = i1.select("a").attr("href");
                                                        if (s.startsWith("//")) {
                                                            s = s.replace("//", "https://");
                                                        }
                                                        arrayHrev.add(s + "\n");
                                                        serials.add(new Serial(i1.text(), s));
                                                    } else {
                                                        arrayHrev.add("");
                                                        serials.add(new Serial(i1.text(), ""));
                                                    }
                                                } else {
                                                    arrayHrev.add("");
                                                    serials.add(new Serial(i1.text(), ""));
                                                }

                                            }
                                        }


                                    }
                                }
                                qw++;
                            }
                        }
                    }
                } else {
                    // Passed series: serials is rebuilt from the arrays by index, with an empty
                    // address where arrayHrev is shorter than arrayTitle.
                    int qw=0;
                    for (String j : arrayTitle){
                        String cilk;
                        try {
                            cilk = arrayHrev.get(qw);
                        } catch (Exception ignored) {
                            cilk = "";
                        }
                        serials.add(new Serial(j, cilk));
                        qw++;
                    }
                    donthrefcycly = true;
                }
                try {
                    // The running time comes from the first unordered list: the item with a
                    // duration label gives the text two characters after its first colon. Example:
                    // Label: 12:30:00 gives 12:30:00.
                    Element ul = div.select("ul").first();
                    if (ul != null) {
                        ArrayList<Element> li = ul.select("li");
                        if (li != null && li.size() > 0) {
                            for (Element i : li) {
                                String forpro = null;
                                try {
                                    forpro = i.text();
                                }
                                catch (Exception ignored){}
                                if (forpro != null && !forpro.isEmpty()) {
                                    if (forpro.contains("Продолжительность") || forpro.contains("Время звучания")) {
                                        try {
                                            forpro = forpro.substring(forpro.indexOf(':') + 2);
                                            fulltextimetplay = forpro.trim();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                catch (Exception ignored){
                }
                if (bookSeria){
                    try{
                        urlImage=p.select("a").first().select("img").first().attr("src");
                    }
                    catch (Exception er){
                        try{
                            urlImage=p.select("a").first().select("img").first().attr("data-cfsrc");
                        }
                        catch (Exception ig){
                            urlImage = "";
                        }
                    }
                    if (urlImage==null || urlImage.isEmpty()){
                        try{
                            urlImage = p.select("a").first().select("img").last().attr("src");
                        }
                        catch (Exception er){
                            try{
                                urlImage=p.select("a").first().select("img").last().attr("data-cfsrc");
                            }
                            catch (Exception ig){
                                urlImage = "";
                            }
                        }
                    }
                    if (urlImage.startsWith("//")){
                        urlImage=urlImage.replace("//","https://");
                    }
                }
                // Without a script block in the entry there is no playlist address, so the load
                // stops.
                Element script=div.select("script").last();
                if (script==null){
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try {
                    // the playlist address is taken from the xhr.open call of the page script
                    String htmlstr=script.html();
                    // The address sits between the text xhr.open("get", and , true);. The +17
                    // skips the 15 characters of that text plus a space and the opening quote, and
                    // the -1 drops the closing quote.
                    String targetconnect=htmlstr.substring(htmlstr.indexOf("xhr.open(\"get\",")+17,htmlstr.indexOf(", true);")-1);
                    if (targetconnect.startsWith("//")) {
                        targetconnect = targetconnect.replace("//", "https://");
                    }
                    try {


                        // The playlist is fetched with Jsoup using the user agent;
                        // ignoreContentType accepts a non-HTML reply and text() gives its body
                        // text.
                        String result = Jsoup.connect(targetconnect).userAgent(useragent).ignoreContentType(true).get().text();

                        // An empty reader falls back to the author, then to a fixed label, before
                        // the tracks are built.
                        if (deklamator.equals("")) {
                            if (!autor.equals("")) {
                                deklamator = autor;
                            } else {
                                deklamator = "Чтец";
                            }
                        }
                        try {
                            JSONObject obj = new JSONObject(result);
                            JSONArray arr = obj.getJSONArray("playlist");

                            // JSON form: a playlist array of objects with file and comment; entry
                            // i becomes track number i + 1, so numbers count from 1. A bad entry
                            // is logged and skipped.
                            for (int i = 0; i < arr.length(); i++) {
                                try {
                                    songList.add(new Song(i, i + 1, arr.getJSONObject(i).getString("file"), arr.getJSONObject(i).getString("comment"), deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i + 1, arr.getJSONObject(i).getString("file"), arr.getJSONObject(i).getString("comment"), deklamator, urlImage));
                                }
                                catch (Exception e){
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                        catch (Exception e){
                            // not a JSON playlist: the mp3 links are cut out of the raw text; the
                            // text before the first link is no track
                            String mas[]=result.split("\"file\":\"https://");
                            int i=0;
                            for (String j : Arrays.asList(mas).subList(1, mas.length)){
                                String mas2="https://"+j.substring(0,j.indexOf("mp3")+3);
                                try {
                                    String name = bookSeria ? title : title.substring(title.indexOf('“') + 1, title.length() - 1);
                                    songList.add(new Song(i, i + 1, mas2, name + " (" + i + "1) ", deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i, mas2, name + " (" + i + ") ", deklamator, urlImage));
                                } catch (Exception ii) {
                                    Crashlytics.setString("TITLE", title );
                                    Crashlytics.logException(ii);
                                    songList.add(new Song(i, i + 1, mas2, title  + " (" + i + "1) ", deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i, mas2, title  + " (" + i + ") ", deklamator, urlImage));
                                }
                                i++;
                            }
                        }
                    }
                    catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException | MalformedURLException | RuntimeException e){
                        Crashlytics.logException(e);
                        Crashlytics.setString("TITLE", http);
                        error=(content.getResources().getString(R.string.error_inte));
                    }
                }
                catch (Exception exc){
                    Crashlytics.logException(exc);
                    Crashlytics.setString("TITLE", script.html());
                    Crashlytics.setString("URL", http);
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                // The description is the own text of every paragraph joined with spaces; it
                // replaces kratkoe only when longer than 20 characters.
                String text;
                try {
                    StringBuilder builder = new StringBuilder();
                    ArrayList<Element> paragraphs2 = div.select("p");
                    for (Element paragraph : paragraphs2) {
                        try {
                            builder.append(" ").append(paragraph.ownText());
                        }
                        catch (Exception ignored){}

                    }
                    text = builder.toString();
                }
                catch (Exception ignored){
                    text="";
                }
                if (text!=null && !text.isEmpty()) {
                    if (text.length()>20) {
                        kratkoe = text;
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error=(content.getResources().getString(R.string.error_inte));
                return null;
            }
            return null;
        }

        /**
         * Runs on the main thread after the load: hides the loaders, shows error, recomputes
         * bookFolder from the possibly updated http and id, then fills the lists, stores the book
         * and wires the description.
         */
        @Override
        @SuppressLint({"InflateParams", "SetTextI18n"})
        public void onPostExecute(final String file_url) {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (!error.isEmpty()) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            if (content != null) {
                // Same bookFolder rules as retrieveExtras, applied to the new values; a scraped id
                // makes the id the prefix, and every key below uses it.
                if (id != null && id.isEmpty()) {
                    if (http.contains("https://audioknigi-online.me/?p=")) {
                        try {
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
                                bookFolder = http.substring(http.indexOf(".zone/") + 6, http.length() - 5);
                            } catch (Exception e1) {
                                Crashlytics.logException(e1);
                            }
                        }
                    } else {
                        bookFolder = http;
                    }
                } else if (id != null) {
                    bookFolder = id;
                }
                try {
                    if (songList != null && songList.size() > 0) {
                        try {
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
                                    if (clikplayelist) {
                                        if (selectedPosition != position) {
                                            if (playlistManager != null) {
                                                try {
                                                    selectedPosition = position;
                                                    if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                                                        startPlayback(true);
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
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
                // The series list is shown only when the scrape or the passed arrays set
                // donthrefcycly.
                if (arrayTitle.size() > 0 && arrayHrev.size() > 0 && donthrefcycly) {
                    if (listSeria.getVisibility() == View.GONE) {
                        listSeria.setVisibility(View.VISIBLE);
                    }
                    SongAdapter adapter = new SongAdapter(newTitle, fragmentManager, content, arrayTitle, arrayHrev);
                    listSeria.setAdapter(adapter);
                }
                // The stored track index for the new prefix is restored, or reset to 0.
                if (sPref != null && sPref.contains(bookFolder + "_songList")) {
                    selectedPosition = sPref.getInt(bookFolder + "_songList", 0);
                } else {
                    selectedPosition = 0;
                }
                // Series books had no metadata in the arguments, so the reader, author, section
                // and cover are wired here from the scraped values.
                if (bookSeria) {
                    if (deklamator != null && !deklamator.isEmpty()) {
                        bookDeklam1.setVisibility(View.VISIBLE);
                        bookDeklam1.setText(deklamator);
                        bookDeklam1.setOnClickListener(v -> {
                            if (downloaView.getVisibility() == View.VISIBLE) {
                                downloaView.setVisibility(View.GONE);
                            } else {
                                String site = "https://audioknigi.zone/reader/";
                                Fragment fragment_detail = new detailFragment();
                                Bundle bundle = new Bundle();
                                String conversion;
                                try {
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
                        bookRazdel.setText(razdel);
                        if (urlRazdel != null && !urlRazdel.isEmpty()) {
                            bookRazdel.setOnClickListener(v -> {
                                if (downloaView.getVisibility() == View.VISIBLE) {
                                    downloaView.setVisibility(View.GONE);
                                } else {
                                    if (bookRazdel.getText() != null) {
                                        try {
                                            razdel = bookRazdel.getText().toString();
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
                    // The scraped cover gets the same // handling, host rewrite and Android N http
                    // switch as elsewhere before Glide loads it.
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
                            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                urlImage = urlImage.replace("https://", "http://");
                            }
                        }
                        glide.load(urlImage).into(artworkView);
                    }
                }
                if (plus != null && !plus.isEmpty()) {
                    if (plus.startsWith("+")) {
                        try {
                            plus = plus.substring(1).trim();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (minus != null && !minus.isEmpty()) {
                    if (minus.startsWith("-")) {
                        try {
                            minus = minus.substring(1).trim();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The running time is stored under _fulltime, so onCreateView can show it next
                // time without a load.
                if (sPref != null) {
                    if (fulltextimetplay != null && !fulltextimetplay.isEmpty()) {
                        timefull.setText(fulltextimetplay);
                        sPref.edit().putString(bookFolder + "_fulltime", fulltextimetplay).apply();
                    }
                }
                if (playsongs != null && playsongs.size() > 0) {
                    SharedPreferences.Editor editor;
                    // A book is written to the read list once per prefix: the _reading key is set
                    // before the async write, and later opens read the tracks from Realm instead
                    // of the page.
                    if (sPref != null && !sPref.contains(bookFolder + "_reading")) {
                        editor = sPref.edit();
                        editor.putInt(bookFolder + "_reading", 1).apply();
                        try {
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
                            realm.executeTransactionAsync(realm1 -> {
                                // Initialize an object
                                book mybook = realm1.createObject(book.class);
                                mybook.setId(id);
                                // The series and tracks are copied into the new Realm object's
                                // lists inside the transaction.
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
                            // If the write cannot start, _reading is set to 0.
                            Crashlytics.logException(e);
                            editor = sPref.edit();
                            editor.putInt(bookFolder + "_reading", 0).apply();
                        }
                    }
                } else {
                    // Without tracks the user is asked to open the book again.
                    if (playsongs == null || playsongs.isEmpty()) {
                        try {
                            Toast toast = Toast.makeText(content, "Плейлист не загружен!" + " Откройте книгу заново!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (kratkoe != null && !kratkoe.isEmpty()) {
                    try {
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
                // A backup is requested after each page load.
                try {
                    BackupAgent.requestBackup(content);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Only the first result is checked; an empty result array, as after a cancelled request, is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (grantResults.length == 0) {
            return;
        }

        // Check if the permissions weren't granted
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Show a Toast notifying the user
            Toast.makeText(getActivity(), "Вы не дали нужное разрешени!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the title and bar colours, restarts the app when the stored dark_theme choice
     * differs from MainActivity.darkTheme, then registers the listeners again and replays the
     * current playback state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(content!=null&&title!=null&&!title.isEmpty()) {
            content.setTitle(title);
        }
        MainActivity main =(MainActivity) getActivity();
        if(main!=null){
            main.setColorToBars();
        }
        if(MainActivity.pm!=null&&MainActivity.darkTheme!= MainActivity.pm.getBoolean("dark_theme",false))
            Util.getInstance().restartApp(getContext());
        try {
            playlistManager = ((MainApp) Objects.requireNonNull(getActivity()).getApplication()).getPlaylistManager();
        }catch (Exception e){}
        // This registration does not check onregister, which onPause reset; it sets the flag so
        // setupPlaylistManager does not register a second time.
        if(playlistManager!=null) {
            onregister=1;
            playlistManager.registerPlaylistListener(this);
            playlistManager.registerProgressListener(this);
        }
        updateCurrentPlaybackInformation();
    }

    /**
     * The download listener added here is removed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
        }
    }

    @Override
    public void onStop() {
        // After removing the listener the panel is redrawn once, so it shows the states at the
        // time of stopping.
        if (downloadTracker != null) {
            downloadTracker.removeListener(this);
        }
        if (sampleAdapter != null) {
            try {
                sampleAdapter.notifyDataSetChanged();
            }catch (Exception er){}
        }
        super.onStop();
    }

    /**
     * Stores next and previous availability for loadCompleted and flags the duration for resizing.
     * For this book it shows the item's album and id with the list size and moves the spinner to
     * the manager's position; that selection reaches the spinner listener with clikplayelist
     * false, so it only updates selectedPosition. Always returns true.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public boolean onPlaylistItemChanged(@Nullable MediaItem item, boolean hasnext, boolean hasprev) {
        shouldSetDuration = true;
        this.hasnext = hasnext;
        this.hasprev = hasprev;
        if(oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
            if (item != null) {
                try {
                    subtitleTextView.setText(item.getAlbum() + " (" + item.getId() + " из " + item.getSize() + ")");
                }catch (Exception e){}
                try {
                    SpinnerPlaylist.setSelection(playlistManager.getCurrentPosition());
                }catch (Exception e){}
            }
            return true;
        }
        // Another book is playing: the subtitle falls back to this book's selected track.
        if (songList != null && songList.size() > 0) {
            try {
                subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
            }catch (Exception e){}
        }
        return true;
    }

    /**
     * Lists the book's tracks in the download panel with a per-track state icon; setSampleGroups
     * replaces the list.
     */
    private final class RecylerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<Song> listItems = new ArrayList<>();

        public RecylerAdapterDownload() {}

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (listItems == null) ? 0 : listItems.size();
        }

        public void setSampleGroups(ArrayList<Song> sampleGroups) {
            // The adapter keeps the caller's list object itself, so later changes to songList show
            // on the next redraw.
            listItems = sampleGroups;
            try {
                notifyDataSetChanged();
            }catch (Exception e){}
        }
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder only makes UserViewHolder rows, so every row passes this check.
            if (holder instanceof UserViewHolder) {
                final UserViewHolder userViewHolder = (UserViewHolder) holder;
                try {
                    final Song element = listItems.get(position);
                    String name_file = element.getTitle();
                    // set data
                    userViewHolder.txtTitle.setText(name_file);
                    userViewHolder.txtTitle.setFocusable(false);
                    userViewHolder.txtTitle.setTag(element);
                    userViewHolder.downloadButton.setFocusable(false);
                    userViewHolder.downloadButton.setTag(element);
                    // NOT_DOWNLOADED is treated as not available for playback: the button is drawn in
                    // the dimmed color and tapping the title starts a download instead. DOWNLOADED
                    // and FAILED select other icons. With no tracker, every row is NOT_DOWNLOADED.
                    final int downloadState;
                    if(downloadTracker!=null) {
                        String urlTrack=element.getUrlBook();
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N&&!TextUtils.isEmpty(urlTrack)){
                            urlTrack=urlTrack.replace("https://","http://");
                        }
                        Uri uri = Uri.parse(urlTrack);
                        downloadState = downloadTracker.isDownloaded(uri);
                    }else {
                        downloadState = DownloadTracker.NOT_DOWNLOADED;
                    }
                    userViewHolder.txtTitle.setOnClickListener(v -> {
                        // A tap on an available track other than the selected one starts it at 0
                        // when this book is playing; a tap on the selected available row does
                        // nothing.
                        if (downloadState != DownloadTracker.NOT_DOWNLOADED && selectedPosition != position && playlistManager != null) {
                            clikplayelist=true;
                            try {
                                selectedPosition=position;
                                if(oldTitle.equals(newTitle)) {
                                if (playlistManager.getCurrentItem() != null){
                                    startPlayback(true);
                                }
                            }}catch (Exception e){}
                        } else if (downloadState == DownloadTracker.NOT_DOWNLOADED) {
                            onSampleDownloadButtonClicked((Song) v.getTag());
                        }
                    });
                    userViewHolder.downloadButton.setOnClickListener(v -> onSampleDownloadButtonClicked((Song) v.getTag()));
                    userViewHolder.downloadButton.setColorFilter(downloadState != DownloadTracker.NOT_DOWNLOADED ? 0xff42a5f5 : 0xffbdbdbd);
                    // Icon: download for NOT_DOWNLOADED and any state not listed, remove-list for
                    // DOWNLOADED, error for FAILED.
                    int icon = R.drawable.ic_download;
                    if (downloadState == DownloadTracker.DOWNLOADED) {
                        icon = R.drawable.ic_action_remove_list;
                    } else if (downloadState == DownloadTracker.FAILED) {
                        icon = R.drawable.ic_stat_download_error;
                    }
                    userViewHolder.downloadButton.setImageResource(icon);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_list_item, parent, false);
            return new UserViewHolder(view);
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {
            public final TextView txtTitle;
            public final ImageButton downloadButton;

            public UserViewHolder(View view) {
                super(view);
                txtTitle = view.findViewById(R.id.sample_title);
                downloadButton = view.findViewById(R.id.download_button);
            }
        }
    }

    /**
     * Turns drags of the position bar into seeks: the start of a drag stops progress updates,
     * moves only change the time text, and the release seeks once to the last position.
     */
    private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

        /**
         * Last dragged position in milliseconds; -1 when no drag is active.
         */
        public int seekPosition = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (oldTitle.equals(newTitle)) {
                if (saveSeekbar == 1) {// skip one change flagged by saveSeekbar
                    saveSeekbar = 0;
                    return;
                }
                if (!fromUser) {
                    // We're not interested in programmatically generated changes to
                    // the progress bar's position.
                    return;
                }
                seekPosition = progress;
                // During a drag the text follows the thumb while the player keeps its position.
                currentPositionView.setText(formatMs(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (oldTitle.equals(newTitle)) {
                if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                    userInteracting = true;
                    this.seekPosition = seekBar.getProgress();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (oldTitle.equals(newTitle)) {
                if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                    userInteracting = false;

                    // The seek happens only on release, so one drag produces one seek.
                    playlistManager.invokeSeekEnded(seekPosition);

                    this.seekPosition = -1;
                }
            }
        }
    }

    /**
     * Background pass over songList that calls toggleDownload for each track reported DOWNLOADED
     * or FAILED, one second apart; other states are left alone. Any exception ends the pass
     * without a message.
     */
    @SuppressLint("StaticFieldLeak")
    private class removedAll extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                for (Song song: songList) {
                    String urlBook = song.getUrlBook();
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        if (!TextUtils.isEmpty(urlBook))
                            urlBook = urlBook.replace("https://", "http://");
                    }
                    Uri uri = Uri.parse(urlBook);
                    if (uri != null && downloadTracker != null && (downloadTracker.isDownloaded(uri) == DownloadTracker.DOWNLOADED || downloadTracker.isDownloaded(uri) == DownloadTracker.FAILED)) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }
}
