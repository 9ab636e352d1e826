/*
 * Shows folder names as list rows, each with a tinted folder icon and a background that alternates
 * between even and odd positions. Rows are recycled through a ViewHolder kept in the view's tag,
 * so findViewById runs only when a row is first inflated.
 */
package com.lanvedex.app.custompref;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvedex.app.R;

import java.util.ArrayList;

public class ArrayAdapterDirectory extends ArrayAdapter<String> {


    public final Context mContext;
    public final int mResource;
    public final ArrayList<String> mList;

    public ArrayAdapterDirectory(Context context, int resource, ArrayList<String> list) {
        super(context, resource, list);
        mContext = context;
        mList = list;
        mResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // mContext must be an Activity, or this cast throws.
            convertView = ((Activity) mContext).getLayoutInflater()
                    .inflate(mResource, null);
            viewHolder = new ViewHolder();

            viewHolder.object = convertView.findViewById(R.id.dirObject);
            viewHolder.image = convertView.findViewById(R.id.dirIcon);
            viewHolder.text = convertView.findViewById(R.id.dirText);

            convertView.setTag(viewHolder);

        }

        // Reads the holder for both new and recycled rows.
        viewHolder = (ViewHolder) convertView.getTag();

        // Both branches set a colour, so a recycled row never keeps the shade from its previous
        // position.
        if (position % 2 == 0) {
            viewHolder.object.setBackgroundColor(Color.parseColor("#10121212"));
        } else {
            viewHolder.object.setBackgroundColor(Color.TRANSPARENT);
        }

        viewHolder.text.setText(mList.get(position));
        viewHolder.image.setImageResource(R.drawable.ic_folder);
        viewHolder.image.setColorFilter(Color.parseColor("#FF545454"));

        return convertView;

    }

    @SuppressWarnings("ALL")
    static class ViewHolder {
        public LinearLayout object;
        public ImageView image;
        public TextView text;
    }
}
