// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): the states of playback.
package com.devbrackets.android.playlistcore.data;

public enum PlaybackState {
    RETRIEVING, PREPARING, SEEKING, PLAYING, PAUSED, STOPPED, ERROR
}
