package com.lanvedex.app.data;

import com.devbrackets.android.playlistcore.api.PlaylistItem;

/**
 * A book's track as a playlist item: the title is the book's, the album the track's, and the id
 * the track's number in the book.
 */
public class MediaItem implements PlaylistItem {
    /** Media type of audio items, which AudioApi handles. */
    public static final int MEDIA_TYPE_AUDIO = 1;

    private final Samples.Sample sample;

    public MediaItem(Samples.Sample sample) {
        this.sample = sample;
    }

    public String getBookFolder() {
        return sample.bookFolder;
    }

    public int getSize() {
        return sample.size;
    }

    @Override
    public long getId() {
        return sample.number;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_AUDIO;
    }

    @Override
    public String getMediaUrl() {
        return sample.url;
    }

    @Override
    public String getTitle() {
        return sample.bookTitle;
    }

    @Override
    public String getAlbum() {
        return sample.trackTitle;
    }

    @Override
    public String getThumbnailUrl() {
        return sample.imageUrl;
    }

    @Override
    public String getArtworkUrl() {
        return sample.imageUrl;
    }
}
