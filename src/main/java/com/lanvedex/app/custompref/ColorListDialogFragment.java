package com.lanvedex.app.custompref;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.app.helper.ThemeColors;

/**
 * Lists the colour choices of ThemeColors. A tap stores the choice under the preference's key and
 * then tells the preference's change listener, which recolours the bars; the listener returns
 * false, so the choice is stored here.
 */
public class ColorListDialogFragment extends PreferenceDialogFragmentCompat {

    public static ColorListDialogFragment newInstance(Preference preference) {
        ColorListDialogFragment fragment = new ColorListDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, preference.getKey());
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        builder.setSingleChoiceItems(ThemeColors.NAMES, ThemeColors.getChoice(prefs), (dialog, which) -> {
            String value = String.valueOf(which);
            prefs.edit().putString(getPreference().getKey(), value).apply();
            getPreference().callChangeListener(value);
            dialog.dismiss();
        });
        builder.setPositiveButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
