package com.lanvedex.app.helper;

import android.content.Context;
import android.net.Uri;

import com.lanvedex.app.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the state of every download the DownloadManager knows, by the track's address, and adds
 * or removes downloads through BookDownloadService. Listeners hear of every change.
 */
public class DownloadTracker {

    public interface Listener {
        void onDownloadsChanged();
    }

    /** States returned by isDownloaded. */
    public static final int NOT_DOWNLOADED = 1;
    public static final int DOWNLOADED = 2;
    public static final int FAILED = 3;

    private final Context context;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context.getApplicationContext();
        downloadManager.addListener(new DownloadManagerListener());
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** NOT_DOWNLOADED for an address with no download, FAILED for a failed one, else DOWNLOADED. */
    public int isDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        if (download == null) {
            return NOT_DOWNLOADED;
        }
        return download.state == Download.STATE_FAILED ? FAILED : DOWNLOADED;
    }

    public Map<Uri, Download> getTrackedDownloadStates() {
        return downloads;
    }

    /** The request of a download that has not failed, for playing it from the cache. */
    public DownloadRequest getDownloadRequest(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    /**
     * Removes a known download, failed ones included; otherwise starts one, with the name as its
     * UTF-8 data, which the downloads screen and the notifications show.
     */
    public void toggleDownload(String name, Uri uri, String extension) {
        Download download = downloads.get(uri);
        if (download != null) {
            DownloadService.sendRemoveDownload(context, BookDownloadService.class, download.request.id, false);
        } else {
            DownloadRequest request = new DownloadRequest.Builder(uri.toString(), uri)
                    .setData(com.google.android.exoplayer2.util.Util.getUtf8Bytes(name))
                    .build();
            DownloadService.sendAddDownload(context, BookDownloadService.class, request, false);
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            downloads.put(download.request.uri, download);
            for (Listener listener : listeners) {
                listener.onDownloadsChanged();
            }
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.uri);
            for (Listener listener : listeners) {
                listener.onDownloadsChanged();
            }
        }
    }
}
