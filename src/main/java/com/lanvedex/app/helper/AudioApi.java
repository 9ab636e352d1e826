/*
 * Plays audio items for a playlist framework through one ExoPlayer, turning each item's URL into a
 * media source and passing player events on to the registered MediaStatusListener. The player
 * reports analytics events to this same object, so a new audio session reapplies the saved
 * equalizer and bass boost, load and player errors go to Crashlytics, and state changes become
 * buffering, completion or seek callbacks. Settings come from the default SharedPreferences. A
 * separate CountDownTimer pauses playback after a chosen delay, and stop and release cancel it.
 */
package com.lanvedex.app.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvedex.app.MainApp;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.api.MediaPlayerApi;
import com.devbrackets.android.playlistcore.listener.MediaStatusListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;


public class AudioApi implements MediaPlayerApi<MediaItem>, AnalyticsListener{

    /**
     * Built once in the constructor and never replaced; every playback and query method below
     * delegates to it.
     */
    public final SimpleExoPlayer audioPlayer;

    /**
     * Null until setMediaStatusListener runs, and each callback checks for null, so events before
     * then reach no one.
     */
    public MediaStatusListener<MediaItem> mediaStatusListener;

    /**
     * Obtained once from MainApp in the constructor and shared by every source that
     * buildMediaSource creates.
     */
    public DataSource.Factory mediaDataSourceFactory;



   /**
    * The application must be a MainApp, because both the data source factory and the download
    * tracker are cast from it. When "saveeq" was never stored, enableEq stays false.
    */
   public AudioApi(@NonNull Context context, @NonNull Application application,PlaylistManager pl) {
        // May be null; changeTimer then pauses through this object instead of through the manager.
        playlistManager=pl;
         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

       if(sharedPreferences != null && sharedPreferences.contains("saveeq")){
            enableEq =  sharedPreferences.getBoolean("saveeq",false);
        }
        // Has to be assigned before buildDataSourceFactory, which casts this field; with it still
        // null, that call would throw a NullPointerException.
        this.application = application;
        mediaDataSourceFactory = buildDataSourceFactory();

       audioPlayer = new SimpleExoPlayer.Builder(context).build();
       // This registration routes onAudioSessionIdChanged, onPlayerError, onPlayerStateChanged and
       // the other callbacks below to this object.
       audioPlayer.addAnalyticsListener(this);
       // ExoPlayer 2.14 reports a session id only when one is set, so one is set here for
       // onAudioSessionIdChanged to apply the equalizer to it.
       audioPlayer.setAudioSessionId(C.generateAudioSessionIdV21(context));

    }

    private DataSource.Factory buildDataSourceFactory() {
        // Any Application that is not a MainApp throws ClassCastException here, inside the
        // constructor.
        return ((MainApp) application).buildDataSourceFactory();
    }

    /**
     * A download request stored for the same URI wins; otherwise the type inferred from the URI
     * picks the factory. For example, a path ending in ".m3u8" gives TYPE_HLS and an HLS source,
     * ".mpd" gives DASH, and a plain ".mp3" gives TYPE_OTHER and a progressive source.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // With a null override extension, the URI alone decides the type.
        @C.ContentType int type = Util.inferContentType(uri, null);

        // Looked up on every call, so the tracker's current state decides whether the stored
        // download or the network URI is used.
        DownloadRequest downloadRequest =   ((MainApp) application).getDownloadTracker().getDownloadRequest(uri);
        if(downloadRequest != null){
            // ExoPlayer 2.14's DownloadHelper builds progressive sources without extractors.
            return new DefaultMediaSourceFactory(mediaDataSourceFactory).createMediaSource(downloadRequest.toMediaItem());
        }else {
            switch (type) {
                case C.TYPE_DASH:
                    return new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                case C.TYPE_SS:
                    return new SsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                case C.TYPE_HLS:
                    return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                case C.TYPE_OTHER:
                    return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
                default: {
                    // Reached only for a type outside the four handled; playItem catches the
                    // exception and logs it, and nothing is prepared.
                    throw new IllegalStateException("Unsupported type: " + type);
                }
            }
        }
    }

    /**
     * Loaded from "saveeq" in the constructor and checked each time the session id changes, so
     * setting it later affects only later session changes.
     */
    public boolean enableEq = false;
    /**
     * Created only when "bass_eq" holds a non-zero strength.
     */
    public BassBoost bb = null;
    /**
     * Kept so that the equalizer lives as long as the player; a dropped one is released when it is
     * collected.
     */
    public Equalizer mEqualizer = null;

   /**
    * Does nothing unless "position_present" was saved and the session id is positive. Preset 0
    * means custom levels: each band gets its saved "seek_<i>" value plus the device minimum. For
    * example, with a minimum of -1500, a saved 1500 gives 0 and a saved 0 gives -1500. Each band
    * has its own try, so a failing band does not stop the rest.
    */
   private  void changeEq(final int sessionId){
        if(this.sharedPreferences != null && this.sharedPreferences.contains("position_present")) {

            if (sessionId > 0) {
                try {
                    // Priority 0 on the player's session; each call makes a new instance and
                    // stores it in mEqualizer.
                    mEqualizer = new Equalizer(0 , sessionId);
                    try {
                        mEqualizer.setEnabled(true);
                    } catch (Exception e) {
                    }
                    // Zero selects the saved band levels, and any other value goes straight to
                    // usePreset as a preset index.
                    int positionPresent = this.sharedPreferences.getInt("position_present", 0);
                    if(positionPresent==0) {
                        for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                            // Saved values are offsets above the minimum level, and 1500 is used
                            // when a band has none saved.
                            int bandLevel = this.sharedPreferences.getInt("seek_" + i, 1500);
                            try {
                                final short minEQLevel = mEqualizer.getBandLevelRange()[0];
                                if (bandLevel != 1500) {
                                    mEqualizer.setBandLevel(i, (short) (bandLevel + minEQLevel));
                                } else {
                                    mEqualizer.setBandLevel(i, (short) (bandLevel + minEQLevel));
                                }
                            } catch (Exception e) {
                            }
                        }
                    }else {
                        mEqualizer.usePreset((short) positionPresent);
                    }
                } catch (Exception e) {
                }

                // Outside the equalizer's try, so bass boost is still applied when creating the
                // equalizer failed. A strength of 0 skips BassBoost entirely.
                final int bassStrength = this.sharedPreferences.getInt("bass_eq", 0);
                if (bassStrength != 0) {
                    try {
                        bb = new BassBoost(0, sessionId);
                    } catch (Exception e) {
                    }
                    // Strength is set only when the device reports that it supports strength;
                    // Android's BassBoost takes 0 to 1000.
                    if (bb != null && bb.getStrengthSupported()) {
                        try {
                            bb.setStrength((short) bassStrength);
                        } catch (Exception e) {
                        }
                        try {
                            // A negative saved strength is still passed to setStrength but leaves
                            // the effect disabled.
                            bb.setEnabled(bassStrength > 0 ? true : false);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * With no timer this does nothing. Clearing the field is what lets changeTimer create a new
     * timer.
     */
    public void cancelTimer() {
        if(countDownTimer!=null){
            try {
                countDownTimer.cancel();
            } catch (Exception e) {
            }
            countDownTimer=null;
        }
    }
    /**
     * onFinish leaves this set, so once a timer has fired, cancelTimer must run before changeTimer
     * can schedule another.
     */
    public CountDownTimer countDownTimer =null;
    /**
     * progres is the delay in milliseconds. If a timer already exists this does nothing, so call
     * cancelTimer first to replace it. A null progres fails when unboxed and is only logged. The
     * 60000 ms tick interval only drives the empty onTick.
     */
    public void changeTimer(Long progres){
        if(countDownTimer==null) {
            try {
                // For example, progres 1800000 pauses playback after 30 minutes.
                countDownTimer = new CountDownTimer(progres, 60000L) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        // The toggle runs only while playing, so the manager's pause/play call
                        // pauses and never resumes.
                        if(isPlaying()) {
                            if (playlistManager != null) {
                                playlistManager.invokePausePlay();
                            } else {
                                pause();
                            }
                        }
                    }
                };
                countDownTimer.start();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public Application application;
    public PlaylistManager playlistManager;
    public SharedPreferences sharedPreferences;

    public void changeSpeed(final float speed){
        // A call while paused is ignored, not stored, so the speed must be set again once playing.
        if (audioPlayer.getPlayWhenReady()) {
            try {
                // Pitch 1 keeps pitch unchanged, so speed 1.5 plays 50% faster at the same pitch.
                audioPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1));
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }
    public int getAudioSessionId(){
       return audioPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferedPercent() {
        // The buffered share of the media as a percentage, 0 to 100.
        return audioPlayer.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return audioPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // ExoPlayer returns C.TIME_UNSET while the duration is unknown.
        return audioPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Reports the wish to play rather than audible output, so it is also true while buffering;
        // changeTimer's onFinish relies on this.
        return audioPlayer.getPlayWhenReady();
    }

    @Override
    public void onAudioSessionIdChanged(@NotNull EventTime eventTime, final int i) {
        // i is the new session id, which changeEq needs to attach the effects.
        if(enableEq){
            try {
                changeEq(i);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDrmSessionManagerError(@NotNull EventTime eventTime, @NotNull Exception e) {
        Crashlytics.logException(e);
    }
    /**
     * Holds the URL from the last playItem call, for onPlayerError's report; it is empty before
     * the first call.
     */
    public String urltemp = "";
    @Override
    public void onLoadError(@NotNull EventTime eventTime, @NotNull LoadEventInfo loadEventInfo, @NotNull MediaLoadData mediaLoadData, @NotNull IOException e, boolean b) {
        try {
            // Tags the report with the URI that failed, and the inner catch keeps a failure here
            // from blocking the exception log.
            Crashlytics.setString("URL1", loadEventInfo.uri.toString());
        } catch (Exception e2) {
        }
        Crashlytics.logException(e);
    }

    @Override
    public void onPlayerError(@NotNull EventTime eventTime, @NotNull ExoPlaybackException e) {
        try {
            Crashlytics.setString("URL2", urltemp);
        } catch (Exception e2) {
        }
        Crashlytics.logException(e);
        // Matched only by a substring of toString(), so any other wording of this error goes to
        // onError.
        if (null != e && !TextUtils.isEmpty(e.toString()) && e.toString().contains("Searched too many bytes")) {
// treat an unparsable stream as completed instead of as an error
            if (mediaStatusListener != null) {
                mediaStatusListener.onCompletion(this);
            }
        } else if (mediaStatusListener != null) {
            mediaStatusListener.onError(this);


        }
    }

    @Override
    public void onPlayerStateChanged(@NotNull EventTime eventTime, boolean b, int i) {
        // i is the playback state; the playWhenReady flag b is not used. Only buffering and ended
        // lead to a callback.
        switch (i){
            case Player.STATE_IDLE :
                break;
            case Player.STATE_BUFFERING:
                if (null != mediaStatusListener) {
                    // Progress is reported once, when buffering starts, not continuously.
                    mediaStatusListener.onBufferingUpdate(this,getBufferedPercent());
                }
                break;
            case Player.STATE_READY:
                break;
            case Player.STATE_ENDED:
                // Reaching the end calls onCompletion only when "playernext" is saved as true;
                // otherwise playback just stays ended.
                if (sharedPreferences != null && sharedPreferences.contains("playernext")) {
                    if (sharedPreferences.getBoolean("playernext", false)){
                        if (null != mediaStatusListener) {
                            mediaStatusListener.onCompletion(this);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSeekProcessed(@NotNull EventTime eventTime) {
        if (null != mediaStatusListener) {
            mediaStatusListener.onSeekComplete(this);
        }
    }

    @Override
    public void pause() {
        // Keeps the position and the buffered data, so play() resumes from the same place.
        audioPlayer.setPlayWhenReady(false);
    }

    @Override
    public void play() {
        audioPlayer.setPlayWhenReady(true);
    }


    @Override
    public void release() {
        // Cancels the timer first, so a pending onFinish cannot call into the released player.
        cancelTimer();
        audioPlayer.release();
    }

    @Override
    public void reset() {
        // Passing true also clears the position and media, so a new playItem is needed before
        // playing again.
        audioPlayer.stop(true);
    }


    @Override
    public void seekTo(@IntRange(from = 0) long l) {
       audioPlayer.seekTo((int) l);
    }

    @Override
    public void setMediaStatusListener(@NonNull MediaStatusListener<MediaItem> mediaStatusListener) {
        this.mediaStatusListener=mediaStatusListener;
    }
    @Override
    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float v, @FloatRange(from = 0.0, to = 1.0) float v1) {
        // ExoPlayer has one volume, so the two channels are averaged: 1.0 and 0.5 give 0.75.
        audioPlayer.setVolume((v+v1)/2);
    }

    @Override
    public void stop() {
        cancelTimer();
        audioPlayer.stop();
    }

    @Override
    public boolean handlesItem(@NotNull MediaItem mediaItem) {
        // Any other media type is refused.
        return mediaItem.getMediaType() == MediaItem.MEDIA_TYPE_AUDIO;
    }

    @Override
    public void playItem(@NotNull MediaItem mediaItem) {
        try {
            String url = mediaItem.getMediaUrl();
            try {
                urltemp = url;
            } catch (Exception e) {
            }

            // Built from urltemp, which at this point holds the item's URL.
            MediaSource mediaSource = buildMediaSource(Uri.parse(urltemp));

            // onPrepared follows straight after prepare, before the player is ready, and play()
            // only sets playWhenReady, so sound starts once loading is done.
            audioPlayer.prepare(mediaSource);
            if (mediaStatusListener != null) {
                mediaStatusListener.onPrepared(this);
            }
            play();
        } catch (Exception e) {
            // Any failure, including an unsupported type, is only logged, and the listener is not
            // told.
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean getHandlesOwnAudioFocus() {
        // Returning false tells the playlist framework that this object does not manage audio
        // focus itself.
        return false;
    }


    @Override
    public void onAudioAttributesChanged(@NotNull EventTime eventTime, @NotNull AudioAttributes audioAttributes) {
        // This and the remaining analytics callbacks go unchanged to AnalyticsListener's own
        // defaults.
        AnalyticsListener.super.onAudioAttributesChanged(eventTime, audioAttributes);
    }

    @Override
    public void onAudioUnderrun(@NotNull EventTime eventTime, int i, long l, long l1) {
        AnalyticsListener.super.onAudioUnderrun(eventTime, i, l, l1);
    }

    @Override
    public void onBandwidthEstimate(@NotNull EventTime eventTime, int i, long l, long l1) {
        AnalyticsListener.super.onBandwidthEstimate(eventTime, i, l, l1);
    }

    @Override
    public void onDecoderDisabled(@NotNull EventTime eventTime, int i, @NotNull DecoderCounters decoderCounters) {
        AnalyticsListener.super.onDecoderDisabled(eventTime, i, decoderCounters);
    }

    @Override
    public void onDecoderEnabled(@NotNull EventTime eventTime, int i, @NotNull DecoderCounters decoderCounters) {
        AnalyticsListener.super.onDecoderEnabled(eventTime, i, decoderCounters);
    }

    @Override
    public void onDecoderInitialized(@NotNull EventTime eventTime, int i, @NotNull String s, long l) {
        AnalyticsListener.super.onDecoderInitialized(eventTime, i, s, l);
    }

    @Override
    public void onDecoderInputFormatChanged(@NotNull EventTime eventTime, int i, @NotNull Format format) {
        AnalyticsListener.super.onDecoderInputFormatChanged(eventTime, i, format);
    }

    @Override
    public void onDownstreamFormatChanged(@NotNull EventTime eventTime, @NotNull MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onDownstreamFormatChanged(eventTime, mediaLoadData);
    }

    @Override
    public void onDrmKeysLoaded(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysLoaded(eventTime);
    }

    @Override
    public void onDrmKeysRemoved(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRemoved(eventTime);
    }

    @Override
    public void onDrmKeysRestored(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRestored(eventTime);
    }

    @Override
    public void onDrmSessionAcquired(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime);
    }

    @Override
    public void onDrmSessionReleased(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionReleased(eventTime);
    }

    @Override
    public void onDroppedVideoFrames(@NotNull EventTime eventTime, int i, long l) {
        AnalyticsListener.super.onDroppedVideoFrames(eventTime, i, l);
    }

    @Override
    public void onLoadCanceled(@NotNull EventTime eventTime, @NotNull LoadEventInfo loadEventInfo, @NotNull MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(@NotNull EventTime eventTime, @NotNull LoadEventInfo loadEventInfo, @NotNull MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadStarted(@NotNull EventTime eventTime, @NotNull LoadEventInfo loadEventInfo, @NotNull MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadingChanged(@NotNull EventTime eventTime, boolean b) {
        AnalyticsListener.super.onLoadingChanged(eventTime, b);
    }



    @Override
    public void onMetadata(@NotNull EventTime eventTime, @NotNull Metadata metadata) {
        AnalyticsListener.super.onMetadata(eventTime, metadata);
    }

    @Override
    public void onPlaybackParametersChanged(@NotNull EventTime eventTime, @NotNull PlaybackParameters playbackParameters) {
        AnalyticsListener.super.onPlaybackParametersChanged(eventTime, playbackParameters);
    }

    @Override
    public void onPositionDiscontinuity(@NotNull EventTime eventTime, int i) {
        AnalyticsListener.super.onPositionDiscontinuity(eventTime, i);
    }


    @Override
    public void onRenderedFirstFrame(@NotNull EventTime eventTime, @Nullable Object output, long renderTimeMs) {
        AnalyticsListener.super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
    }

    @Override
    public void onRepeatModeChanged(@NotNull EventTime eventTime, int i) {
        AnalyticsListener.super.onRepeatModeChanged(eventTime, i);
    }

    @Override
    public void onSeekStarted(@NotNull EventTime eventTime) {
        AnalyticsListener.super.onSeekStarted(eventTime);
    }

    @Override
    public void onShuffleModeChanged(@NotNull EventTime eventTime, boolean b) {
        AnalyticsListener.super.onShuffleModeChanged(eventTime, b);
    }

    @Override
    public void onSurfaceSizeChanged(@NotNull EventTime eventTime, int i, int i1) {
        AnalyticsListener.super.onSurfaceSizeChanged(eventTime, i, i1);
    }

    @Override
    public void onTimelineChanged(@NotNull EventTime eventTime, int i) {
        AnalyticsListener.super.onTimelineChanged(eventTime, i);
    }

    @Override
    public void onTracksChanged(@NotNull EventTime eventTime, @NotNull TrackGroupArray trackGroupArray, @NotNull TrackSelectionArray trackSelectionArray) {
        AnalyticsListener.super.onTracksChanged(eventTime, trackGroupArray, trackSelectionArray);
    }

    @Override
    public void onUpstreamDiscarded(@NotNull EventTime eventTime, @NotNull MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onUpstreamDiscarded(eventTime, mediaLoadData);
    }

    @Override
    public void onVideoSizeChanged(@NotNull EventTime eventTime, int i, int i1, int i2, float v) {
        AnalyticsListener.super.onVideoSizeChanged(eventTime, i, i1, i2, v);
    }

    @Override
    public void onVolumeChanged(@NotNull EventTime eventTime, float v) {
        AnalyticsListener.super.onVolumeChanged(eventTime, v);
    }
}
