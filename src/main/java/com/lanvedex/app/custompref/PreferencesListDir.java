/*
 * A dialog preference for choosing a folder; its layout gets the list and the breadcrumb from
 * PreferenceListDirFragment.
 */
package com.lanvedex.app.custompref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.lanvedex.app.R;

public class PreferencesListDir extends DialogPreference {

    public PreferencesListDir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_select_directory);
    }

}
