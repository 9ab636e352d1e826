/*
 * Registers Android backup helpers for two preference files ("my_prefs" and the default
 * preferences) and for two Realm files under the keys "prefs" and "realm". Other code calls
 * requestBackup after changes so that BackupManager schedules a backup.
 */
package com.lanvedex.app.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

public class BackupAgent extends BackupAgentHelper {

    /**
     * Only marks data as changed; the system chooses when the backup runs. Errors are logged and
     * never thrown to the caller.
     */
    public static void requestBackup(Context context) {
        try {
            BackupManager bm = new BackupManager(context);
            bm.dataChanged();
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefs;
        // From API 24 the platform supplies the default preferences file name; older versions
        // build the same name from the package name plus "_preferences".
        if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
            prefs = new SharedPreferencesBackupHelper(this, "my_prefs",PreferenceManager.getDefaultSharedPreferencesName(this));
        }else {
            prefs = new SharedPreferencesBackupHelper(this, "my_prefs", this.getPackageName() + "_preferences");
        }

        addHelper("prefs", prefs);
        // Any failure while creating or adding the Realm file helper is ignored, so the
        // preferences backup stays registered.
        FileBackupHelper realmHelper = null;
        try {
            realmHelper = new FileBackupHelper(this,
                    "favorit_list_new.realm","read_list_news.realm");
        } catch (Exception ignore) {
        }
        if (realmHelper != null) {
            try {
                addHelper("realm",realmHelper);
            } catch (Exception ignore) {
            }
        }
    }
}
