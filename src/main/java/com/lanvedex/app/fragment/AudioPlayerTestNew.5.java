package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.helper.Util;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Song;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import java.util.ArrayList;
import java.util.Objects;
import org.jsoup.nodes.Element;

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>,
        DownloadTracker.Listener{
    public PlaylistManager playlistManager;
    public SeekBar seekBar;
    public TextView subtitleTextView;
    public Spinner SpinnerPlaylist;
    public boolean shouldSetDuration;
    public boolean userInteracting=false;
    public RecylerAdapterDownload sampleAdapter;
    public TextView currentPositionView;
    public ArrayList<Song> songList;
    public boolean clikplayelist=false;
    public DownloadTracker downloadTracker;
    public int selectedPosition=0;
    public FragmentActivity content;
    public Boolean loading;
    public int onsaveProg;
    public long currentduration;
    public long currentprogres;
    public String title;
    public Boolean savespeed=false;
    public float speed=0.0f;
    public SharedPreferences sPref;
    public String newTitle;
    public String bookFolder;
    public int onregister=0;
    public boolean hasnext=false;
    public boolean hasprev=false;
    public int oneclickspeed=0;
    public boolean PlayorPause=false;
    public String id;
    public String oldTitle;
    public final BroadcastReceiver broadCastNewMessage;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are registered in onResume and dropped in onPause. Repeating this here covers
        // a view destroyed without a pause, and onregister tracks the registration state.
        if(playlistManager!=null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            onregister=0;
        }
        // unregisterReceiver throws IllegalArgumentException if this receiver is not currently
        // registered on the activity.
        if(getActivity()!=null)
        getActivity().unregisterReceiver(broadCastNewMessage);
    }

    @Override
    public void onDownloadsChanged() {
        // Exceptions from notifyDataSetChanged are ignored, so a refresh that fails leaves the
        // list as it was.
        if (sampleAdapter != null) {
            try {
                sampleAdapter.notifyDataSetChanged();
            }catch (Exception er){}
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(playlistManager!=null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            onregister=0;
        }
    }

    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaybackState state) {
        switch (state) {
            case STOPPED:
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
                            // Only a position above zero is stored, so a 0 reading (for example
                            // before the source is prepared) never overwrites a position saved
                            // earlier. Values are milliseconds cast to int; 90000 means 1:30.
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
                                // The per-book keys are bookFolder plus "_songPosit", "_songDur"
                                // and "_songList". "saved_text" is a single key shared by all
                                // books, so it holds the title of whichever book was saved last.
                                sPref.edit().putInt(bookFolder + "_songList", playlistManager.getCurrentPosition()).apply();
                            }catch (Exception e){}
                        }
                    }
                    doneLoading(false);
                }
                break;
            case PLAYING:
                if(oldTitle.equals(newTitle)){
                    // The saved speed is applied once, on the first PLAYING event after
                    // oneclickspeed is reset to 0, and only when it differs from normal speed
                    // (1.0).
                    if(savespeed&&oneclickspeed==0&&speed>0.0f&&speed!=1.0){
                        try {
                            playlistManager.getAudioApi().chnageSpeed(speed);
                        }catch (Exception e){}
                        oneclickspeed=1;
                    }
                    doneLoading(true);
                    // A value of 1 marks a pending seek to currentprogres. It runs on the first
                    // PLAYING event, and setting it to 2 keeps later PLAYING events from seeking
                    // again.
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
            case ERROR:
                try {
                    Toast toast2 = Toast.makeText(content, "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                    toast2.setGravity(Gravity.CENTER, 0, 0);
                    toast2.show();
                }catch (Exception e){}
                // This case saves state even when the titles differ, unlike STOPPED and PAUSED.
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

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress progress) {
        // The duration is applied once per item: onPlaylistItemChanged sets shouldSetDuration, and
        // the first update with a known, changed duration clears it.
        if (shouldSetDuration && progress.getDuration() > 0 && currentduration != progress.getDuration()&&oldTitle.equals(newTitle)) {
            shouldSetDuration = false;
            currentduration = progress.getDuration();
            setDuration(currentduration);
            PlayorPause=true;
        }
        // While the user drags the seek bar, progress updates are skipped so the thumb is not
        // pulled back mid-drag.
        if (!userInteracting&&oldTitle.equals(newTitle)) {
            // loading is a Boolean and is unboxed here, so it must be set before progress updates
            // arrive.
            if(loading){
                if (progress.getPosition() > 0){
                    doneLoading(true);
                }
            }
            // The buffer fraction is scaled to milliseconds to match the primary progress; 200000
            // ms at 0.25 gives 50000.
            seekBar.setSecondaryProgress((int) (progress.getDuration() * progress.getBufferPercentFloat()));
            currentprogres=progress.getPosition();
            seekBar.setProgress((int)currentprogres);
            currentPositionView.setText(formatMs(currentprogres));
        }
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHe extends AsyncTask<Void, Void, String> {
        public Element link1 = null;
        public String html = null;
        public final Navigator nav;
        public AsyncTaskHe() {
            nav = Navigator.getInstance(content);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Android may deliver empty result arrays when the permission request is interrupted. Only
        // the first permission's result is checked.
        if (grantResults.length == 0) {
            return;
        }

        // Check if the permissions weren't granted
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Show a Toast notifying the user
            Toast.makeText(getActivity(), "Вы не дали нужное разрешени!", Toast.LENGTH_LONG).show();
        }
    }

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
        // If the stored dark_theme preference no longer matches the theme the activity started
        // with, the whole app is restarted to apply it.
        if(MainActivity.pm!=null&&MainActivity.darkTheme!= MainActivity.pm.getBoolean("dark_theme",false))
            Util.getInstance().restartApp(getContext());
        try {
            // The manager is looked up again on every resume, and any failure leaves it null,
            // which skips registration.
            playlistManager = ((MainApp) Objects.requireNonNull(getActivity()).getApplication()).getPlaylistManager();
        }catch (Exception e){}
        if(playlistManager!=null) {
            onregister=1;
            playlistManager.registerPlaylistListener(this);
            playlistManager.registerProgressListener(this);
        }
        // This runs after registration so the screen reflects the current state even if no
        // callback fires right away.
        updateCurrentPlaybackInformation();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
        }
    }

    @Override
    public void onStop() {
        // This removal pairs with addListener in onStart, so download changes update the list only
        // while the fragment is started.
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
     * The subtitle uses the player's current item when this screen's book is playing. Otherwise it
     * falls back to the selected local song, whose number is the zero-based selectedPosition.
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
        if (songList != null && songList.size() > 0) {
            try {
                subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + selectedPosition + " из " + songList.size() + ")");
            }catch (Exception e){}
        }
        return true;
    }

    private final class RecylerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<Song> listItems = new ArrayList<>();

        public RecylerAdapterDownload() {}

        @Override
        public int getItemCount() {
            // A null list from setSampleGroups counts as empty.
            return (listItems == null) ? 0 : listItems.size();
        }

        public void setSampleGroups(ArrayList<Song> sampleGroups) {
            listItems = sampleGroups;
            try {
                notifyDataSetChanged();
            }catch (Exception e){}
        }
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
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
                    // State 1 is treated as not available for playback: the button is drawn in the
                    // dimmed color and tapping the title starts a download instead. 2 and 3 select
                    // other icons. With no tracker, every row gets state 1.
                    final int downloadState;
                    if(downloadTracker!=null) {
                        String urlTrack=element.getUrlBook();
                        // Only on API 24 is the lookup made with the http form of the URL; other
                        // versions use it unchanged.
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N&&!TextUtils.isEmpty(urlTrack)){
                            urlTrack=urlTrack.replace("https://","http://");
                        }
                        Uri uri = Uri.parse(urlTrack);
                        downloadState = downloadTracker.isDownloaded(uri);
                    }else {
                        downloadState = 1;
                    }
                    userViewHolder.txtTitle.setOnClickListener(v -> {
                        // Tapping the row that is already selected does nothing. Playback starts
                        // only for this screen's own book and when the manager has a current item.
                        if (downloadState!=1 && selectedPosition != position && playlistManager != null) {
                            clikplayelist=true;
                            try {
                                selectedPosition=position;
                                if(oldTitle.equals(newTitle)) {
                                if (playlistManager.getCurrentItem() != null){
                                    startPlayback(true);
                                }
                            }}catch (Exception e){}
                        } else if (downloadState==1) {
                            onSampleDownloadButtonClicked((Song) v.getTag());
                        }
                    });
                    userViewHolder.downloadButton.setOnClickListener(v -> onSampleDownloadButtonClicked((Song) v.getTag()));
                    userViewHolder.downloadButton.setColorFilter(downloadState != 1 ? 0xff42a5f5 : 0xffbdbdbd);
                    int icon = R.drawable.ic_download;
                    if (downloadState == 2) {
                        icon = R.drawable.ic_action_remove_list;
                    } else if (downloadState == 3) {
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
                txtTitle = (TextView) view.findViewById(R.id.sample_title);
                downloadButton = (ImageButton) view.findViewById(R.id.download_button);
            }
        }
    }
}
