/*
 * Builds the app's settings screen from an XML resource and attaches click handlers for several
 * actions: local backup and restore of shared-preference files, an online backup request, a
 * restart prompt for the sleep setting, and bar recolouring when the primary colour changes.
 * Backup and restore copy files between the app's shared_prefs directory and a fixed folder on
 * external storage. They first check write-storage permission, through MainActivity when it is the
 * host, otherwise directly with a request code. onRequestPermissionsResult uses that code to
 * resume the matching action. onDisplayPreferenceDialog opens custom dialog fragments for the
 * directory and colour preferences, and the directory picker starts at dowloaddir, which
 * onCreatePreferences resolves beforehand.
 */
package com.lanvedex.app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.custompref.ColorListDialogFragment;
import com.lanvedex.app.custompref.ColorListDialogPref;
import com.lanvedex.app.custompref.PreferenceListDirFragment;
import com.lanvedex.app.custompref.PreferencesListDir;
import com.lanvedex.app.helper.Util;
import com.lanvedex.app.service.BackupAgent;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

import static com.lanvedex.app.MainActivity.colors;
import static com.google.android.material.snackbar.Snackbar.LENGTH_LONG;

public class PreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Starting folder for the directory picker, set in onCreatePreferences: the external files
     * dir, else the internal files dir, else the app data dir, then the saved "directorio" path if
     * that still exists as a directory. It stays null when no activity was attached, and then the
     * directory dialog is not shown.
     */
    public File dowloaddir;
    /**
     * Default shared preferences, assigned only when an activity is available during
     * onCreatePreferences.
     */
    public SharedPreferences prefs;
    /**
     * Request codes tell onRequestPermissionsResult which action to resume: 0 reopens the
     * directory dialog, 1 runs the backup flow, 2 runs the restore flow. Being final with constant
     * initialisers, they can serve as switch case labels.
     */
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 0;
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE1 = 1;
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE2 = 2;

    /**
     * Returning this makes the preference library look for its callbacks on this fragment itself.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Mirrors the current preference files into the external backup folder. Deleting the old
     * backup first means files no longer in shared_prefs do not linger there. A file that fails to
     * copy is skipped silently and the loop goes on with the rest.
     */
    private void backupPreferences(){

        // Android keeps SharedPreferences as XML files under this subfolder of the app's data
        // directory.
        File prefs_dir = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs/");

        File prefs_back_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/audioBook/shared_prefs_backup");

        Util.getInstance().deleteRecursive(prefs_back_dir);
        try {
            // mkdirs reports ordinary failure by returning false; the catch only logs exceptions
            // it throws, such as a SecurityException.
            prefs_back_dir.mkdirs();
        }
        catch (Exception e){
            Crashlytics.logException(e);
        }

        // list returns bare names, so each name is resolved against both the source and the target
        // directory.
        for (String fi:prefs_dir.list()){
            try{
                Util.getInstance().copyFile(new File(prefs_dir.getPath(),fi),new File(prefs_back_dir.getPath(),fi));
            }
            catch (Exception e){
            }
        }
    }
    /**
     * Copies the backup back over shared_prefs, then restarts the app. File.list returns null when
     * the path is not a directory or cannot be read, so a missing backup and an empty one both end
     * with the not-found snackbar.
     */
    private void restorePreferences(){
        File prefs_dir = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs/");

        File prefs_back_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/audioBook/shared_prefs_backup");

        if (prefs_back_dir.list()==null || prefs_back_dir.list().length==0){
            Util.getInstance().showFastSnackBar(getString(R.string.preferences_backup_not_found),getView()
                    ,getContext());
            return;
        }
        // Deletion comes only after the emptiness check, so a missing backup never leaves the app
        // with its settings wiped.
        Util.getInstance().deleteRecursive(prefs_dir);
        try {
            prefs_dir.mkdirs();
        }
        catch (Exception e){
            Crashlytics.logException(e);
        }

        if (prefs_back_dir.list()!=null && prefs_back_dir.list().length>0){
            for(String fi:prefs_back_dir.list()){
                try{
                    Util.getInstance().copyFile(new File(prefs_back_dir.getPath()+"/"+fi),
                            new File(prefs_dir.getPath()+"/"+fi));
                }
                catch (Exception e){
                }
            }
        }
        // Preference objects already loaded in the running process keep their values in memory, so
        // the restart is needed for the restored files to be read.
        Util.getInstance().restartApp(this.getContext());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the host's settings action while this screen is shown. The menu must already
        // contain R.id.action_settings, because findItem returns null otherwise.
        MenuItem item = menu.findItem(R.id.action_settings);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_preferences);

        if (getActivity()!=null){
            getActivity().setTitle(getResources().getString(R.string.configuraciones));
        }
        ColorListDialogPref pref = (ColorListDialogPref) getPreferenceManager().
                findPreference("primario");
        // Returning false tells the preference library not to store newValue through this change
        // call; the listener only asks MainActivity to recolour its bars.
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            ((MainActivity)Objects.requireNonNull(getActivity())).setColorToBars();
            return false;
        });

        if (getActivity()!=null){
            prefs = PreferenceManager.
                    getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
            // getExternalFilesDir returns null when shared storage is unavailable, which is why
            // there are two more fallbacks.
            dowloaddir = getActivity().getExternalFilesDir(null);
            if (dowloaddir==null)
                dowloaddir = getActivity().getFilesDir();
            if (dowloaddir==null)
                dowloaddir = new File(getActivity().getApplicationInfo().dataDir);
        }
        // contains is checked first, so the default passed to getString is used only if the stored
        // value is missing. A saved path replaces the fallback only when it still exists and is a
        // directory.
        if (prefs!=null && prefs.contains("directorio")){
            File d = new File(prefs.getString("directorio", dowloaddir.getAbsolutePath()));
            if (d.exists() && d.isDirectory())
                dowloaddir = d;
        }

        // Backup entry point. When the backup folder already holds files, a snackbar asks for
        // confirmation before backupPreferences overwrites them; with an empty or missing folder
        // the backup runs at once. A MainActivity host handles the permission check and request.
        // Otherwise the permission is checked here and requested with code 1, so
        // onRequestPermissionsResult can resume this same flow.
        getPreferenceManager().findPreference("backup_settings").setOnPreferenceClickListener(preference -> {
            MainActivity parent = (MainActivity)getActivity();
            if (parent!=null){
                if(parent.isStoragePermissionGiven()){
                    File prefs_back_dir = new File(Environment.getExternalStorageDirectory().
                            getAbsolutePath()+"/audioBook/shared_prefs_backup");
                    if (prefs_back_dir.list()!=null && prefs_back_dir.list().length>0){
                        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.replace_backup,
                                LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                                view1 -> backupPreferences());
                        // colors is a static array from MainActivity; when it is set, its first
                        // entry styles every snackbar on this screen.
                        if (colors!=null){
                            snackbar.getView().setBackgroundColor(colors[0]);
                        }
                        snackbar.show();
                    }
                    else {
                        backupPreferences();
                    }
                }
                else parent.requestStoragePermissions();
            }
            else{
                if (ContextCompat.checkSelfPermission(
                        Objects.requireNonNull(getContext()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE1);
                }
                else{
                    File prefs_back_dir = new File(Environment.getExternalStorageDirectory().
                            getAbsolutePath()+"/audioBook/shared_prefs_backup");
                    if (prefs_back_dir.list()!=null && prefs_back_dir.list().length>0){
                        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.replace_backup,
                                LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                                view1 -> backupPreferences());
                        if (colors!=null){
                            snackbar.getView().setBackgroundColor(colors[0]);
                        }
                        snackbar.show();
                    }
                    else {
                        backupPreferences();
                    }
                }
            }
            // True marks the click as handled.
            return true;
        });

        // Asks for an online backup. Any exception from the request is logged to Crashlytics and
        // the click still counts as handled.
        getPreferenceManager().findPreference("backup_online").setOnPreferenceClickListener(preference -> {
            try {
                BackupAgent.requestBackup(getContext());
            }
            catch (Exception e){
                Crashlytics.logException(e);
            }
            return true;
        });

        // Only offers a restart: the app restarts only if the snackbar's OK action is tapped
        // before it times out.
        getPreferenceManager().findPreference("disable_sleep").setOnPreferenceClickListener(preference -> {
            Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.restart_app, LENGTH_LONG)
                    .setActionTextColor(Color.WHITE).setAction(android.R.string.ok, view -> {
                        Util.getInstance().restartApp(this.getContext());
                    });
            if (colors!=null){
                snackbar.getView().setBackgroundColor(colors[0]);
            }
            snackbar.show();
            return true;
        });

        // Restore always asks for confirmation, because restorePreferences deletes the current
        // preference files. The permission paths mirror the backup handler, using code 2.
        getPreferenceManager().findPreference("restore_settings").setOnPreferenceClickListener(preference -> {
            MainActivity parent = (MainActivity)getActivity();
            if (parent!=null){
                if (parent.isStoragePermissionGiven()){
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore,
                            LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                            view1 -> restorePreferences());
                    if (colors!=null){
                        snackbar.getView().setBackgroundColor(colors[0]);
                    }
                    snackbar.show();
                }
                else parent.requestStoragePermissions();
            }
            else{
                if (ContextCompat.checkSelfPermission(
                        Objects.requireNonNull(getContext()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE2);
                }
                else{
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore,
                            LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                            view1 -> restorePreferences());
                    if (colors!=null){
                        snackbar.getView().setBackgroundColor(colors[0]);
                    }
                    snackbar.show();
                }
            }

            return true;
        });
    }

    /**
     * Reapplies the bar colour and title each time the screen becomes visible again, not only when
     * the preferences are first built.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity parent = ((MainActivity)getActivity());
        if (parent!=null)
            parent.setColorToBars();
        if (getActivity()!=null){
            getActivity().setTitle(getResources().getString(R.string.configuraciones));
        }
    }

    /**
     * Routes the two custom preference types to their own dialog fragments and all other types to
     * the library default. Both dialogs get this fragment as their target so they can report back,
     * and share one fixed tag. The directory picker needs a non-null dowloaddir and storage
     * permission. If the permission is missing, it is requested with code 0, and
     * onRequestPermissionsResult later calls this method again.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof PreferencesListDir) {
            if (dowloaddir!=null){
                MainActivity parent = (MainActivity)getActivity();
                if (parent!=null){
                    if (parent.isStoragePermissionGiven()){
                        PreferenceListDirFragment f = PreferenceListDirFragment.newInstance(
                                preference, this.dowloaddir, this.getView());
                        f.setTargetFragment(this, 0);
                        // getFragmentManager returns null once the fragment is detached, and then
                        // no dialog is shown.
                        if (getFragmentManager()!=null)
                            f.show(getFragmentManager(),"android.support.v7.preference.PreferenceFragment.DIALOG");
                    }
                    else parent.requestStoragePermissions();
                }
                else{
                    if (ContextCompat.checkSelfPermission(
                            Objects.requireNonNull(getContext()),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    }
                    else{
                        PreferenceListDirFragment f = PreferenceListDirFragment.newInstance(
                                preference, this.dowloaddir, this.getView());
                        f.setTargetFragment(this, 0);
                        if (getFragmentManager()!=null)
                            f.show(getFragmentManager(),"android.support.v7.preference.PreferenceFragment.DIALOG");
                    }
                }
            }
        } else if (preference instanceof ColorListDialogPref) {
            ColorListDialogFragment f = ColorListDialogFragment.newInstance(preference);
            f.setTargetFragment(this, 0);
            if (getFragmentManager()!=null)
                f.show(getFragmentManager(),"android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Resumes whichever action requested the permission. grantResults can be empty when the
     * request is interrupted, hence the length check before reading index 0. Each case sits in its
     * own try so an exception is logged instead of crashing. Any unknown code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Reopening the dialog assumes the "directorio" key maps to a
                        // PreferencesListDir. Otherwise onDisplayPreferenceDialog sends it down
                        // one of its other branches.
                        onDisplayPreferenceDialog(getPreferenceManager().findPreference("directorio"));
                    } else {
                        Util.getInstance().toast(this.getContext(),
                                getString(R.string.storage_permission_denied));
                    }
                }
                catch (Exception e){
                    Crashlytics.logException(e);
                }
                break;
            case  WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE1:
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        File prefs_back_dir = new File(Environment.getExternalStorageDirectory().
                                getAbsolutePath()+"/audioBook/shared_prefs_backup");
                        // Same choice as the click handler: confirm before overwriting a non-empty
                        // backup, otherwise back up straight away.
                        if (prefs_back_dir.list()!=null && prefs_back_dir.list().length>0){
                            Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.replace_backup,
                                    LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                                    view1 -> backupPreferences());
                            if (colors!=null){
                                snackbar.getView().setBackgroundColor(colors[0]);
                            }
                            snackbar.show();
                        }
                        else {
                            backupPreferences();
                        }
                    } else {
                        Util.getInstance().toast(this.getContext(),
                                getString(R.string.storage_permission_denied));
                    }
                }
                catch (Exception e){
                    Crashlytics.logException(e);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE2:
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // With permission granted, restore still waits for the user to confirm on
                        // the snackbar.
                        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore,
                                LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Да",
                                view1 -> restorePreferences());
                        if (colors!=null){
                            snackbar.getView().setBackgroundColor(colors[0]);
                        }
                        snackbar.show();
                    } else {
                        Util.getInstance().toast(this.getContext(),
                                getString(R.string.storage_permission_denied));
                    }
                }
                catch (Exception e){
                    Crashlytics.logException(e);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
