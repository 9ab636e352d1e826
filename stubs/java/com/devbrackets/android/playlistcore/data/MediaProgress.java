// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): position, duration and buffer of the playing item.
package com.devbrackets.android.playlistcore.data;

public class MediaProgress {
    private final long position;
    private final int bufferPercent;
    private final long duration;

    public MediaProgress(long position, int bufferPercent, long duration) {
        this.position = position;
        this.bufferPercent = Math.max(0, Math.min(100, bufferPercent));
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public float getBufferPercentFloat() {
        return bufferPercent / 100f;
    }
}
