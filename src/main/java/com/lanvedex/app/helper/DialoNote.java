/*
 * Shows the current book's notes in a dialog and lets the user add one. Notes are kept in
 * "my_prefs" under "<bookfolder>_newnotes", one per line, each holding the note text, "_****_",
 * the playback position, "_*****_" and the playlist index. On open, the stored lines are parsed
 * into RecyclerItemNote entries for the adapter; the button appends the typed text, with the
 * current position and index, to both the list and the stored string. Without a playlist manager
 * or current item, the list and button stay unwired.
 */
package com.lanvedex.app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.RecyclerAdapterNotes;
import com.lanvedex.app.adapter.RecyclerItemNote;
import com.lanvedex.app.manager.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

public class DialoNote extends DialogFragment {

    /**
     * Stays null when the activity or application cast fails; onCreateView then returns the view
     * with no adapter or click handler.
     */
    public PlaylistManager playlistManager;

    public RecyclerAdapterNotes adapter;

    /**
     * Prefix of the preferences key; when null or empty, nothing is loaded or added.
     */
    public String bookfolder;

    /**
     * Shared with the adapter, so each add here is followed by notifyItemInserted.
     */
    public final List<RecyclerItemNote> list = new ArrayList<>();

    public SharedPreferences sharedPreferences;

    public EditText editText;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable  ViewGroup container,@Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notelayouadd, container, false);
        // Null once the fragment is detached; sharedPreferences then stays null and no notes load.
        Context context = getActivity();
        try {
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        }catch (Exception e){

        }
        RecyclerView recyclerView = root.findViewById(R.id.listnotesplayer);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        editText = root.findViewById(R.id.editTextnoteplaye);
        Button button = root.findViewById(R.id.buttonnoteplaye);
        if (context != null) {
            sharedPreferences =  context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        }

        if(playlistManager!=null && playlistManager.getCurrentItem()!=null) {
            bookfolder = playlistManager.getCurrentItem().getBookFolder();
            adapter = new RecyclerAdapterNotes(playlistManager, list, bookfolder, sharedPreferences);

            recyclerView.setAdapter(adapter);
            if (sharedPreferences != null) {
                if (null != bookfolder && !bookfolder.isEmpty() && sharedPreferences.contains(bookfolder + "_newnotes")) {
                    String buildget = sharedPreferences.getString(bookfolder + "_newnotes", "");
                    if (!buildget.isEmpty()) {
                        // Example: "Chapter end_****_125000_*****_3" yields name "Chapter end",
                        // position 125000 and index 3.
                        String[] lines = buildget.split("\n");
                        for (String line : lines) {
                            String name = "";
                            try {
                                // A line without the marker gives indexOf -1, substring throws,
                                // and name stays empty, so the line is skipped.
                                name = line.substring(0, line.indexOf("_****_"));
                            } catch (Exception e) {

                            }
                            String index = "";
                            try {
                                index = line.substring(line.indexOf("_****_") + 6, line.indexOf("_*****_")).trim();
                            } catch (Exception e) {

                            }
                            String indexi = "";
                            try {
                                indexi = line.substring(line.indexOf("_*****_") + 7, line.length()).trim();
                            } catch (Exception e) {

                            }
                            // A line with any part missing or not numeric is dropped on its own,
                            // and the other lines still load.
                            if (!name.isEmpty() && !index.isEmpty() && !indexi.isEmpty()) {
                                try {
                                    long position = Long.valueOf(index);
                                    int indexos = Integer.valueOf(indexi);

                                    list.add(new RecyclerItemNote(name, position, indexos));
                                    adapter.notifyItemInserted(list.size() - 1);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }
            }
            button.setOnClickListener(v -> {
                if (null != bookfolder && !bookfolder.isEmpty()) {
                    if (null != editText.getText() && !editText.getText().toString().isEmpty()) {
                        long index = 0;
                        try {
                            // Stays 0 when the manager has no current progress.
                            index = playlistManager.getCurrentProgress().getPosition();
                        } catch (Exception e) {

                        }
                        int indexa = 0;
                        try {
                            indexa = playlistManager.getCurrentPosition();
                        } catch (Exception e) {

                        }

                        try {
                            list.add(new RecyclerItemNote(editText.getText().toString(), index, indexa));
                            try {
                                // Newlines become spaces, because each stored note must fill
                                // exactly one line for the split on load.
                                String buildput = editText.getText().toString().replaceAll("\n", " ") + "_****_" + index + "_*****_" + indexa;
                                // Appends to the existing entries, and the "\n" written after each
                                // one keeps them apart.
                                if (sharedPreferences.contains(bookfolder + "_newnotes")) {
                                    String buildget = sharedPreferences.getString(bookfolder + "_newnotes", "");
                                    buildput = buildget + buildput;
                                }
                                sharedPreferences.edit().putString(bookfolder + "_newnotes", buildput + "\n").apply();
                            } catch (Exception e) {

                            }
                            // With sharedPreferences null, the save fails inside its own catch,
                            // but the note is still added to the visible list.
                            adapter.notifyItemInserted(list.size() - 1);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
        return root;
    }

}
