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
import java.util.Formatter;
import java.util.Locale;

/**
 * Player fragment that follows playlist progress, playlist item changes and download tracker
 * events, and reacts to player status broadcasts through broadCastNewMessage.
 */
public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {
    public PlaylistManager playlistManager;
    public RealmList<Serial> serials;
    public RealmList<Playsong> playsongs;
    public RequestManager glide;
    public TextView boookRazdel, bookAutor1, bookDeklam1, subtitleTextView,
            durationView, currentPositionView, timefull, opisani, TextTimer,numberProgressBar,textViewLoadnewPlayer,textSpeed;
    public ImageButton playPauseButton, nextButton, previousButton, forward, button30secprew, button30secnexn,timebutton;
    public static final int PLAYLIST_ID = 4;
    public SeekBar seekBar;
    public ArrayList<Song> songList;
    public SharedPreferences sPref;
    public SharedPreferences defaulsthared;
    public AlertDialog.Builder dialogBuilder;
    public Spinner listSeria,SpinnerPlaylist,Spinerspeed;
    public AlertDialog b;
    public Boolean loading = false,donthrefcycly=false;
    public int onregister = 0;
    public Boolean cilkly=false;
    public DownloadTracker downloadTracker;
    public FragmentActivity content;
    public boolean shouldSetDuration;
    public String fulltextimetplay = "";
    public RecylerAdapterDownload sampleAdapter;
    public int selectedPosition = 0,saveSeekbar=0;
    public RelativeLayout gifImageView,downloaView;
    public ArrayList<String> arrayTitle;
    public ArrayList<String> arrayHrev;
    public boolean userInteracting;
    public Boolean timerOpen = false;
    public static final StringBuilder formatBuilder = new StringBuilder();
    @SuppressLint("ConstantLocale")
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    public ImageView artworkView;
    public long tempText = 0;
    public FragmentManager fragmentManager;
    public RealmConfiguration myConfig;
    public String http = "", deklamator = "", razdel = "", autor = "", title = "", oldTitle = "", newTitle = "", kratkoe = "", urlImage = "", urlRazdel = "", error = "";
    public String bookFolder;
    public LinearLayout linertop;
    public int onnsaveList = 0, onsaveProg = 0;
    public String plus = "0";
    public String minus = "0";
    public int time = 0;
    public boolean clikplayelist = false;
    public String id = "";
    public Boolean bookSeria = false;
    public long timText = 0;
    public String useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6)" +
            " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
    public float speed = 1;
    public boolean PlayorPause = false;
    public long currentprogres = 0, currentduration = 0;
    public boolean hasnext = false, hasprev = false;
    public String oldUrl = "";
    public Boolean savespeed = false;
    public int oneclickspeed = 0;

    public CountDownTimer countDownTimer = null;
    /**
     * Cancels and clears the countdown so that changeTimer can create a new one. With no timer it
     * does nothing.
     */
    private void chanelTime() {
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
     * call chanelTime first to restart. A null argument fails on unboxing and is only logged.
     */
    private void changeTimer(Long sec) {
        if (countDownTimer == null) {
            try {
                countDownTimer = new CountDownTimer(sec, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // tempText holds the remaining milliseconds; TimerPause and onFinish reset
                        // it to 0.
                        tempText = millisUntilFinished;
                        TextTimer.setText(formatMs(tempText));
                    }

                    // When the countdown ends, the timer state is reset before the resume point is
                    // stored.
                    public void onFinish() {
                        time = 0;
                        tempText = 0;
                        timerOpen = false;
                        if (sPref != null) {
                            // Keys are built from bookFolder: "_songList" holds the track index,
                            // "_songPosit" the position and "_songDur" the duration in ms. Each
                            // key goes through its own edit, so they are applied as three separate
                            // writes.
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
     * Acts only when timText is nonzero: it shows timText as the stopped value and clears
     * tempText. Both timers are cancelled only when the playlist manager and its audio API exist;
     * otherwise this fragment's countdown keeps running.
     */
    private void TimerPause() {
        if (timText != 0) {
            TextTimer.setText(formatMs(timText));
            tempText = 0;
            if (playlistManager != null && playlistManager.getAudioApi() != null) {
                playlistManager.getAudioApi().chanelTime();
                chanelTime();
            }
        }
    }
    public final BroadcastReceiver broadCastNewMessage = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every sender must put a "status" string extra, because a switch on a null String
            // throws NullPointerException. Statuses not listed here are ignored.
            switch (intent.getStringExtra("status")) {
                case "play":
                    // Every status except "error" is acted on only while oldTitle equals newTitle;
                    // otherwise the event is dropped.
                    if (oldTitle.equals(newTitle)) {
                        doneLoading(true);
                        PlayorPause = true;
                    }
                    break;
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
                case "error":
                        // The error toast is shown without the title check. A failure while
                        // showing it is swallowed so that the resume point below is still saved.
                        try {
                            Toast toast = Toast.makeText(content,
                                    "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                        }

                        if (sPref != null) {
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                // This local bookFolder shadows the field, so the resume point is
                                // stored under the playing item's folder, not the fragment's own
                                // bookFolder; the stop and pause branches do the same.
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
                                    // Only a positive position is written, so a failed read, which
                                    // leaves 0, keeps the earlier saved resume point instead of
                                    // overwriting it.
                                    if (position > 0) {
                                        try {
                                            // The millisecond position is cast from long to int;
                                            // values above 2,147,483,647 ms, about 596 hours,
                                            // would wrap negative.
                                            sPref.edit().putInt(bookFolder + "_songPosit", (int) position).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    long duration = 0;
                                    try {
                                        duration = playlistManager.getCurrentProgress().getDuration();
                                    } catch (Exception ignored) {

                                    }
                                    // Same rule for duration: a 0 from a failed read is never
                                    // stored.
                                    if (duration > 0) {
                                        try {
                                            sPref.edit().putInt(bookFolder + "_songDur", (int) duration).apply();
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The track index is written every time, even when position
                                    // and duration could not be read.
                                    try {
                                        sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    break;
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
                        // The loading state is closed only after the resume point has been
                        // written.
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
                case "itemchange":
                    if (oldTitle.equals(newTitle)) {
                        // Set before the hand-off so that the duration is taken again for the new
                        // track.
                        shouldSetDuration = true;
                        if (playlistManager != null) {
                            PlaylistItemChange<MediaItem> change = playlistManager.getCurrentItemChange();
                            if (change != null) {
                                onPlaylistItemChanged(change.getCurrentItem(), change.getHasNext(), change.getHasPrevious());
                            } else {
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


}
