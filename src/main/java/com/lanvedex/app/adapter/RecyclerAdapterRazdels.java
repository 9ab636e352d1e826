/*
 * Shows a list of section rows, each tinted with one background colour, and opens whichever row is
 * tapped. setSample swaps in a new list and redraws. A tap on a row with a non-blank URL goes to
 * selectHref. Two specific store-page URLs are opened in the device's store app through a
 * "market:" intent, falling back to an http store link if no activity handles it. Any other URL
 * pushes a detailFragment into R.id.fragment_first with href, title and razdel arguments.
 */
package com.lanvedex.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.lanvedex.app.R;
import com.lanvedex.app.fragment.detailFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterRazdels extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * ARGB colour applied as the background of every row's RelativeLayout.
     */
    public int color;
    /*в этой переменной будут храниться акутальные список данных для отображения*/

    public List<RecyclerItem> listItems;

    /**
     * во фрейм лаяут я буду заменя текущи фрагмент на дочерни
     * точнее заменять люббые фрагменты во фрейм лэйаут*
     */
    public final FragmentManager fragmentManager;

    /**
     * Needed only to start the store intents. When it is null, store URLs fall through to the
     * detailFragment branch.
     */
    public FragmentActivity fragmentActivity;

    public RecyclerAdapterRazdels(FragmentManager fragmentManager,
                            int color, FragmentActivity fragment) {
        this.fragmentManager = fragmentManager;

        // The immutable empty list keeps the count at 0 until setSample supplies data.
        listItems = Collections.emptyList();
        this.color = color;
        fragmentActivity = fragment;
    }

    /**
     * The only caller passes the row title as both title and razdel, so the detail fragment
     * receives the same text under both keys.
     */
    private void selectHref(String href, String title, String razdel) {

            // href must equal the whole store URL exactly; anything else, even the same link with
            // extra parameters, opens the detail screen.
            if ((fragmentActivity != null & !TextUtils.isEmpty(href) &&href.equals("https://play.google.com/store/apps/details?id=org.radio.app"))) {

                Uri uri = Uri.parse("market://details?id=org.radio.app");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get just
                // the other two flags. NO_HISTORY drops the store screen from the task once the
                // user leaves it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }

                try {
                    // With no store app, startActivity throws and the catch retries with the web
                    // URL. A failure of that second call is not caught here.
                    fragmentActivity.startActivity(intent);
                } catch (Exception ignored2) {

                    Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=org.radio.app"));
                    fragmentActivity.startActivity(intent3);

                }

            } else if ((fragmentActivity != null & !TextUtils.isEmpty(href) && href.equals("https://play.google.com/store/apps/details?id=com.lanvedex.play"))) {


                // The same market-then-web sequence as above, for the second store URL.
                Uri uri = Uri.parse("market://details?id=com.lanvedex.play");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }

                try {
                    fragmentActivity.startActivity(intent);
                } catch (Exception ignored2) {

                    Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanvedex.play"));
                    fragmentActivity.startActivity(intent3);

                }
            } else {
                Bundle args = new Bundle();

                args.putString("href", href);
                args.putString("title", title);
                args.putString("razdel", razdel);

                /*Устанвливаем в качестве фрагмети нашу разметку с виджетами*/
                Fragment fragment = new detailFragment();
                fragment.setArguments(args);

                // The back-stack name "detail" lets Back return to this list.
                // commitAllowingStateLoss does not throw if state was already saved.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_first, fragment)
                        .addToBackStack("detail")
                        .commitAllowingStateLoss();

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
        View view = inflater.inflate(R.layout.razdel_item, parent, false);
        /*Возвращаем нашу разметку в том числе текствью аватарка и прочее*/
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            /*Проверка холдер является его наследником или реализацией*/
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            /*Получаем объект из нашего списка для текущ позиции*/
            try {
                final RecyclerItem userListItem = listItems.get(position);
                final String title = userListItem.getTitle();

                userViewHolder.txtTitle.setText(title);

                try {
                    // setBackgroundColor replaces any background drawable from razdel_item with a
                    // flat colour.
                    userViewHolder.relativeLayout.setBackgroundColor(color);
                } catch (Exception ignored) {
                }

                userViewHolder.relativeLayout.setOnClickListener(v -> {
                    // Blank or whitespace-only URLs ignore the tap; selectHref receives the
                    // untrimmed URL.
                    if (!userListItem.getUrl().trim().isEmpty() && !userListItem.getUrl().trim().equals("")) {
                        selectHref(userListItem.getUrl(), userListItem.getTitle(), userListItem.getTitle());
                    }
                });

            } catch (Exception e) {
                // Failures while binding are sent to Crashlytics, and the row stays partly bound.
                Crashlytics.logException(e);
            }

        }
    }

    /*Внутренний класс хранит в себе вью, в которых наш адаптер
     * будет показывать конкретные данные раздела*/
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final RelativeLayout relativeLayout;


        /*записываем из разметки в контсруктор*/
        public UserViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.razdel_item_title);
            relativeLayout = itemView.findViewById(R.id.razdleliner);

        }
    }

    /**
     * Keeps the caller's list reference and rebinds every row.
     */
    public void setSample(List<RecyclerItem> listItem) {
        this.listItems = listItem;
        notifyDataSetChanged();
    }
}
