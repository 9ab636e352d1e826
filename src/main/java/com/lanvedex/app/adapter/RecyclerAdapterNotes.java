/*
 * Lists the saved notes for a book, each showing a title, a time offset and a 1-based track
 * number, and lets the user delete a note or jump playback to it. Deleting a note removes its
 * encoded entry from the SharedPreferences string under bookfolder + "_newnotes", removes it from
 * the list shared with the caller, and notifies the view. Tapping a row asks PlaylistManager to
 * select the note's track and play from the stored offset. formatMs converts millisecond offsets
 * to clock text, using one static StringBuilder and Formatter shared by every instance.
 */
package com.lanvedex.app.adapter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.R;
import com.lanvedex.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapterNotes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is used directly and changed by the delete button, so the caller sees
     * removals too.
     */
    public final List<RecyclerItemNote> listItems;
    public final PlaylistManager playlistManager;
    public String bookfolder;
    public SharedPreferences sharedPreferences;

    public RecyclerAdapterNotes(PlaylistManager playlistManager, List<RecyclerItemNote> listItems,
                         String bookfolder, SharedPreferences sharedPreferences) {
        this.listItems = listItems;
        this.playlistManager = playlistManager;
        this.bookfolder = bookfolder;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Static, so every adapter shares this builder and the formatter that writes into it.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /*Converts milliseconds into a [HH:]MM:SS formatted string.*/
    public static String formatMs(long timeMs) {
        // Seconds come from whole seconds mod 60, minutes from the remainder within an hour, and
        // hours from the remainder within a day, so 24 hours or more wraps round. Example:
        // 3,725,000 ms gives seconds 5, minutes 2, hours 1, shown as "1:02:05". 125,000 ms gives
        // "02:05".
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (timeMs % (60 * 60 * 1000)) / (60 * 1000);
        long hours = (timeMs % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);

        // Negative input returns the placeholder instead of negative fields.
        if (timeMs < 0) {
            return "--:--";
        } else {
            try {
                // The Formatter appends to formatBuilder, so the builder must be emptied first or
                // earlier results would stay in front.
                formatBuilder.setLength(0);

                if (hours > 0) {
                    return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
                }
            } catch (Exception ignored) {
            }
            // Also reached when hours is zero: two-digit minutes and seconds with no hour field.
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    @Override
    public int getItemCount() {
        /*Если наш лист не инициализировн или пустой то ноль иначе размер списка*/
        return listItems == null ? 0 : listItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        /*Инфалтер позволяет инициализировать xmal разметку как View*/
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        /*Метод инфалет принимает xml и место - корневой элемент, в котором его
         * следует искать, и флаг-аргумент который указывает присоединяться или нет View к корневому эл*/
        View view = inflater.inflate(R.layout.note_item, parent, false);
        /*Возвращаем нашу разметку в том числе текствью аватарка и прочее*/
        return new UserViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        /*Проверка холдер является его наследником или реализацией*/
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            /*Получаем объект из нашего списка для текущ позиции*/
            try {
                final RecyclerItemNote userListItem = listItems.get(position);
                final String title = userListItem.getTitle();
                userViewHolder.txtTitle.setText(title);
                // getPosition is the note's offset in milliseconds. A null value would fail on
                // unboxing, and that exception lands in the Crashlytics catch below.
                userViewHolder.txtNumberPosition.setText(formatMs(userListItem.getPosition()));

                try {
                    // The list index is stored 0-based and shown 1-based, so listposition 0
                    // displays "1".
                    userViewHolder.txtListNumber.setText(Long.toString((userListItem.getListposition() + 1)).trim());
                } catch (Exception ignored) {
                }

                userViewHolder.imageButton.setOnClickListener(v -> {

                    if (sharedPreferences != null && bookfolder != null && !bookfolder.isEmpty()) {

                        if (sharedPreferences.contains(bookfolder + "_newnotes")) {
                            String lastnotes = sharedPreferences.getString(bookfolder + "_newnotes", "");

                            if (!lastnotes.isEmpty()) {
                                // The note is matched by the pattern it is stored under: title,
                                // "_****_", offset, "_*****_", list index. For title "Intro",
                                // offset 5000 and index 2 this is "Intro_****_5000_*****_2".
                                // replace removes every occurrence and keeps the rest of the
                                // string.
                                String str = title + "_****_" + userListItem.getPosition() + "_*****_" + userListItem.getListposition();

                                lastnotes = lastnotes.replace(str, "");

                                // apply writes asynchronously; the list update below does not wait
                                // for it.
                                sharedPreferences.edit().putString(bookfolder + "_newnotes", lastnotes).apply();
                            }

                        }
                    }


                    try {
                        // Removes by the index captured at bind time.
                        listItems.remove(position);
                    } catch (Exception ignored) {

                    }
                    try {
                        notifyItemRemoved(position);
                    } catch (Exception ignored) {

                    }

                    try {
                        // Rebinding the rows from position onward gives their listeners their new,
                        // shifted indices.
                        notifyItemRangeChanged(position, listItems.size());
                    } catch (Exception ignored) {

                    }
                });

                // Acts only if the manager exists, has a current item, and the note has an offset.
                // The track is selected before play so that the offset applies to the note's
                // track.
                userViewHolder.clicliner.setOnClickListener(v -> {

                    if (playlistManager != null && playlistManager.getCurrentItem() != null) {

                        if (userListItem.getPosition() != null) {
                            /*переходим к треку заметки и играем с её позиции*/
                            try {
                                playlistManager.setCurrentPosition(userListItem.getListposition());
                            } catch (Exception ignored) {
                            }

                            try {
                                playlistManager.play(userListItem.getPosition(), false);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });

            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }
    }

    /*Внутренний класс хранит в себе вью, в которых наш адаптер
     * будет показывать конкретные данные заметки*/
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final ImageButton imageButton;
        public final TextView txtNumberPosition;
        public final TextView txtListNumber;
        public final LinearLayout clicliner;


        /*Записываем из разметки в контсруктор*/
        public UserViewHolder(View itemView) {
            super(itemView);
            imageButton = itemView.findViewById(R.id.imageButton3);
            clicliner = itemView.findViewById(R.id.linernoteplayer);
            txtTitle = itemView.findViewById(R.id.note_item_title);
            txtNumberPosition = itemView.findViewById(R.id.time_number_item);
            txtListNumber = itemView.findViewById(R.id.listposit_number_item);

        }
    }

}
