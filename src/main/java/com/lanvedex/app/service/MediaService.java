/*
 * Runs audio playback as a service and tracks listening progress. It builds the playlist handler
 * with an image provider and adds an AudioApi player to the application's shared PlaylistManager.
 * It registers itself as listener and pauses playback when audio becomes noisy. Every playback
 * state change is rebroadcast as a "PlayOrPause" intent with a "status" extra. On pause, stop,
 * error and teardown, the current item's title, position, duration and list index are saved to the
 * "my_prefs" preferences, under keys prefixed by the item's book folder. onCreate must run first
 * because it loads mSettings, and onDestroy undoes its registrations before the base teardown.
 */
package com.lanvedex.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanvedex.app.MainApp;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.AudioApi;
import com.lanvedex.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.api.MediaPlayerApi;
import com.devbrackets.android.playlistcore.components.playlisthandler.PlaylistHandler;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;

/**
 * Implements PlaylistListener so it can register itself on the manager and receive both state and
 * item changes. The three public fields below cache the last seen item, its index and its book
 * folder between callbacks.
 */
public class MediaService extends BasePlaylistService<MediaItem, PlaylistManager> implements PlaylistListener<MediaItem> {

    public MediaItem mediaItem;
    /**
     * Index of the current item in the playlist, refreshed on item change and before each save. It
     * starts at 0 and keeps its previous value if reading the position throws.
     */
    public int curentitem = 0;
    /**
     * Book folder of the current item. It becomes the key prefix for saved progress, and every
     * save path skips writing when it is null or empty.
     */
    public String bookfolder;

    /**
     * Null until onCreate assigns it, and every save path checks it before writing.
     */
    public SharedPreferences mSettings;

    @Override
    @NonNull
    public PlaylistHandler<MediaItem> newPlaylistHandler() {
        // The provider gets a callback that asks the playlist handler to refresh its media
        // controls.
        MediaImageProvider imageProvider = new MediaImageProvider(getApplicationContext(),
                () -> getPlaylistHandler().updateMediaControls());

        // Only the context, service class, shared manager and image provider are given to the
        // builder; every other handler setting is left at the builder's default.
        return new NewPlaylistHandler.Builder<>(getApplicationContext(), MediaService.class, getPlaylistManager(), imageProvider)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the listener is registered below, so state callbacks that save progress
        // find mSettings set.
        mSettings = getApplicationContext().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        // The player added here is released and removed again in onDestroy, together with any
        // other player the manager holds.
        getPlaylistManager().addAudioApi(new AudioApi(getApplicationContext(), getApplication(), getPlaylistManager()));
        // From here on this service receives state and item callbacks until onDestroy unregisters
        // it.
        getPlaylistManager().registerPlaylistListener(this);
        try {
            // A registration failure is swallowed, so the service still starts, just without
            // pausing on audio becoming noisy.
            registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        try {
            // Reads the item before the players are stopped and released further down. A failing
            // lookup is treated as no item, and then nothing is saved.
            mediaItem = getPlaylistManager().getCurrentItem();
        } catch (Exception e) {
            mediaItem = null;
        }
        if (mediaItem != null) {
            try {
                curentitem = getPlaylistManager().getCurrentPosition();
            } catch (Exception e) {
            }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception e) {
            }
            if (mSettings != null){
                if (bookfolder != null && !bookfolder.isEmpty()) {
                    try {
                        SharedPreferences.Editor editor = mSettings.edit();
                        // This key has no folder prefix, so it holds the title from the most
                        // recent save of any book.
                        editor.putString("saved_text", mediaItem.getTitle());
                        editor.apply();
                    } catch (Exception e) {
                    }
                    // A position of 0 or a failed read skips this write, so the position stored
                    // earlier for this folder stays as it was.
                    long songPosit = 0;
                    try {
                        songPosit = getPlaylistManager().getCurrentProgress().getPosition();
                    } catch (Exception e) {
                    }
                    if (songPosit > 0) {
                        try {
                            SharedPreferences.Editor editor = mSettings.edit();
                            // The cast keeps the value exact only while it fits in an int.
                            // Example: folder "book1" at position 125000 stores book1_songPosit =
                            // 125000.
                            editor.putInt(bookfolder + "_songPosit", (int) songPosit);
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                    // Like the position, a duration of 0 or a failed read leaves any stored
                    // duration untouched.
                    long songDur = 0;
                    try {
                        songDur = getPlaylistManager().getCurrentProgress().getDuration();
                    } catch (Exception e) {
                    }
                    if (songDur > 0) {
                        try {
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putInt(bookfolder + "_songDur", (int) songDur);
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                    // The index is written unconditionally, even if it kept an older value because
                    // the position read failed. Example: item 3 of folder "book1" stores
                    // book1_songList = 3.
                    try {
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt(bookfolder + "_songList", curentitem);
                        editor.apply();
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (becomingNoisyReceiver != null) {
            try {
                // Undoes the registration from onCreate. If that registration had failed,
                // unregistering throws and the exception is ignored.
                unregisterReceiver(becomingNoisyReceiver);
            } catch (Exception e) {
            }
        }
        try {
            // The only teardown step whose failure is reported to Crashlytics; every other step
            // here ignores its exceptions.
            getPlaylistManager().getPlaylistHandler().stop();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        try {
            // Releases each player, including the AudioApi added in onCreate, before the list is
            // cleared below. As a result, the shared manager keeps no released players for the
            // next time the service is created.
            for (MediaPlayerApi<MediaItem> mediaPlayerApi : getPlaylistManager().getMediaPlayers()) {
                mediaPlayerApi.release();
            }
        } catch (Exception e) {
        }
        try {
            getPlaylistManager().getMediaPlayers().clear();
        } catch (Exception e) {
        }
        try {
            // Done before the base teardown, so the manager no longer holds this service as a
            // listener once it is destroyed.
            getPlaylistManager().unRegisterPlaylistListener(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Created with the service instance, so the same object is registered in onCreate and
     * unregistered in onDestroy.
     */
    public final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause audio on ACTION_AUDIO_BECOMING_NOISY
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                try {
                    // Pausing happens only when an item is loaded and the audio player reports
                    // that it is playing; if playback is already paused, nothing is called.
                    if (getPlaylistManager().getCurrentItem() != null) {
                        if (getPlaylistManager().getAudioApi().isPlaying()) {
                            getPlaylistManager().invokePausePlay();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };


    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaybackState playbackState) {
        // Receivers tell the states apart only by the "status" string, so renaming any value
        // breaks them. PAUSED, STOPPED and ERROR also save progress with the same keys and skip
        // rules as onDestroy.
        switch (playbackState) {
            case RETRIEVING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "retrieving"));
                break;
            case PREPARING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "preparing"));
                break;
            case PLAYING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "play"));
                break;
            case PAUSED:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "pause"));
                try {
                    // The save follows the broadcast, so receivers learn of the pause before the
                    // preferences are written.
                    mediaItem = getPlaylistManager().getCurrentItem();
                } catch (Exception e) {
                    mediaItem = null;
                }
                if (mediaItem != null) {
                    try {
                        curentitem = getPlaylistManager().getCurrentPosition();
                    } catch (Exception e) {
                    }
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception e) {
                    }
                    if (mSettings != null){
                        if (bookfolder != null && !bookfolder.isEmpty()) {
                            try {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString("saved_text", mediaItem.getTitle());
                                editor.apply();
                            } catch (Exception e) {
                            }
                            long songPosit = 0;
                            try {
                                songPosit = getPlaylistManager().getCurrentProgress().getPosition();
                            } catch (Exception e) {
                            }
                            if (songPosit > 0) {
                                try {
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putInt(bookfolder + "_songPosit", (int) songPosit);
                                    editor.apply();
                                } catch (Exception e) {
                                }
                            }
                            long songDur = 0;
                            try {
                                songDur = getPlaylistManager().getCurrentProgress().getDuration();
                            } catch (Exception e) {
                            }
                            if (songDur > 0) {
                                try {
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putInt(bookfolder + "_songDur", (int) songDur);
                                    editor.apply();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putInt(bookfolder + "_songList", curentitem);
                                editor.apply();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            case SEEKING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "seeking"));
                break;
            case STOPPED:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "stop"));
                try {
                    // Stop saves progress as well. If the position reads 0 at this point, the
                    // value saved on an earlier pause is kept.
                    mediaItem = getPlaylistManager().getCurrentItem();
                } catch (Exception e) {
                    mediaItem = null;
                }
                if (mediaItem != null) {
                    try {
                        curentitem = getPlaylistManager().getCurrentPosition();
                    } catch (Exception e) {
                    }
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception e) {
                    }
                    if (mSettings != null){
                        if (bookfolder != null && !bookfolder.isEmpty()) {
                            try {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString("saved_text", mediaItem.getTitle());
                                editor.apply();
                            } catch (Exception e) {
                            }
                            long songPosit = 0;
                            try {
                                songPosit = getPlaylistManager().getCurrentProgress().getPosition();
                            } catch (Exception e) {
                            }
                            if (songPosit > 0) {
                                try {
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putInt(bookfolder + "_songPosit", (int) songPosit);
                                    editor.apply();
                                } catch (Exception e) {
                                }
                            }
                            long songDur = 0;
                            try {
                                songDur = getPlaylistManager().getCurrentProgress().getDuration();
                            } catch (Exception e) {
                            }
                            if (songDur > 0) {
                                try {
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putInt(bookfolder + "_songDur", (int) songDur);
                                    editor.apply();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putInt(bookfolder + "_songList", curentitem);
                                editor.apply();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            case ERROR:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "error"));
                try {
                    // Posting to the main looper builds and shows the toast on the UI thread,
                    // whatever thread delivers this callback.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            // On some Android versions getView returns null for text toasts. The
                            // resulting exception is caught, and the toast is shown in its default
                            // color, still centered.
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) {
                                v.setTextColor(Color.RED);
                            }
                        } catch (Exception e) {
                        }
                        toast.show();
                    });
                    // Progress is saved on error too, so a failed stream keeps its last known
                    // place.
                    try {
                        mediaItem = getPlaylistManager().getCurrentItem();
                    } catch (Exception e) {
                        mediaItem = null;
                    }
                    if (mediaItem != null) {
                        try {
                            curentitem = getPlaylistManager().getCurrentPosition();
                        } catch (Exception e) {
                        }
                        try {
                            bookfolder = mediaItem.getBookFolder();
                        } catch (Exception e) {
                        }
                        if (mSettings != null){
                            if (bookfolder != null && !bookfolder.isEmpty()) {
                                try {
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putString("saved_text", mediaItem.getTitle());
                                    editor.apply();
                                } catch (Exception e) {
                                }
                                long songPosit = 0;
                                try {
                                    songPosit = getPlaylistManager().getCurrentProgress().getPosition();
                                } catch (Exception e) {
                                }
                                if (songPosit > 0) {
                                    try {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putInt(bookfolder + "_songPosit", (int) songPosit);
                                        editor.apply();
                                    } catch (Exception e) {
                                    }
                                }
                                long songDur = 0;
                                try {
                                    songDur = getPlaylistManager().getCurrentProgress().getDuration();
                                } catch (Exception e) {
                                }
                                if (songDur > 0) {
                                    try {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putInt(bookfolder + "_songDur", (int) songDur);
                                        editor.apply();
                                    } catch (Exception e) {
                                    }
                                }
                                // Unlike the other paths, this write has no try of its own. An
                                // exception here is caught by the try around the whole ERROR case.
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putInt(bookfolder + "_songList", curentitem);
                                editor.apply();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            // Any other state sends no broadcast and saves nothing.
            default:
                break;
        }
        // Returns true for every state, including those that fall to the default branch.
        return true;
    }

    @Override
    @NonNull
    public PlaylistManager getPlaylistManager() {
        // Uses the manager held by the application object, so the service, its handler and the
        // rest of the app share one instance. The application class must be MainApp, or this cast
        // throws.
        return ((MainApp) getApplication()).getPlaylistManager();
    }

    @Override
    public boolean onPlaylistItemChanged(MediaItem currentItem, boolean hasNext, boolean hasPrevious) {
        // A null item leaves the cached fields as they were and sends no broadcast.
        if (currentItem != null) {
            mediaItem = currentItem;
            try {
                curentitem = getPlaylistManager().getCurrentPosition();
            } catch (Exception e) {
            }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception e) {
            }
            // Nothing is saved on an item change. The cached index and folder are refreshed and
            // listeners get status "itemchange", while the next pause, stop, error or teardown
            // writes the progress.
            sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "itemchange"));
        }
        return true;
    }
}
