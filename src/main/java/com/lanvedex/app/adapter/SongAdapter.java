/*
 * Builds one list row per entry of a title list and an index-matched link list, and styles each
 * row by its link and title. A row is a blue, clickable numbered entry when its link starts with
 * "http", its title has no colon, and the title is not part of currenthttp. Clicking it may show
 * an interstitial ad, then opens an AudioPlayerTestNew fragment in place of fragment_first,
 * passing the link, the title and both lists. Titles with a colon become centred headings. A
 * matching title is drawn white with a shadow, which sets apart the item already named by
 * currenthttp.
 */
package com.lanvedex.app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {
    public final FragmentManager fragmentManager;
    public final LayoutInflater songInf;
    public ArrayList<String> arrayTitle;
    public ArrayList<String> arrayHref;
    public String currenthttp;
    public InterstitialAd mInterstitialAd;

    public SongAdapter(String currenthttp, FragmentManager fragmentManagerutil, FragmentActivity c, ArrayList<String> arrayTitle, ArrayList<String> arrayHref) {
        this.arrayTitle = arrayTitle;
        this.arrayHref = arrayHref;
        this.songInf = LayoutInflater.from(c);
        this.fragmentManager = fragmentManagerutil;

        // If currenthttp is null, replaceAll throws and the catch stores the unchanged value.
        try {
            //remove quotes and guillemets
            this.currenthttp = currenthttp.replaceAll("[\"«»]", "");
        } catch (Exception e) {
            this.currenthttp = currenthttp;
        }

        // The cast fails when the activity is not MainActivity; mInterstitialAd then stays null,
        // and clicks skip the ad.
        try {
            mInterstitialAd = ((MainActivity) c).getmInterstitialAd();
        } catch (Exception d) {
            //nothing
        }


    }

    @Override
    public int getCount() {
        // The count comes from the titles only, and getView reads arrayHref at the same index, so
        // arrayHref needs at least as many entries.
        return arrayTitle.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Rows carry no item object; each clickable row handles its click with a listener set on
        // its title view.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row, and listeners from earlier
        // rows never carry over.
        LinearLayout sectionLayout = null;
        if (songInf != null) {

            //map to song layout
            sectionLayout = (LinearLayout) songInf.inflate
                    (R.layout.seriabook, parent, false);


            //get title view
            TextView songView = sectionLayout.findViewById(R.id.seria_title);

            //get song using position
            String currentTitle = arrayTitle.get(position);
            String currentHref = arrayHref.get(position);

            //show title
            songView.setText(currentTitle);

            if (currentHref != null && currentTitle != null) {

                if (currentHref.startsWith("http") && !currentTitle.contains(":")) {
                    songView.setText(position + ") " + currentTitle);
                    String cT = currentTitle.replace("«", "").replace("»", "");
                    // Both sides have their guillemets removed and are compared in lower case.
                    // With currenthttp "Series Book one" and title "«Book»", "book" is found, so
                    // the row takes the white, non-clickable style.
                    if (!currenthttp.toLowerCase().contains(cT.toLowerCase())) {
                        songView.setTextSize(16);
                        songView.setTextColor(Color.BLUE);
                        // The lambda captures this row's href and title, so each row opens its own
                        // item.
                        songView.setOnClickListener(v -> {
                            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("bookseria", true);
                            bundle.putString("href", currentHref);
                            bundle.putString("title", currentTitle);
                            // Both lists go to the player with "cykly" true only when neither is
                            // null or empty.
                            if (this.arrayTitle != null && !this.arrayTitle.isEmpty()) {
                                if (this.arrayHref != null && !this.arrayHref.isEmpty()) {
                                    bundle.putBoolean("cykly", true);
                                    bundle.putStringArrayList("arrayTitle", this.arrayTitle);
                                    bundle.putStringArrayList("arrayHref", this.arrayHref);
                                }
                            }
                            Fragment fragment = new AudioPlayerTestNew();
                            fragment.setArguments(bundle);
                            // Added to the back stack, so Back returns to this list.
                            // commitAllowingStateLoss lets the commit run even after the activity
                            // has saved its state.
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("booksPlayer_new").commitAllowingStateLoss();
                        });

                    } else {
                        songView.setTextSize(16);
                        songView.setTextColor(Color.WHITE);
                        try {
                            songView.setShadowLayer(3, 0, 0, Color.BLACK);
                        } catch (Exception s) {
                            //nothing
                        }
                    }
                } else if (currentTitle.contains(":")) {
                    songView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    songView.setTextColor(Color.BLACK);
                    songView.setTextSize(18);
                    try {

                        songView.setShadowLayer(3, 0, 0, Color.WHITE);
                    } catch (Exception s) {
                        //nothing
                    }
                } else if (currentTitle.toLowerCase().contains("цикл") || currentTitle.toLowerCase().contains("серия")) {
                    if (currentTitle.toLowerCase().contains("цикл") && currentTitle.toLowerCase().contains("серия")) {
                        if (!currentTitle.contains(":")) {
                            songView.setText(currentTitle + ": ");
                            songView.setTextSize(18);
                            songView.setTextColor(Color.BLACK);
                            songView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            try {
                                songView.setShadowLayer(3, 0, 0, Color.WHITE);
                            } catch (Exception s) {
                                //nothing
                            }
                        }
                    }
                } else {
                    // Every other row is numbered by its position and drawn black with a white
                    // shadow.
                    songView.setText(position + ") " + currentTitle);
                    songView.setTextSize(16);
                    songView.setTextColor(Color.BLACK);
                    try {
                        songView.setShadowLayer(3, 0, 0, Color.WHITE);
                    } catch (Exception s) {
                        //nothing
                    }
                }
            } else {
                // A null link or title gets only the shadow; the text stays as set above.
                try {
                    songView.setShadowLayer(3, 0, 0, Color.WHITE);
                } catch (Exception s) {
                    //nothing
                }

            }
        }
        return sectionLayout;
    }
}
