/*
 * RecyclerView adapter for a flat list in which type 0 rows are headers and type 1 rows are links,
 * and the links that follow a header belong to it. Tapping a header or its toggle moves those
 * links into the header's invisibleChildren and out of the shown list; a second tap puts them
 * back. getFilter narrows the shown list to matching items. Tapping a link opens detailFragment
 * for its URL in the fragment_first container. data is the list given to setSample, and
 * dataFiltred is what the list shows and what folding edits.
 */
package com.lanvedex.app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.R;
import com.lanvedex.app.fragment.detailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MyExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements Filterable {




    /**
     * Used to swap detailFragment into the container when a link is tapped.
     */
    public final FragmentManager fragmentManager;

    /**
     * List given to setSample; filtering reads it but never writes to it.
     */
    public List<Item> data = Collections.emptyList();
    /**
     * Same object as data after setSample or an empty query, so folding then removes rows from
     * data too; a non-empty query gives it a separate list.
     */
    public List<Item> dataFiltred = data;


    /**
     * One row: type 0 is a header, type 1 a link. invisibleChildren is null while the header is
     * expanded and holds its removed links while it is folded.
     */
    public static class Item {
        public final int type;
        public final String text;
        public final String url;
        public List<Item> invisibleChildren;

        public Item(int type, String text, String url) {
            this.type = type;
            this.text = text;
            this.url = url;
        }
    }

    /**
     * refferalItem is the item last bound; the click handlers find its current position with
     * indexOf, since positions shift when other headers fold.
     */
    static class ListHeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView header_title;
        public final ImageView btn_expand_toggle;

        public Item refferalItem;

        public ListHeaderViewHolder(View itemView) {
            super(itemView);
            header_title = itemView.findViewById(R.id.header_title);
            btn_expand_toggle = itemView.findViewById(R.id.btn_expand_toggle);
        }
    }

    /**
     * Link row holder; only the title text and its click listener are bound.
     */
    static class ListHeaderItemHolder extends RecyclerView.ViewHolder {

        public final TextView item_title;

        public Item refferalItem;

        public ListHeaderItemHolder(View itemView) {
            super(itemView);
            item_title = itemView.findViewById(R.id.itemlistspisok);

        }
    }

    public MyExpandableListAdapter(FragmentManager fragmentManager) {
        this.fragmentManager= fragmentManager;

    }

    /**
     * Passes href, title and an empty razdel, and adds the transaction to the back stack.
     * commitAllowingStateLoss lets the commit run even after the activity has saved its state, but
     * then the transaction is not in that saved state.
     */
    private void selectHref(String title,String href){

        Fragment newFragment =new detailFragment();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("title", title);
        args.putString("razdel", "");
        newFragment.setArguments(args);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first,  newFragment)
                .addToBackStack("detail")
                .commitAllowingStateLoss();

    }



    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {

                // Case-insensitive substring match on text, applied to headers and items alike. An
                // empty query restores the full list. dataFiltred, which the list reads, changes
                // only in publishResults, on the UI thread.
                String charString = charSequence.toString();
                List<Item> result;

                if (charString.isEmpty()) {

                    result =data;

                } else {

                    List<Item> filteredList = new ArrayList<>();

                    for (Item row : data) {

                        // Example: query "Ab" matches text "cabin", since both sides are
                        // lower-cased. A header whose own text does not match is dropped, while
                        // its matching links stay.
                        if (row.text.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;



                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The instanceof check guards the unchecked cast; notifyDataSetChanged redraws
                // every row because the new list may differ anywhere.
                if (filterResults.values instanceof List) {

                    try {
                        dataFiltred = (List<Item>) filterResults.values;
                    } catch (Exception e) {

                    }

                    try {
                        notifyDataSetChanged();
                    }
                    catch (Exception e) {

                    }


                }


            }
        };
    }



    @Override
    public int getItemCount() {

        // A null list gives 0 through the catch.
        try{
        return dataFiltred.size();
        } catch (Exception e){}
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        try {
            // The item's type is the view type, so headers and links get separate holders; a
            // position out of range falls back to 0.
            return dataFiltred.get(position).type;
        } catch (Exception ex) {

        }
        return 0;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates the header layout; any other type inflates the link layout.
        if (viewType == 0) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
            return new ListHeaderViewHolder(layoutView);
        } else {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
            return new ListHeaderItemHolder(layoutView);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final   RecyclerView.ViewHolder holder, int position) {
        try {


            // Any exception while binding, such as a holder whose class does not match the item
            // type, is swallowed and the row keeps its old content.
            final  Item item = dataFiltred.get(position);
            switch (item.type) {
                case 0: {
                    final    ListHeaderViewHolder headerViewHolder = (ListHeaderViewHolder) holder;
                    headerViewHolder.refferalItem = item;
                    headerViewHolder.header_title.setText(item.text);

                    // Close icon while expanded (invisibleChildren null), open icon while folded.
                    headerViewHolder.btn_expand_toggle.setImageResource(item.invisibleChildren == null
                            ? R.drawable.ic_action_close_opisanie : R.drawable.ic_action_open_opisanie);
                    // The title and the toggle get identical handlers. They are set on every bind
                    // and capture this item, so a reused holder acts on the item it now shows.
                    headerViewHolder.header_title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.invisibleChildren == null) {
                                item.invisibleChildren = new ArrayList<>();



                                int countSkryto=0;

                                // Example: in [H1, L1, L2, H2], pos is 0. The loop removes L1 and
                                // then L2, each taken from index 1, stops at H2 because its type
                                // is 0, and reports 2 rows removed at position 1.
                                int pos = dataFiltred.indexOf(headerViewHolder.refferalItem);
                                // The size check ends the loop when the last header's links run to
                                // the end of the list.
                                while (dataFiltred.size() > pos + 1 && dataFiltred.get(pos + 1).type == 1) {
                                    item.invisibleChildren.add(dataFiltred.remove(pos + 1));
                                    countSkryto++;
                                }
                                notifyItemRangeRemoved(pos + 1, countSkryto);
                                headerViewHolder.btn_expand_toggle.setImageResource(R.drawable.ic_action_open_opisanie);


                            } else {
                                // Links go back right after the header in their saved order; index
                                // - pos - 1 counts only those actually inserted, so the insert
                                // notice matches the list.
                                int pos = dataFiltred.indexOf(headerViewHolder.refferalItem);
                                int index = pos + 1;


                                // Children still in the list, as after folding under a filter
                                // that was cleared since, are not added a second time.
                                for (Item i : item.invisibleChildren) {
                                    if (!dataFiltred.contains(i)) {
                                        dataFiltred.add(index, i);
                                        index++;
                                    }
                                }
                                notifyItemRangeInserted(pos + 1, index - pos - 1);
                                headerViewHolder.btn_expand_toggle.setImageResource(R.drawable.ic_action_close_opisanie);
                                // Null marks the header as expanded again.
                                item.invisibleChildren = null;



                            }
                        }
                    });
                    headerViewHolder.btn_expand_toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same fold and unfold steps as the title handler above; a change to
                            // one must be made in both.
                            if (item.invisibleChildren == null) {
                                item.invisibleChildren = new ArrayList<>();



                                int countSkryto=0;

                                int pos = dataFiltred.indexOf(headerViewHolder.refferalItem);
                                while (dataFiltred.size() > pos + 1 && dataFiltred.get(pos + 1).type == 1) {
                                    item.invisibleChildren.add(dataFiltred.remove(pos + 1));
                                    countSkryto++;
                                }
                                notifyItemRangeRemoved(pos + 1, countSkryto);
                                headerViewHolder.btn_expand_toggle.setImageResource(R.drawable.ic_action_open_opisanie);

                            } else {
                                int pos = dataFiltred.indexOf(headerViewHolder.refferalItem);
                                int index = pos + 1;
                                for (Item i : item.invisibleChildren) {
                                    if (!dataFiltred.contains(i)) {
                                        dataFiltred.add(index, i);
                                        index++;
                                    }
                                }
                                notifyItemRangeInserted(pos + 1, index - pos - 1);
                                headerViewHolder.btn_expand_toggle.setImageResource(R.drawable.ic_action_close_opisanie);
                                item.invisibleChildren = null;


                            }
                        }
                    });
                    break;
                }

                // Tapping a link opens its detail page, with the link text as the title.
                case 1: {
                    final    ListHeaderItemHolder itemViewHolder = (ListHeaderItemHolder) holder;
                    itemViewHolder.refferalItem = item;
                    itemViewHolder.item_title.setText(item.text);
                    itemViewHolder.item_title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectHref(item.text,item.url);
                        }
                    });
                    break;
                }
            }

        } catch (Exception ex) {

        }
    }


    /**
     * Shows the new list itself, which clears any filter. New items start expanded unless the
     * caller set invisibleChildren.
     */
    public void setSample(List<Item> list) {
        data = list;
        dataFiltred = data;
        notifyDataSetChanged();;

    }


}
