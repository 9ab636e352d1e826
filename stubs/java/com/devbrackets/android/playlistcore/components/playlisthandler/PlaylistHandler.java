// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): the part of the playlist service that plays the manager's items. The service hands
// each command it receives to it.
package com.devbrackets.android.playlistcore.components.playlisthandler;

import com.devbrackets.android.playlistcore.api.PlaylistItem;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;

public abstract class PlaylistHandler<I extends PlaylistItem> {
    public abstract void setup(BasePlaylistService<I, ?> service);

    public abstract void tearDown();

    public abstract void play();

    public abstract void pause();

    public abstract void togglePlayPause();

    public abstract void next();

    public abstract void previous();

    public abstract void stop();

    public abstract void seek(long positionMillis);

    public abstract void startItemPlayback(long positionMillis, boolean startPaused);

    public abstract void updateMediaControls();
}
