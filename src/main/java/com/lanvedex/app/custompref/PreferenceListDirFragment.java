/*
 * A preference dialog that lets the user browse folders, starting from the saved path, and on OK
 * creates the chosen folder and stores its path under the preference key. newInstance or setParent
 * supply the preference, a default folder and an optional view for a Snackbar. actual holds the
 * folder being shown and always ends with "/". Each tap on a row either steps into that folder or,
 * on "..", goes up one level, then reloads the list and the breadcrumb.
 */
package com.lanvedex.app.custompref;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.lanvedex.app.R;
import com.lanvedex.app.helper.Util;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

public class PreferenceListDirFragment extends PreferenceDialogFragmentCompat {
    /**
     * Null while the fragment is being built, before it is attached; onBindDialogView assigns the
     * activity before any handler uses it.
     */
    public Context context = getContext();
    public PreferencesListDir parent;
    public String actual;
    public TextView dirs_path;
    public ListView dirs;
    public File fileDir;
    public View vieww;

    /**
     * parent, fileDir and vieww live in fields. The arguments keep the key and the folder, so a
     * fragment the system recreates finds its preference and folder again; vieww is then gone.
     */
    public static PreferenceListDirFragment newInstance(Preference prf, @NonNull File fileDir, View vieww) {
        PreferenceListDirFragment dirFragment = new PreferenceListDirFragment();
        PreferencesListDir prefs = (PreferencesListDir) prf;
        dirFragment.setParent(prefs, fileDir, vieww);

        Bundle b = new Bundle(1);
        b.putString("key", prf.getKey());
        b.putString("dir", fileDir.getAbsolutePath());
        dirFragment.setArguments(b);

        return dirFragment;
    }

    public PreferencesListDir getParent() {
        return parent;
    }

    @Override
    public void onBindDialogView(@NonNull View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A recreated fragment has no parent, so it rebuilds one from the preference found by the
        // "key" argument and the "dir" argument, with no view.
        if (parent == null) {
            setParent((PreferencesListDir) getPreference(), new File(requireArguments().getString("dir")), null);
        }

        // With no stored value or no key, browsing starts at fileDir.
        if (pref == null || parent == null || parent.getKey() == null) {
            actual = fileDir.getAbsolutePath();
        } else {
            actual = pref.getString(parent.getKey(), fileDir.getAbsolutePath());
        }
        // The trailing slash is needed: stepping in appends "name/", and going up cuts at the last
        // two slashes.
        if (!actual.endsWith("/")) {
            actual = actual + "/";
        }

        dirs = view.findViewById(R.id.dirList);
        dirs_path = view.findViewById(R.id.dirBreadcrumb);

        // Names from this list are appended to actual as subfolders, except "..", which the tap
        // handler treats as the parent folder.
        ArrayList<String> list = Util.getInstance().dirList(actual);
        context = this.getActivity();

        ArrayAdapterDirectory adapter = new ArrayAdapterDirectory(context, R.layout.listitem_dir, list);
        dirs_path.setText(actual);
        dirs.setAdapter(adapter);

        dirs.setOnItemClickListener((parent, view1, position, id) -> {
            String object = (String) dirs.getItemAtPosition(position);

            if (!object.equals("..")) {

                actual = actual + object + "/";
            } else {
                //go up one folder
                actual = actual.substring(0, actual.lastIndexOf("/"));
                actual = actual.substring(0, actual.lastIndexOf("/") + 1);
            }
            ArrayList<String> list1 = Util.getInstance().dirList(actual);
            // A new adapter replaces the old one on each step, so the list and the breadcrumb
            // always show the same path.
            ArrayAdapterDirectory adapter1 = new ArrayAdapterDirectory(context, R.layout.listitem_dir, list1);
            dirs_path.setText(actual);
            dirs.setAdapter(adapter1);

        });

        super.onBindDialogView(view);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Context cc = getContext();
        assert cc != null;

        builder.setPositiveButton(cc.getString(android.R.string.ok), (dialog, which) -> {
            File f = null;
            // A path that contains the app package name is used as is. Any other path gets a
            // "books/" subfolder, for example "/sdcard/" becomes "/sdcard/books/".
            if (actual.contains("com.lanvedex.app")) {
                f = new File(actual, "");
            } else {
                f = new File(actual + "books/", "");
            }


            try {
                // Failures here are only logged; the exists check below decides whether the save
                // happens.
                f.mkdirs();
            } catch (Exception g){
                Crashlytics.logException(g);
            }


            try {
                // Runs on the folder that was just created, and any exception is only logged. The
                // finally block runs either way.
                f.createNewFile();
            } catch (Exception q) {
                Crashlytics.logException(q);
            } finally {
                // The path is saved only if the folder exists. The saved value is actual itself,
                // without the "books/" suffix.
                if (f.exists()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString(parent.getKey(), actual);
                    e.apply();

                    // vieww is present only when newInstance received a view, and never after
                    // recreation. With a view, the Snackbar offers to restart the app; without
                    // one, a Toast reports the change.
                    if (vieww != null){
                        try {
                            Snackbar snackbar = Snackbar.make(vieww, context.getResources().getString(R.string.restart_app), Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.WHITE)
                                    .setAction(context.getResources().getString(R.string.ok), view -> Util.getInstance().restartApp(context));
                            snackbar.show();
                        } catch (Exception e1) {
                            //nothing
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.folder_changed), Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.unwritable_folder), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        // Cancel closes the dialog without saving anything.
        builder.setNegativeButton(getContext().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        super.onPrepareDialogBuilder(builder);
    }

    public void setParent(PreferencesListDir parent, File fileDir, View vieww) {
        this.parent = parent;
        this.fileDir = fileDir;
        this.vieww = vieww;
    }

}
