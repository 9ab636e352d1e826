// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): an item of a playlist.
package com.devbrackets.android.playlistcore.api;

public interface PlaylistItem {
    long getId();

    int getMediaType();

    String getMediaUrl();

    String getTitle();

    String getAlbum();

    String getThumbnailUrl();

    String getArtworkUrl();
}
