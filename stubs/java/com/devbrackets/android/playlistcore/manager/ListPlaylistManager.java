// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): the playlist
// manager. It keeps the items, the current position and the listeners, and reaches its playback
// service by started-service intents, as the library does; the service's playlist handler reports
// state, item changes and progress back through it.
package com.devbrackets.android.playlistcore.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.devbrackets.android.playlistcore.api.MediaPlayerApi;
import com.devbrackets.android.playlistcore.api.PlaylistItem;
import com.devbrackets.android.playlistcore.components.playlisthandler.PlaylistHandler;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import com.devbrackets.android.playlistcore.data.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListPlaylistManager<I extends PlaylistItem> {
    public static final int INVALID_POSITION = -1;

    private final Application application;
    private final Class<? extends Service> mediaServiceClass;
    private final List<MediaPlayerApi<I>> mediaPlayers = new ArrayList<>();
    private final List<PlaylistListener<I>> playlistListeners = new CopyOnWriteArrayList<>();
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();

    private List<I> items = new ArrayList<>();
    private int currentPosition = INVALID_POSITION;
    private long id = -1;
    private PlaylistHandler<I> playlistHandler;
    private PlaybackState currentPlaybackState = PlaybackState.STOPPED;
    private PlaylistItemChange<I> currentItemChange;
    private MediaProgress currentProgress;

    public ListPlaylistManager(Application application, Class<? extends Service> mediaServiceClass) {
        this.application = application;
        this.mediaServiceClass = mediaServiceClass;
    }

    public void setParameters(List<I> items, int startIndex) {
        this.items = items != null ? items : new ArrayList<>();
        setCurrentPosition(startIndex);
    }

    public I getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public I getCurrentItem() {
        return getItem(currentPosition);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int position) {
        currentPosition = items.isEmpty() ? INVALID_POSITION : Math.max(0, Math.min(position, items.size() - 1));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isNextAvailable() {
        return currentPosition + 1 < items.size();
    }

    public boolean isPreviousAvailable() {
        return currentPosition > 0;
    }

    public I next() {
        if (isNextAvailable()) {
            currentPosition++;
        }
        return getCurrentItem();
    }

    public I previous() {
        if (isPreviousAvailable()) {
            currentPosition--;
        }
        return getCurrentItem();
    }

    public List<MediaPlayerApi<I>> getMediaPlayers() {
        return mediaPlayers;
    }

    public PlaylistHandler<I> getPlaylistHandler() {
        return playlistHandler;
    }

    public void setPlaylistHandler(PlaylistHandler<I> playlistHandler) {
        this.playlistHandler = playlistHandler;
    }

    public void play(long seekPosition, boolean startPaused) {
        if (getCurrentItem() == null) {
            return;
        }
        send(new Intent(application, mediaServiceClass).setAction(BasePlaylistService.ACTION_START)
                .putExtra(BasePlaylistService.EXTRA_POSITION, seekPosition)
                .putExtra(BasePlaylistService.EXTRA_START_PAUSED, startPaused));
    }

    public void invokePausePlay() {
        send(new Intent(application, mediaServiceClass).setAction(BasePlaylistService.ACTION_PLAY_PAUSE));
    }

    public void invokeNext() {
        send(new Intent(application, mediaServiceClass).setAction(BasePlaylistService.ACTION_NEXT));
    }

    public void invokePrevious() {
        send(new Intent(application, mediaServiceClass).setAction(BasePlaylistService.ACTION_PREVIOUS));
    }

    public void invokeSeekEnded(long seekPosition) {
        send(new Intent(application, mediaServiceClass).setAction(BasePlaylistService.ACTION_SEEK_ENDED)
                .putExtra(BasePlaylistService.EXTRA_POSITION, seekPosition));
    }

    private void send(Intent intent) {
        application.startService(intent);
    }

    public void registerPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.add(listener);
    }

    public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.remove(listener);
    }

    public void registerProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void unRegisterProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public PlaybackState getCurrentPlaybackState() {
        return currentPlaybackState;
    }

    public PlaylistItemChange<I> getCurrentItemChange() {
        return currentItemChange;
    }

    public MediaProgress getCurrentProgress() {
        return currentProgress;
    }

    public void onPlaybackStateChanged(PlaybackState state) {
        currentPlaybackState = state;
        // Every listener is called and its returned flag is dropped here, unlike PlaylistCore,
        // where a listener returning true stops the rest.
        for (PlaylistListener<I> listener : playlistListeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public void onPlaylistItemChanged(I item, boolean hasNext, boolean hasPrevious) {
        currentItemChange = new PlaylistItemChange<>(item, hasPrevious, hasNext);
        // As above, all listeners are told even if one returns true, unlike PlaylistCore.
        for (PlaylistListener<I> listener : playlistListeners) {
            listener.onPlaylistItemChanged(item, hasNext, hasPrevious);
        }
    }

    public void onProgressUpdated(MediaProgress progress) {
        currentProgress = progress;
        for (ProgressListener listener : progressListeners) {
            listener.onProgressUpdated(progress);
        }
    }
}
