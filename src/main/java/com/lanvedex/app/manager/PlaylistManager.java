/*
 * Playlist manager for MediaItem entries, bound to MediaService, that holds an AudioApi both as a
 * field and in its media player list.
 */
package com.lanvedex.app.manager;

import android.app.Application;

import androidx.annotation.NonNull;

import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.AudioApi;
import com.lanvedex.app.service.MediaService;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;

public class PlaylistManager extends ListPlaylistManager<MediaItem> {

    public AudioApi audioApi;

    public PlaylistManager(Application application) {
        super(application, MediaService.class);
    }

    /**
     * Each call appends another player to the list, while the field keeps only the last one.
     */
    public void addAudioApi(@NonNull AudioApi audioApi) {
        this.audioApi = audioApi;
        getMediaPlayers().add(audioApi);
    }

    public AudioApi getAudioApi() {
        return audioApi;
    }
}
