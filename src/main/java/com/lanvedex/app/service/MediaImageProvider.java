/*
 * Supplies notification images for playlistcore's media notification through Glide. updateImages
 * starts two asynchronous bitmap loads, the thumbnail and the artwork, into reused targets. Each
 * target stores its bitmap in a field and calls the listener so the owner can rebuild the
 * notification. The getters then return those bitmaps; the large icon falls back to a bitmap
 * decoded from ic_stat_music.
 */
package com.lanvedex.app.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.lanvedex.app.R;
import com.lanvedex.app.data.MediaItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.devbrackets.android.playlistcore.components.image.ImageProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MediaImageProvider implements ImageProvider<MediaItem> {

    @NonNull
    public final Bitmap defaultNotificationImage;
    @NonNull
    public final OnImageUpdatedListener listener;
    @NonNull
    public final NotificationImageTarget notificationImageTarget = new NotificationImageTarget();
    @NonNull
    public final RemoteViewImageTarget remoteViewImageTarget = new RemoteViewImageTarget();
    @NotNull
    public final RequestManager glide;

    @Nullable
    public Bitmap notificationImage;
    @Nullable
    public Bitmap artworkImage;

    public MediaImageProvider(@NonNull Context context, @NonNull OnImageUpdatedListener listener) {
        // Uses the application context so the requests do not follow an activity's lifecycle.
        glide = Glide.with(context.getApplicationContext());
        this.listener = listener;
        defaultNotificationImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_music);
    }

    @Override
    @Nullable
    public Bitmap getLargeNotificationImage() {
        // Never null in practice, because the default bitmap covers the time before loading
        // finishes and after clearing.
        return (notificationImage != null ? notificationImage : defaultNotificationImage);
    }

    @Override
    @Nullable
    public Bitmap getRemoteViewArtwork() {
        // Null until the first artwork load finishes and again after the load is cleared; there is
        // no fallback here.
        return artworkImage;
    }

    @Override
    public void updateImages(@NotNull MediaItem mediaItem) {
        // Each load is guarded on its own, so a failure on the thumbnail still lets the artwork
        // load. A new load clears the target, which hands its earlier bitmap back to Glide, so
        // the field lets go of it then.
        try {
            glide.asBitmap().load(mediaItem.getThumbnailUrl()).into(notificationImageTarget);
        }catch (Exception ignore){}
        try {
            glide.asBitmap().load(mediaItem.getArtworkUrl()).into(remoteViewImageTarget);
        }catch (Exception ignore){}
    }

    @Override
    public int getNotificationIconRes() {
        return R.drawable.ic_stat_music;
    }

    @Override
    public int getRemoteViewIconRes() {
        return R.drawable.ic_stat_music;
    }

    /**
     * Implemented by the owner to refresh the notification once either bitmap arrives.
     */
    interface OnImageUpdatedListener {
        void onImageUpdated();
    }

    private class NotificationImageTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Stored before notifying, so the listener already gets the new bitmap from
            // getLargeNotificationImage.
            notificationImage = resource;
            listener.onImageUpdated();
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            // From now on getLargeNotificationImage returns the default bitmap.
            notificationImage = null;
        }
    }

    private class RemoteViewImageTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Stored before notifying, so getRemoteViewArtwork already returns it inside the
            // callback.
            artworkImage = resource;
            listener.onImageUpdated();
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            artworkImage = null;
        }
    }
}
