/*
 * Shows a list of MultipleSelectionItem rows, each a title and a checkbox. Each checkbox change is
 * written back into the item's bSelect, so the list given to the constructor carries the user's
 * selection. Rows are recycled: a ViewHolder kept in the row's tag caches the two views, and the
 * checkbox's own tag points at the item the row currently shows.
 */
package com.telnobex.galaxkeyandroid.MultipleSelectionList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.R;

import java.util.ArrayList;

public class MultipleSelectionListAdapter extends ArrayAdapter<MultipleSelectionItem> {

    Context context;
    ArrayList<MultipleSelectionItem> multiSelectionList;
    private LayoutInflater li;

    public MultipleSelectionListAdapter(Context mContext, ArrayList<MultipleSelectionItem> multiSelectionList) {
        super(mContext, 0, multiSelectionList);

        this.context = mContext;
        this.multiSelectionList = multiSelectionList;
        this.li = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the current item
        final MultipleSelectionItem item = multiSelectionList.get(position);
        ViewHolder holder = null;
        View v = convertView;
        // Make sure we have a view to work with (may have been given null)
        if (v == null) {
            v = li.inflate(R.layout.list_item_multiselection, null);

            holder = new ViewHolder();
            holder.textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            holder.checkBoxIsSelect = (CheckBox) v.findViewById(R.id.checkBoxIsSelected);

            v.setTag(holder);

            // Update the selection state of the item bound to the checkbox
            holder.checkBoxIsSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MultipleSelectionItem element = (MultipleSelectionItem) buttonView.getTag();
                    element.bSelect = isChecked;
                }
            });

        } else {

            holder = (ViewHolder) v.getTag();
        }

        holder.textViewTitle.setText(item.title);
        // The tag must be set before setChecked. setChecked can fire the listener, and with the
        // old tag still in place it would copy the new item's state into the item the row showed
        // before.
        holder.checkBoxIsSelect.setTag(item);
        holder.checkBoxIsSelect.setChecked(item.bSelect);


        return v;
    }


    private class ViewHolder {
        CheckBox checkBoxIsSelect;
        TextView textViewTitle;

    }

}
