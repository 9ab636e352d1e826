// Stand-in for PlaylistCore (com.devbrackets.android.playlistcore, not served): the images of the media notification.
package com.devbrackets.android.playlistcore.components.image;

import android.graphics.Bitmap;

import com.devbrackets.android.playlistcore.api.PlaylistItem;

public interface ImageProvider<I extends PlaylistItem> {
    int getNotificationIconRes();

    int getRemoteViewIconRes();

    Bitmap getLargeNotificationImage();

    Bitmap getRemoteViewArtwork();

    void updateImages(I playlistItem);
}
