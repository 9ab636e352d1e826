package com.lanvedex.app.adapter;

import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.lanvedex.app.R;

import java.util.ArrayList;

/**
 * Text rows for the player's spinners, in the same row layout as the speed picker.
 */
public class SpinAdapter extends ArrayAdapter<String> {

    public SpinAdapter(FragmentActivity context, ArrayList<String> items) {
        super(context, R.layout.spinner_item_speed, items);
        setDropDownViewResource(R.layout.spinner_item_speed);
    }
}
