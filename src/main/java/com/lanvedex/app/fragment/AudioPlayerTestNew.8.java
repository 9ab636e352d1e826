package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Song;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import java.util.ArrayList;

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {

    private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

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

                    playlistManager.invokeSeekEnded(seekPosition);

                    this.seekPosition = -1;
                }
            }
        }
    }
    public ArrayList<Song> songList;
    public PlaylistManager playlistManager;
    public DownloadTracker downloadTracker;
    public boolean userInteracting;
    public TextView currentPositionView;
    public int saveSeekbar;
    public String oldTitle, newTitle;

    @SuppressLint("StaticFieldLeak")
    private class downloadAll extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            for (Song song: songList) {
                String urlBook = song.getUrlBook();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    if (!TextUtils.isEmpty(urlBook))
                        urlBook = urlBook.replace("https://", "http://");
                }
                Uri uri = Uri.parse(urlBook);
                if (uri != null && downloadTracker.isDownloaded(uri) == 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    onSampleDownloadButtonClicked(song);
                }
            }
            return null;
        }
    }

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
                    if (uri != null && downloadTracker != null && (downloadTracker.isDownloaded(uri) == 2 || downloadTracker.isDownloaded(uri) == 3)) {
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
