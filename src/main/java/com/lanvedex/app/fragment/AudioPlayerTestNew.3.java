package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.data.Samples;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Song;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import com.devbrackets.android.playlistcore.data.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
* Главный фрагмент проигрователя
* */

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {

    public PlaylistManager playlistManager;
    public ImageButton previousButton;
    public ImageButton button30secprew;
    public ImageButton button30secnexn;
    public ImageButton playPauseButton;
    public ImageButton nextButton;
    public TextView subtitleTextView;
    public SeekBar seekBar;
    public TextView durationView;
    public LinearLayout linertop;
    public RelativeLayout downloaView;

    public int selectedPosition;

    public String title;
    public String oldTitle;
    public String newTitle;

    public int onregister =0;

    public int onnsaveList = 0;
    public int onsaveProg = 0;

    public boolean clikplayelist = false;

    public ArrayList<Song> songList;
    public String bookFolder;

    public TextView TextTimer;
    public String oldUrl;

    public Boolean timerOpen;

    public SharedPreferences sPref;
    public long currentprogres = 0;
    public long timText = 0;

    public FragmentActivity content;

    public long tempText = 0;


    /**
     * The seek bar only takes an int, so the millisecond duration is narrowed here. Anything up to
     * about 24.8 days (Integer.MAX_VALUE ms) fits without wrapping.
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

        // While the download panel is open, a click on any transport button only closes the panel
        // and is consumed. Play/pause is the one exception, further down.
        previousButton.setOnClickListener(v -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
                return;
            }
            // Transport buttons act only when the loaded playlist belongs to the book on screen,
            // which is when oldTitle equals newTitle.
            if (oldTitle.equals(newTitle)) {
                if (playlistManager != null && playlistManager.getCurrentItem() != null)
                    playlistManager.invokePrevious();
            }
        });

        playPauseButton.setOnClickListener(v -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                // Unlike the other buttons, play/pause goes on after closing the download panel,
                // so a single tap both closes it and plays.
                downloaView.setVisibility(View.GONE);
            }
            if (songList != null && songList.size() > 0) {
                if (sPref != null) {
                    sPref.edit().putString("lastreadingtitle", title).apply();
                    sPref.edit().putString("lastreadinghttp", oldUrl).apply();
                    // Seeds a saved position of 1 only when this book has none, so an existing
                    // saved position is never overwritten here.
                    if (!sPref.contains(bookFolder + "_songPosit")) {
                        sPref.edit().putInt(bookFolder + "_songPosit", 1).apply();
                    }
                }
                if (playlistManager != null) {
                    if (playlistManager.getCurrentItem() == null) {
                        // Nothing is loaded, so the restore flags are cleared. The build below
                        // then rereads this book's saved track index and position.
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
                        if (timerOpen) {
                            TimerPause();
                        }

                        // If the same book is already loaded, this only toggles pause/play and
                        // returns. Otherwise it falls through and loads this book's playlist.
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
                    // Rewind is clamped at zero. For example, 45000 ms goes to 15000 ms, while
                    // 20000 ms goes to 0.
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

            button30secnexn.setOnClickListener(v -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                    return;
                }
                if (oldTitle.equals(newTitle)) {
                    if (playlistManager != null && playlistManager.getCurrentItem()!= null) {
                        // Skipping forward 30 s is not clamped to the track length here.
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

        if (getActivity() != null) {
            playlistManager = ((MainApp)getActivity().getApplication()).getPlaylistManager();
        }
        } catch (Exception ignored) {
        }

        // onregister makes sure the listeners are registered with the shared manager only once.
        if (playlistManager != null && onregister == 0) {
            try {
                playlistManager.registerPlaylistListener(this);
                playlistManager.registerProgressListener(this);
                onregister = 1;
            } catch (Exception ignored) {
            }
        }

        // Replace the running playlist when another book has been opened
        if (playlistManager != null && playlistManager.getId() == 4L && !oldTitle.equals(newTitle) && playlistManager.getCurrentItem()!= null) {
            if (songList != null && songList.size() > 0) {
                try {
                    subtitleTextView.setText(songList.get(0).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
                } catch (Exception ignored) {
                }

                if (sPref != null && playlistManager.getCurrentItem() != null) {
                    // This local shadows the field. The keys below use the folder of the book
                    // still playing, not the newly opened one, so the old book's place is saved
                    // under its own name.
                    String bookFolder = playlistManager.getCurrentItem().getBookFolder();
                    if (bookFolder != null && !bookFolder.isEmpty()) {
                        try {
                            // Saves the old book's position, track index and duration as ints,
                            // under folder-prefixed keys.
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

                List<MediaItem> tplaylist = new LinkedList<>();
                // Every MediaItem carries the new book's folder and title, plus the total track
                // count.
                for (Song itemsong : songList) {
                    tplaylist.add(new MediaItem(new Samples.Sample(bookFolder, title, itemsong.getTitle(), itemsong.getUrlBook(), itemsong.getArtist(), itemsong.getNumberBook(), itemsong.getUrlImage(), songList.size())));
                }

                // Restore flags: onnsaveList is 0 when the saved index has not been read, 1 when
                // it has been read but not applied, and 2 once applied. onsaveProg is 0 or 1.
                // Saved values are read only while both flags are 0.
                if (sPref != null && onnsaveList == 0 && onsaveProg == 0) {
                    if (sPref.contains(bookFolder + "_songList")) {
                        onnsaveList = 1;
                        // When no index is stored, the current selectedPosition stays in place.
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

                // Both branches call setParameters the same way. The only difference is that the
                // saved index is marked as applied.
                if (onnsaveList == 1) {
                    playlistManager.setParameters(tplaylist, selectedPosition);
                    onnsaveList = 2;
                } else {
                    playlistManager.setParameters(tplaylist, selectedPosition);
                }
                playlistManager.setId(4L);
                // From here on the playlist counts as this book's, which turns the transport
                // buttons on.
                oldTitle = newTitle;
                if (sPref != null) {
                    sPref.edit().putString("saved_text", newTitle).apply();
                }
                // true tells startPlayback that a new playlist was set, so it restarts even at an
                // unchanged index.
                return true;
            } else {
                Toast toast = Toast.makeText(content,
                        "Плейлист не загружен!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
        }

            // Used on first load, or when the running playlist was not set up for another book by
            // this fragment.
            if (songList != null && songList.size() > 0) {
                List<MediaItem> plist = new LinkedList<>();

                for (Song itemsong : songList) {
                    try {
                        plist.add(new MediaItem(new Samples.Sample(bookFolder, title, itemsong.getTitle(), itemsong.getUrlBook(), itemsong.getArtist(), itemsong.getNumberBook(), itemsong.getUrlImage(), songList.size())));
                    } catch (Exception e) {
                        // A track whose item fails to build is logged and skipped. The list can
                        // then be shorter than songList, while each item still reports
                        // songList.size().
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

                if (onnsaveList == 1 && playlistManager != null) {
                    playlistManager.setParameters(plist, selectedPosition);
                    onnsaveList = 2;
                } else {
                    if (playlistManager != null)
                        playlistManager.setParameters(plist, selectedPosition);
                }
                if (playlistManager != null)
                    playlistManager.setId(4L);
                oldTitle = newTitle;
                if (sPref != null) {
                    sPref.edit().putString("saved_text", newTitle).apply();
                }
                // Unlike the other branch, this path does not stop the audio before replacing the
                // playlist.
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
        // Saving the title here also marks the loaded playlist as the current book's before
        // playback starts.
        if (sPref != null) {
            sPref.edit().putString("saved_text", newTitle).apply();
            oldTitle = newTitle;
            sPref.edit().putString("lastreadingtitle", title).apply();
            sPref.edit().putString("lastreadinghttp", oldUrl).apply();
        }

        // When u is false and the selected index already plays, this does nothing, so a repeated
        // tap does not restart the track. Nothing happens either while the manager has no current
        // item.
        if (this.playlistManager != null && playlistManager.getCurrentItem()!= null && (u || playlistManager.getCurrentPosition() != selectedPosition)) {
            playlistManager.setCurrentPosition(selectedPosition);

            // A pick from the playlist starts the track from zero. Otherwise playback resumes at
            // the restored or last known position.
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
    private void updatateTime() {
        // The timer is pushed only while tempText is 0. It goes to both the audio API and this
        // fragment, then is shown.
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
        PlaylistItemChange<MediaItem> itemChange = playlistManager.getCurrentItemChange();
        if (itemChange != null) {
            onPlaylistItemChanged(itemChange.getCurrentItem(), itemChange.getHasNext(), itemChange.getHasPrevious());
        }

        PlaybackState playbackState = playlistManager.getCurrentPlaybackState();
        // A STOPPED state is not forwarded, so the controls keep whatever they last showed.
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

        if (playing) {
            // Each switch to playing re-sends the remaining sleep timer time.
            if (timerOpen) {
                updatateTime();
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
        // Other orientation values leave the top panel as it was.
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

}
