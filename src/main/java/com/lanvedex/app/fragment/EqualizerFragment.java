/*
 * Builds the equalizer dialog in code and binds each control to the audio session passed in the
 * arguments and to the stored settings. The switch, the preset spinner, one seek bar per band and
 * the bass seek bar each save their value first, then hand the change to apply, which reaches the
 * session only if its Equalizer could be created. Band bars and the preset spinner share the
 * "position_present" key: moving a band resets it to 0, the custom entry. Both effects are
 * released in onDestroyView.
 */
package com.lanvedex.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.lanvedex.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Equalizer dialog for the player's audio session (argument "session"). It stores what AudioApi
 * applies when a session starts: "saveeq" (on or off), "position_present" (0 for the band levels,
 * else a preset), "seek_<band>" (the band's level above its minimum) and "bass_eq" (bass boost
 * strength), and applies each change to the running session at once.
 */
public class EqualizerFragment extends DialogFragment {
    /** Used when the session's equalizer can't be had, with AudioApi's default stored level. */
    private static final short BANDS = 5;
    /**
     * The fallback range of 3000 is also the span of each band bar, so a stored progress of 1500
     * sits halfway, at a level of 0.
     */
    private static final short MIN_LEVEL = -1500;
    private static final short MAX_LEVEL = 1500;

    /**
     * Both stay null when creation fails; apply and onDestroyView check for that.
     */
    public Equalizer equalizer;
    public BassBoost bassBoost;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without arguments session 0 is used.
        int session = getArguments() != null ? getArguments().getInt("session", 0) : 0;
        try {
            equalizer = new Equalizer(0, session);
            equalizer.setEnabled(prefs.getBoolean("saveeq", false));
            bassBoost = new BassBoost(0, session);
        } catch (Exception | UnsatisfiedLinkError e) {
            // With the equalizer null, the dialog still shows the fallback bands and saves
            // settings, but none of them is applied.
            equalizer = null;
        }
        short bands = BANDS;
        short min = MIN_LEVEL;
        short max = MAX_LEVEL;
        List<String> presets = new ArrayList<>();
        presets.add("Свои настройки");
        if (equalizer != null) {
            try {
                bands = equalizer.getNumberOfBands();
                min = equalizer.getBandLevelRange()[0];
                max = equalizer.getBandLevelRange()[1];
                // Device preset 0 is skipped, so spinner position p maps to preset p and position
                // 0 is the custom entry.
                for (short i = 1; i < equalizer.getNumberOfPresets(); i++) {
                    presets.add(equalizer.getPresetName(i));
                }
            } catch (Exception e) {
                // A failure here falls back to the default five bands.
                bands = BANDS;
            }
        }
        // The lambdas below need an effectively final copy, since min is reassigned above.
        final short minLevel = min;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        Switch enabled = new Switch(context);
        enabled.setText(getString(R.string.equalizer));
        enabled.setChecked(prefs.getBoolean("saveeq", false));
        enabled.setOnCheckedChangeListener((button, checked) -> {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("saveeq", checked);
            // Writes position_present only if it is missing, so switching on for the first time
            // stores the custom entry without overwriting a chosen preset.
            if (!prefs.contains("position_present")) {
                editor.putInt("position_present", 0);
            }
            editor.apply();
            apply(() -> equalizer.setEnabled(checked));
        });
        root.addView(enabled);

        Spinner presetSpinner = new Spinner(context);
        presetSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_speed, presets));
        // Clamps a stored index that is beyond this device's preset list, e.g. 7 with five entries
        // selects 4.
        presetSpinner.setSelection(Math.min(prefs.getInt("position_present", 0), presets.size() - 1), false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt("position_present", position).apply();
                // Position 0 only stores the choice; the band levels stay as they were set.
                if (position > 0) {
                    apply(() -> equalizer.usePreset((short) position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        root.addView(presetSpinner);

        for (short band = 0; band < bands; band++) {
            final short b = band;
            TextView label = new TextView(context);
            label.setText("Полоса " + (band + 1));
            root.addView(label);
            SeekBar seekBar = new SeekBar(context);
            // Progress runs from 0 to max - min, so the level is progress + min; with -1500..1500,
            // progress 1200 gives 1200 - 1500 = -300.
            seekBar.setMax(max - min);
            seekBar.setProgress(prefs.getInt("seek_" + band, 1500));
            seekBar.setOnSeekBarChangeListener(new Listener(progress -> {
                // Moving a band returns the preset choice to the custom entry, both in the
                // settings and in the spinner.
                prefs.edit().putInt("seek_" + b, progress).putInt("position_present", 0).apply();
                presetSpinner.setSelection(0, false);
                apply(() -> equalizer.setBandLevel(b, (short) (progress + minLevel)));
            }));
            root.addView(seekBar);
        }

        TextView bassLabel = new TextView(context);
        bassLabel.setText("Басы");
        root.addView(bassLabel);
        SeekBar bass = new SeekBar(context);
        // Bass boost strength runs from 0 to 1000.
        bass.setMax(1000);
        bass.setProgress(prefs.getInt("bass_eq", 0));
        bass.setOnSeekBarChangeListener(new Listener(progress -> {
            prefs.edit().putInt("bass_eq", progress).apply();
            if (bassBoost != null) {
                apply(() -> {
                    bassBoost.setStrength((short) progress);
                    // A strength of 0 turns the boost off instead of leaving it on at zero.
                    bassBoost.setEnabled(progress > 0);
                });
            }
        }));
        root.addView(bass);
        return root;
    }

    /** A change reaches the running session only where its equalizer could be had. */
    private void apply(Runnable change) {
        // Bass changes also go through here and so need the equalizer too; any exception from the
        // effect is dropped.
        if (equalizer != null) {
            try {
                change.run();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (equalizer != null) {
            // Releasing frees the effect's native resources; a new dialog creates its own effects.
            equalizer.release();
        }
        if (bassBoost != null) {
            bassBoost.release();
        }
    }

    private interface OnProgress {
        void changed(int progress);
    }

    private static class Listener implements SeekBar.OnSeekBarChangeListener {
        private final OnProgress onProgress;

        Listener(OnProgress onProgress) {
            this.onProgress = onProgress;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count, so the setProgress calls during setup write nothing back.
            if (fromUser) {
                onProgress.changed(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
