/*
 * Starts the crash reporting, database, push, ads and security-provider libraries at launch, and
 * builds the ExoPlayer download stack lazily on first request. getDownloadManager and
 * getDownloadTracker both go through initDownloadManager. It creates one database provider, a
 * download cache in a subfolder of the download directory, and a DownloadManager that fetches over
 * HTTP into that cache. buildDataSourceFactory reads from the same cache and falls back to the
 * network, so playback and downloads share one SimpleCache. The user agent field starts as a fixed
 * desktop browser string and is replaced in onCreate by the WebView one, so factories built before
 * that use the fixed string.
 */
package com.lanvedex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.helper.Util;
import com.lanvedex.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.security.ProviderInstaller;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;

public class MainApp extends MultiDexApplication {

  /**
   * Passed to each HTTP data source factory when buildHttpDataSourceFactory runs, so a later
   * change does not reach factories already built.
   */
  public String userAgentDownload="Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
    /**
     * Names of legacy action files in the download directory; upgradeActionFile moves their
     * entries into the download index and deletes them.
     */
    public static final String DOWNLOAD_ACTION_FILE = "actions";
    public static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    /**
     * Subfolder of the download directory that holds the SimpleCache content.
     */
    public static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";


  /**
   * These public fields are filled lazily by the getters below, so reading one directly before its
   * getter has run gives null.
   */
  public DownloadTracker downloadTracker;
  public DownloadManager downloadManager;
  public Cache downloadCache;
  public File downloadDirectory;
  public DatabaseProvider databaseProvider;
  /**
   * Set on the first getDownloadDirectory call, which also stores or reads the saved download
   * folder under the key directorio.
   */
  public SharedPreferences prefs;


    /**
     * Assigned at the end of onCreate; getPlaylistManager returns null before that.
     */
    public PlaylistManager playlistManager;


  private void upgradeActionFile(
      String fileName, DefaultDownloadIndex defaultDownloadIndex, boolean addNewDownloadsAsCompleted) {
    try {
      ActionFileUpgradeUtil.upgradeAndDelete(
          new File(getDownloadDirectory(), fileName),
          /* downloadIdProvider= */ null,
          defaultDownloadIndex,
            true,
          addNewDownloadsAsCompleted);
    } catch (IOException e) {
        // A failed migration is only logged, so download manager setup goes on with whatever the
        // index already holds.
        Crashlytics.logException(e);
    }
  }

  /**
   * One ExoDatabaseProvider is shared by the download index and the cache. This method is not
   * synchronized itself, but its two callers are, both on this object.
   */
  private DatabaseProvider getDatabaseProvider() {
    if (databaseProvider == null) {
      databaseProvider = new ExoDatabaseProvider(this);
    }
    return databaseProvider;
  }

  /**
   * Synchronized so that at most one SimpleCache is opened on the folder. The no-op evictor
   * removes nothing by itself, so downloaded media stays until it is removed through the download
   * manager.
   */
  private synchronized Cache getDownloadCache() {
    if (downloadCache == null) {
      File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
      downloadCache =
          new SimpleCache(
              downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
    }
    return downloadCache;
  }

  /**
   * Runs its body once: downloadManager acts as the done flag, and downloadTracker is set in the
   * same block, so after a normal return both are built.
   */
  private synchronized void initDownloadManager() {
    if (downloadManager == null) {
      DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
      // Both legacy files are migrated before the DownloadManager is created, so it starts from
      // the full index. Entries from the tracker file are marked completed; those from the action
      // file are not.
      upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
      upgradeActionFile(
          DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);



      // Downloads come over HTTP and are written into the shared download cache.
      CacheDataSource.Factory downloaderDataSourceFactory = new CacheDataSource.Factory()
          .setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory());
      downloadManager =
          new DownloadManager(
              this, downloadIndex, new DefaultDownloaderFactory(downloaderDataSourceFactory));

      // buildDataSourceFactory calls the synchronized getDownloadCache again; Java monitors are
      // reentrant, so this nested call on the same thread does not block.
      downloadTracker =
          new DownloadTracker(
            this, buildDataSourceFactory(), downloadManager
           );
    }
  }
    /**
     * Cached spans are read through a file data source, and the rest from upstreamFactory. The
     * null write sink means network reads are not stored in the cache, and
     * FLAG_IGNORE_CACHE_ON_ERROR sends reads to upstream when the cache fails.
     */
    public static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }

    /**
     * Triggers the one-time setup before returning the field.
     */
    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Picks the external files folder, then the internal files folder, then the app data
     * directory. A folder saved under directorio replaces that default if it still exists as a
     * directory, and when no path is saved the default is stored. Once the field is set it is
     * returned as is, so later changes to the preference are not picked up.
     */
    public File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
            if (downloadDirectory == null) {
                downloadDirectory = new File(getApplicationInfo().dataDir);
            }
            // Both branches run the same check; the first also loads the default SharedPreferences
            // when prefs is still unset.
            if (prefs==null){
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    if (!prefs.contains("directorio")) {
                        prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                    } else {
                        // Example: a saved path to a folder that has since been removed fails
                        // exists(), so the default folder is used while the old path stays in
                        // preferences.
                        File file = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                        if (file.exists() && file.isDirectory()){
                            downloadDirectory = file;
                        }
                    }
                }
            }else {
                if (!prefs.contains("directorio")) {
                    prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                } else {
                    File file = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                    if (file.exists() && file.isDirectory()){
                        downloadDirectory = file;
                    }
                }
            }
        }
        return downloadDirectory;
    }

    /**
     * Read path for playback. DefaultDataSourceFactory wraps HTTP and also handles local URIs, and
     * the cache layer reads downloaded spans first without adding new ones.
     */
    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(userAgentDownload);
    }

    /**
     * Each library start has its own try block, so one failing init does not stop the rest. Most
     * failures are dropped silently; only the Realm and security provider ones are logged to
     * Crashlytics.
     */
    @Override
  public void onCreate() {
    super.onCreate();


    try {
      MultiDex.install(this);
      }catch (Exception e){

      }

      try {
          // Started before the later blocks that log to Crashlytics.
          Fabric.with(this, new Crashlytics());
      } catch (Exception e) {
      }

      try {
          Realm.init(this);
      } catch (Exception e) {
          Crashlytics.logException(e);
      }


    try {
      // In-focus notifications are not displayed and no location prompt is shown. The open handler
      // brings up MainActivity unless the notification has one fixed title, in which case it opens
      // the launch URL instead.
      OneSignal.startInit(this)
        .autoPromptLocation(false)
        .setNotificationOpenedHandler(

          new OneSignal.NotificationOpenedHandler() {
            // This fires when a notification is opened by tapping on it.
            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
              if (result == null) {
                try {
                  Intent s = new Intent(getApplicationContext(), MainActivity.class);
                  // NEW_TASK is required because startActivity is called on the Application
                  // context, not an Activity; REORDER_TO_FRONT brings an existing MainActivity
                  // forward instead of stacking a new one.
                  s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  startActivity(s);
                } catch (Exception e) {

                }
                return;
              }
              String s = result.notification.payload.title;
              if (s == null) {
                try {
                  Intent s1 = new Intent(getApplicationContext(), MainActivity.class);
                  s1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  startActivity(s1);
                } catch (Exception e) {

                }
                return;
              }
              // Only this exact title opens launchURL in an external viewer; with that title but
              // no URL, nothing is opened.
              if (s.equals("ДляпользователейАудиокнигиОнлайн!")) {

                              try {
                                if(result.notification.payload.launchURL!=null){
                                String url = result.notification.payload.launchURL;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                }
                              } catch (Exception e) {

                              }



              } else {
                try {
                  Intent s1 = new Intent(getApplicationContext(), MainActivity.class);
                  s1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  startActivity(s1);
                } catch (Exception e) {

                }
              }
            }
          })
        .unsubscribeWhenNotificationsAreDisabled(true)
        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
        .disableGmsMissingPrompt(true).filterOtherGCMReceivers(true)
        .init();
    } catch (Exception e) {

    }

    try {
      // Consent is granted right after init, with no condition.
      OneSignal.provideUserConsent(true);
    } catch (Exception e) {

    }

      try {
          MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
      } catch (Exception e) {

      }


      try {
          // Creating a WebView gives the device's browser user agent; if that throws, the field is
          // set back to the fixed desktop string.
          userAgentDownload = new WebView(this).getSettings().getUserAgentString();
      }catch (Exception ex){
          userAgentDownload="Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
      }








      try {
        // ProviderInstaller needs Google Play services, so it runs only when the helper reports
        // them available; it updates the security provider used for TLS connections.
        if(Util.getInstance().isGPServicesAvailable(this)) {
          try {
            ProviderInstaller.installIfNeeded(this);
          } catch (Exception e) {
                Crashlytics.logException(e);
          }
        }
      } catch (Exception e) {

      }



      // Created last, after the libraries above have been started.
      playlistManager=new PlaylistManager(this);


  }

  public PlaylistManager getPlaylistManager() {
      return playlistManager;
  }
}
