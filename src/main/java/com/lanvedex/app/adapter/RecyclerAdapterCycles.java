/*
 * RecyclerView adapter that shows one title row per RecyclerItem and, on a tap, opens
 * spisok_cycle_item for that item's URL in the fragment_first container. setListItems swaps the
 * whole list and redraws it, and each row's background shade depends on its position.
 */
package com.lanvedex.app.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.R;
import com.lanvedex.app.fragment.spisok_cycle_item;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterCycles extends RecyclerView.Adapter<RecyclerView.ViewHolder> {





    public List<RecyclerItem> listItems;

    public final FragmentManager fragmentManager;


    /**
     * Passes href and title as arguments and adds the transaction to the back stack under spisok_,
     * so Back returns to this list.
     */
    private void selectHref(String href,String text){

        Fragment newFragment =new spisok_cycle_item();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("title",text);
        newFragment.setArguments(args);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first,  newFragment)
                .addToBackStack("spisok_")
                .commitAllowingStateLoss();

    }




    /**
     * Replaces the list and redraws every row; a null list shows no rows.
     */
    public void setListItems(List<RecyclerItem> listItem) {
        this.listItems = listItem;
        notifyDataSetChanged();
    }

    public RecyclerAdapterCycles(FragmentManager fragmentManager) {

        this.fragmentManager=fragmentManager;
        listItems= Collections.emptyList();

    }







    @Override
    public int getItemCount() {

        // A null list from setListItems counts as empty.
        return listItems==null?0:listItems.size();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cyle_item, parent, false);
        return new UserViewHolder(layoutView);

    }







    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {




            try {

                final  RecyclerItem recyclerItem= listItems.get(position);




                String name = recyclerItem.getTitle();




                // Setting title and its properties
                ((UserViewHolder)holder).txtTitle.setText(name);

                // The green channel grows with the position. Example: row 0 gets rgb(51, 54, 73)
                // and row 10 gets rgb(51, 64, 73), a slightly greener shade on each row down the
                // list.
                try{
                    ((UserViewHolder) holder).relativeLayout.setBackgroundColor( Color.rgb(51, 54+position, 73));
                }catch (Exception ex){

                }


                try {
                    ((UserViewHolder)holder).relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on an item whose URL is blank or only whitespace is ignored.
                            if (!recyclerItem.getUrl().trim().isEmpty()) {
                                selectHref(recyclerItem.getUrl(),recyclerItem.getTitle());
                            }
                        }
                    });
                } catch (Exception e) {

                    try {
                        Crashlytics.logException(e);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }


                }
            } catch (Exception ex) {

                // Failures while binding are logged and the row keeps whatever it showed before.
                Crashlytics.logException(ex);


            }
        }

    }


    /**
     * Holds the title text and the row layout that takes the background color and the click
     * listener.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final  RelativeLayout relativeLayout;

        public UserViewHolder(View itemView) {
            super(itemView);
            txtTitle =  itemView.findViewById(R.id.cycle_item_title);
            relativeLayout =  itemView.findViewById(R.id.cycleliner);


        }
    }




}
