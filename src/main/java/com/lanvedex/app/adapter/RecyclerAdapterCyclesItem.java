/*
 * Shows a list of RecyclerItem rows. Rows whose URL starts with "http" are tappable links; the
 * other rows are styled as headings or numbered entries, depending on keywords in their titles.
 * setListItems replaces the rows, together with two parallel lists of titles and hrefs, and
 * redraws everything. Tapping a link row calls selectHref. It shows the activity's interstitial ad
 * if one is loaded, then swaps an AudioPlayerTestNew fragment into R.id.fragment_first and passes
 * it the row's id, href and title. The two lists are added only when both are non-empty.
 */
package com.lanvedex.app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerAdapterCyclesItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /*в этой переменной будут храниться акутальные список данных для отображения*/

    public List<RecyclerItem> listItems;
    /**
     * Parallel to arrayTitle. Both lists are forwarded to the player only when each is non-null
     * and non-empty, and setListItems replaces the references instead of copying them.
     */
    public ArrayList<String> arrayHref;
    public ArrayList<String> arrayTitle;

    /*во фрейм лаяут я буду заменя текущи фрагмент на дочерни
    * точнее заменять люббые фрагменты во фрейм лэйаут*/
    public final FragmentManager fragmentManager;

    /**
     * The ad is used only when fragment is a MainActivity. For any other type the cast throws, the
     * exception is swallowed, and mInterstitialAd keeps its default null, so no ad is ever shown.
     */
    public RecyclerAdapterCyclesItem(FragmentManager fragmentManager,
                               FragmentActivity fragment) {
        this.fragmentManager = fragmentManager;

        // The immutable empty list makes getItemCount report 0, so nothing is bound until
        // setListItems supplies a real list.
        listItems = Collections.emptyList();

        arrayHref = new ArrayList<>();
        arrayTitle = new ArrayList<>();
        try {
            mInterstitialAd = ((MainActivity) fragment).getmInterstitialAd();
        } catch (Exception ignored) {
        }
    }

    //////////////////////////////////////////реклама межстраничная
    public InterstitialAd mInterstitialAd;


    /**
     * Called only from the click listener of link rows. razdel receives the row id, which the
     * player gets under the key "id".
     */
    @SuppressLint("InflateParams")
    private void selectHref(String razdel, String href, String title) {

        if (mInterstitialAd != null) {

            // An ad that has not finished loading is skipped silently; the navigation below
            // happens either way.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

        Bundle args = new Bundle();
        args.putBoolean("bookseria", true);
        args.putString("href", href);
        args.putString("title", title);
        args.putString("id", razdel);

        // The "cykly" flag and both lists go out only when both lists have content. Otherwise the
        // player gets just bookseria, href, title and id.
        if (arrayTitle != null && !arrayTitle.isEmpty()) {
            if (arrayHref != null && !arrayHref.isEmpty()) {
                args.putBoolean("cykly", true);
                args.putStringArrayList("arrayTitle", arrayTitle);
                args.putStringArrayList("arrayHref", arrayHref);
            }
        }
        /*устанвливаем в качестве фрагмети нашу разметку с виджетами*/
        Fragment fragmentDetail = new AudioPlayerTestNew();
        fragmentDetail.setArguments(args);
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state.
        // The back-stack entry lets Back return to this list.
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_first, fragmentDetail)
                .addToBackStack("booksPlayer_new")
                .commitAllowingStateLoss();

    }

    @Override
    public int getItemCount() {
        /*если наш лист не инициализировн или пустой то ноль иначе размер списка*/
        return listItems == null ? 0 : listItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        /*инфалтер позволяет инициализировать xmal разметку как View*/
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        /*метод инфалет принимает xml и место - корневой элемент, в котором его
         * следует искать, и флаг-аргумент который указывает присоединяться или нет View к корневому эл*/
        View view = inflater.inflate(R.layout.cyle_item, parent, false);
        /*возвращаем нашу разметку в том числе текствью аватарка и прочее*/
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        // A recycled holder may still carry the click of an earlier link row.
        userViewHolder.relativeLayout.setOnClickListener(null);
        /*Получаем объект из нашего списка для текущ позиции*/
        try {

            final RecyclerItem userListItem = listItems.get(position);
            String title = userListItem.getTitle();
            final String href = userListItem.getUrl();
            String id;

            // If reading the id fails, it falls back to an empty string so the row can still be
            // shown and clicked.
            try {
                id = userListItem.getId();
            } catch (Exception ignored) {
                id = "";
            }


            // A null or empty title leaves the recycled holder's earlier text and style, with no
            // click listener.
            if (title == null || title.isEmpty()) {
                return;
            }

            userViewHolder.txtTitle.setText(title);

            // Only URLs beginning with "http" make a row clickable; "https" URLs also match this
            // prefix.
            if (href != null && !href.isEmpty() && href.startsWith("http")) {
                /*на экране номер с названием, в плеер уходит исходное название*/
                final String numberedTitle = position + ") " + title;

                userViewHolder.txtTitle.setText(numberedTitle);
                userViewHolder.txtTitle.setTextSize(16);
                userViewHolder.txtTitle.setTextColor(Color.BLUE);
                try {
                    userViewHolder.txtTitle.setShadowLayer(3, 0, 0, Color.BLACK);
                } catch (Exception ignored) {
                }

                // id is reassigned in the try/catch above, and a lambda may capture only
                // effectively final variables, hence the copies.
                final String finalId = id;
                final String finalTitle = title;
                final String finalHref = href;
                userViewHolder.relativeLayout.setOnClickListener(v -> selectHref(finalId, finalHref, finalTitle));

                return;
            }
            // Non-link titles containing a colon count as ready-made headings. They are centred,
            // white and 16sp, with the text left as is.
            if (title.contains(":")) {

                userViewHolder.txtTitle.setGravity(Gravity.CENTER);
                userViewHolder.txtTitle.setTextColor(Color.WHITE);
                userViewHolder.txtTitle.setTextSize(16);
                try {
                    userViewHolder.txtTitle.setShadowLayer(3, 0, 0, Color.BLACK);
                } catch (Exception ignored) {
                }
                return;
            }

            // Titles with neither keyword become numbered entries; for example, position 5 with
            // "Story" gives "5) Story" at 14sp. A title with only one of the two keywords matches
            // neither branch and keeps just the plain text set above.
            if (!title.toLowerCase().contains("цикл")
                    && !title.toLowerCase().contains("\u0441\u0435\u0440\u0438\u044f")) {

                title = position + ") " + title;
                userViewHolder.txtTitle.setText(title);
                userViewHolder.txtTitle.setTextSize(14);
                userViewHolder.txtTitle.setTextColor(Color.WHITE);
                try {
                    userViewHolder.txtTitle.setShadowLayer(3, 0, 0, Color.BLACK);
                } catch (Exception ignored) {
                }
            } else if (title.toLowerCase().contains("цикл")
                    && title.toLowerCase().contains("\u0441\u0435\u0440\u0438\u044f")) {

                // Both keywords mark a heading, and ": " is appended, so "X" becomes "X: ".
                if (!title.contains(":")) {
                    title = title + ": ";
                } else {
                    return;
                }
                userViewHolder.txtTitle.setText(title);
                userViewHolder.txtTitle.setTextSize(16);
                userViewHolder.txtTitle.setTextColor(Color.WHITE);
                userViewHolder.txtTitle.setGravity(Gravity.CENTER);
                try {
                    userViewHolder.txtTitle.setShadowLayer(3, 0, 0, Color.BLACK);
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            // An exception anywhere in binding is sent to Crashlytics, and the row stays partly
            // bound instead of crashing the list.
            Crashlytics.logException(e);
        }
    }

    /*Внутренний класс хранит в себе вью, в которых наш адаптер
     * будет показывать конкретные данные элемента*/
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final RelativeLayout relativeLayout;


        /*записываем из разметки в контсруктор*/
        public UserViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.cycle_item_title);
            relativeLayout = itemView.findViewById(R.id.cycleliner);

        }
    }

    /**
     * The adapter keeps the caller's lists, not copies. notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setListItems(List<RecyclerItem> items, ArrayList<String> arrayTitle, ArrayList<String> arrayHref) {
        this.listItems = items;
        this.arrayHref = arrayHref;
        this.arrayTitle = arrayTitle;
        notifyDataSetChanged();
    }
}
