package com.lanvedex.app.custompref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference for the bar colours; ColorListDialogFragment shows the choices and stores the
 * chosen one under this preference's key.
 */
public class ColorListDialogPref extends DialogPreference {

    public ColorListDialogPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
