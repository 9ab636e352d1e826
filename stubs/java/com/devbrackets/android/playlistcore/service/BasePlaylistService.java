// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): the playback
// service. It makes its playlist handler with newPlaylistHandler(), hands it to the manager, and
// carries each command intent (from the manager or the notification's buttons) to it.
package com.devbrackets.android.playlistcore.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.devbrackets.android.playlistcore.api.PlaylistItem;
import com.devbrackets.android.playlistcore.components.playlisthandler.PlaylistHandler;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;

public abstract class BasePlaylistService<I extends PlaylistItem, M extends ListPlaylistManager<I>> extends Service {
    public static final String ACTION_START = "playlistcore.action.START";
    public static final String ACTION_PLAY_PAUSE = "playlistcore.action.PLAY_PAUSE";
    public static final String ACTION_NEXT = "playlistcore.action.NEXT";
    public static final String ACTION_PREVIOUS = "playlistcore.action.PREVIOUS";
    public static final String ACTION_SEEK_ENDED = "playlistcore.action.SEEK_ENDED";
    public static final String ACTION_STOP = "playlistcore.action.STOP";
    public static final String EXTRA_POSITION = "playlistcore.extra.POSITION";
    public static final String EXTRA_START_PAUSED = "playlistcore.extra.START_PAUSED";

    private PlaylistHandler<I> playlistHandler;

    public abstract PlaylistHandler<I> newPlaylistHandler();

    public abstract M getPlaylistManager();

    public PlaylistHandler<I> getPlaylistHandler() {
        return playlistHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playlistHandler = newPlaylistHandler();
        playlistHandler.setup(this);
        getPlaylistManager().setPlaylistHandler(playlistHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_START:
                playlistHandler.startItemPlayback(intent.getLongExtra(EXTRA_POSITION, 0),
                        intent.getBooleanExtra(EXTRA_START_PAUSED, false));
                break;
            case ACTION_PLAY_PAUSE:
                playlistHandler.togglePlayPause();
                break;
            case ACTION_NEXT:
                playlistHandler.next();
                break;
            case ACTION_PREVIOUS:
                playlistHandler.previous();
                break;
            case ACTION_SEEK_ENDED:
                playlistHandler.seek(intent.getLongExtra(EXTRA_POSITION, 0));
                break;
            case ACTION_STOP:
                playlistHandler.stop();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        playlistHandler.tearDown();
        if (getPlaylistManager().getPlaylistHandler() == playlistHandler) {
            getPlaylistManager().setPlaylistHandler(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
