/*
 * Plays the playlist manager's current item through the first of its media players that handles
 * it, and drives a small state machine: every setState informs the manager and redraws the media
 * notification. startItemPlayback stores a start position and a paused flag that the player's
 * onPrepared callback later applies. While playing, a main-looper runnable reports progress every
 * second. The notification keeps the service in the foreground while the state is anything other
 * than PAUSED, STOPPED or ERROR. setup must run before notifications appear, and tearDown stops
 * them.
 */
package com.lanvedex.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.devbrackets.android.playlistcore.api.MediaPlayerApi;
import com.devbrackets.android.playlistcore.api.PlaylistItem;
import com.devbrackets.android.playlistcore.components.image.ImageProvider;
import com.devbrackets.android.playlistcore.components.playlisthandler.PlaylistHandler;
import com.devbrackets.android.playlistcore.data.MediaProgress;
import com.devbrackets.android.playlistcore.data.PlaybackState;
import com.devbrackets.android.playlistcore.listener.MediaStatusListener;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;

/**
 * The playlist handler that MediaService runs: it plays the manager's current item through the
 * first media player that handles it, reports playback state, item changes and progress (every
 * second while playing) to the manager, and keeps the media notification with its controls.
 */
public class NewPlaylistHandler<I extends PlaylistItem, M extends ListPlaylistManager<I>> extends PlaylistHandler<I>
        implements MediaStatusListener<I> {

    /**
     * One id is shared by startForeground, notify and cancel, so each call replaces or removes the
     * same notification.
     */
    public static final int NOTIFICATION_ID = 1564;
    public static final String CHANNEL_ID = "playback_channel";
    private static final long PROGRESS_INTERVAL = 1000;

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final M playlistManager;
    private final ImageProvider<I> imageProvider;
    /**
     * Progress reports and the deferred prepare step both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself until removeCallbacks; play removes it before posting, so at most one chain
     * runs.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private BasePlaylistService<I, ?> service;
    private MediaPlayerApi<I> currentPlayer;
    private I currentItem;
    private PlaybackState state = PlaybackState.STOPPED;
    /**
     * Set by startItemPlayback and read once the player reports it is prepared.
     */
    private long seekOnPrepare;
    private boolean pauseOnPrepare;

    public NewPlaylistHandler(Context context, Class<? extends Service> serviceClass, M playlistManager,
                              ImageProvider<I> imageProvider) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.playlistManager = playlistManager;
        this.imageProvider = imageProvider;
    }

    /**
     * Takes the same four values as the constructor and adds no defaults.
     */
    public static class Builder<I extends PlaylistItem, M extends ListPlaylistManager<I>> {
        private final Context context;
        private final Class<? extends Service> serviceClass;
        private final M playlistManager;
        private final ImageProvider<I> imageProvider;

        public Builder(Context context, Class<? extends Service> serviceClass, M playlistManager, ImageProvider<I> imageProvider) {
            this.context = context;
            this.serviceClass = serviceClass;
            this.playlistManager = playlistManager;
            this.imageProvider = imageProvider;
        }

        public NewPlaylistHandler<I, M> build() {
            return new NewPlaylistHandler<>(context, serviceClass, playlistManager, imageProvider);
        }
    }

    @Override
    public void setup(BasePlaylistService<I, ?> service) {
        this.service = service;
        // Notification channels exist from Android O; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.play_list), NotificationManager.IMPORTANCE_LOW);
            notificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public void tearDown() {
        // Clearing the service makes later updateMediaControls calls do nothing.
        handler.removeCallbacks(progressUpdate);
        notificationManager().cancel(NOTIFICATION_ID);
        service = null;
    }

    @Override
    public void startItemPlayback(long positionMillis, boolean startPaused) {
        // An empty or finished playlist stops playback instead of choosing a player.
        currentItem = playlistManager.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        MediaPlayerApi<I> player = null;
        for (MediaPlayerApi<I> candidate : playlistManager.getMediaPlayers()) {
            if (candidate.handlesItem(currentItem)) {
                player = candidate;
                break;
            }
        }
        // A player left from the previous item is stopped only when a different one takes over.
        if (currentPlayer != null && currentPlayer != player) {
            currentPlayer.stop();
        }
        currentPlayer = player;
        // The manager and the artwork hear of the new item before the player check, so they update
        // even when no player handles it.
        playlistManager.onPlaylistItemChanged(currentItem, playlistManager.isNextAvailable(),
                playlistManager.isPreviousAvailable());
        imageProvider.updateImages(currentItem);
        if (player == null) {
            setState(PlaybackState.ERROR);
            return;
        }
        // Both states pass through setState, so listeners see RETRIEVING and then PREPARING.
        setState(PlaybackState.RETRIEVING);
        seekOnPrepare = positionMillis;
        pauseOnPrepare = startPaused;
        // The listener must be set before playItem so onPrepared, onCompletion and onError come
        // back here.
        player.setMediaStatusListener(this);
        setState(PlaybackState.PREPARING);
        player.playItem(currentItem);
    }

    @Override
    public void play() {
        // Without a usable player, play starts the current item from the beginning instead of
        // resuming.
        if (currentPlayer == null || state == PlaybackState.STOPPED || state == PlaybackState.ERROR) {
            startItemPlayback(0, false);
            return;
        }
        currentPlayer.play();
        setState(PlaybackState.PLAYING);
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    @Override
    public void pause() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }
        // The last position is reported once after the loop stops, so a paused screen shows where
        // playback stopped.
        handler.removeCallbacks(progressUpdate);
        updateProgress();
        setState(PlaybackState.PAUSED);
    }

    @Override
    public void togglePlayPause() {
        // Preparing, retrieving and seeking count as playing, so the toggle pauses them.
        if (state == PlaybackState.PLAYING || state == PlaybackState.PREPARING
                || state == PlaybackState.RETRIEVING || state == PlaybackState.SEEKING) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void next() {
        // At either end of the list these do nothing.
        if (playlistManager.isNextAvailable()) {
            playlistManager.next();
            startItemPlayback(0, false);
        }
    }

    @Override
    public void previous() {
        if (playlistManager.isPreviousAvailable()) {
            playlistManager.previous();
            startItemPlayback(0, false);
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(progressUpdate);
        if (currentPlayer != null) {
            // The position is reported before the player stops, while it is still valid.
            updateProgress();
            currentPlayer.stop();
        }
        setState(PlaybackState.STOPPED);
    }

    @Override
    public void seek(long positionMillis) {
        if (currentPlayer != null) {
            // The state stays SEEKING until onSeekComplete.
            setState(PlaybackState.SEEKING);
            currentPlayer.seekTo(positionMillis);
        }
    }

    @Override
    public void onPrepared(MediaPlayerApi<I> mediaPlayer) {
        // The player starts itself right after this call, so the seek and the pause come after it.
        handler.post(() -> {
            // A position of 0 starts from the beginning without a seek.
            if (seekOnPrepare > 0) {
                mediaPlayer.seekTo(seekOnPrepare);
            }
            if (pauseOnPrepare) {
                pause();
            } else {
                play();
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayerApi<I> mediaPlayer, int percent) {
    }

    @Override
    public void onSeekComplete(MediaPlayerApi<I> mediaPlayer) {
        // A seek that completes after a pause or stop leaves that newer state unchanged.
        if (state == PlaybackState.SEEKING) {
            setState(mediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayerApi<I> mediaPlayer) {
        // The end of a track moves to the next one, or stops at the last.
        if (playlistManager.isNextAvailable()) {
            next();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayerApi<I> mediaPlayer) {
        // The loop stops and the ERROR state removes the notification.
        handler.removeCallbacks(progressUpdate);
        setState(PlaybackState.ERROR);
        return true;
    }

    private void updateProgress() {
        if (currentPlayer != null) {
            // Reports position, buffered percent and duration in one MediaProgress.
            playlistManager.onProgressUpdated(new MediaProgress(currentPlayer.getCurrentPosition(),
                    currentPlayer.getBufferedPercent(), currentPlayer.getDuration()));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        playlistManager.onPlaybackStateChanged(newState);
        updateMediaControls();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent serviceAction(String action, int requestCode) {
        // The four actions use request codes 1 to 4, so their PendingIntents stay apart.
        Intent intent = new Intent(context, serviceClass).setAction(action);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Shows the current item with its cover and controls; playing keeps the service in front. */
    @Override
    public void updateMediaControls() {
        // Nothing is shown before setup, after tearDown or before the first item.
        if (service == null || currentItem == null) {
            return;
        }
        if (state == PlaybackState.STOPPED || state == PlaybackState.ERROR) {
            // Leaving the foreground with true also removes the notification.
            service.stopForeground(true);
            notificationManager().cancel(NOTIFICATION_ID);
            return;
        }
        // Every state but PAUSED reaches here as playing, so preparing and seeking show the pause
        // icon.
        boolean playing = state != PlaybackState.PAUSED;
        // SINGLE_TOP reuses the activity when it is already on top instead of opening another.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(imageProvider.getNotificationIconRes())
                .setLargeIcon(imageProvider.getLargeNotificationImage())
                .setContentTitle(currentItem.getTitle())
                .setContentText(currentItem.getAlbum())
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(serviceAction(BasePlaylistService.ACTION_STOP, 4))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(R.drawable.ic_previous, context.getString(R.string.previous),
                        serviceAction(BasePlaylistService.ACTION_PREVIOUS, 1))
                .addAction(playing ? R.drawable.ic_pause_circle_outline_white : R.drawable.ic_play_circle_outline_24px_white,
                        context.getString(R.string.play), serviceAction(BasePlaylistService.ACTION_PLAY_PAUSE, 2))
                .addAction(R.drawable.ic_next, context.getString(R.string.next),
                        serviceAction(BasePlaylistService.ACTION_NEXT, 3))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        // While playing, the service runs in the foreground with an ongoing notification; paused,
        // it leaves the foreground but keeps a dismissable notification, whose delete intent sends
        // ACTION_STOP.
        if (playing) {
            service.startForeground(NOTIFICATION_ID, builder.build());
        } else {
            service.stopForeground(false);
            notificationManager().notify(NOTIFICATION_ID, builder.build());
        }
    }
}
