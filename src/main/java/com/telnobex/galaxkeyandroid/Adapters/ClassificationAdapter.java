/*
 * Binds a list of pojo_Classification to a spinner. ArrayAdapter inflates both the closed view and
 * each drop-down row from the platform's simple spinner layouts, and fnSetName then overwrites the
 * row text with the entry's name.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;

import java.util.ArrayList;

/**
 * Spinner rows for the email classifications, one per entry, showing its name. The list is held
 * by reference, so notifyDataSetChanged shows later edits of it.
 */
public class ClassificationAdapter extends ArrayAdapter<pojo_Classification> {

    public ClassificationAdapter(Context context, ArrayList<pojo_Classification> classifications) {
        super(context, android.R.layout.simple_spinner_item, classifications);
        // The closed spinner uses simple_spinner_item and the open list uses
        // simple_spinner_dropdown_item. Both are single TextViews, which fnSetName relies on when
        // it casts the row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return fnSetName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return fnSetName(position, super.getDropDownView(position, convertView, parent));
    }

    // ArrayAdapter writes toString() into the row; the name replaces it
    private View fnSetName(int position, View row) {
        // A null entry shows as an empty row rather than throwing.
        pojo_Classification classification = getItem(position);
        ((TextView) row).setText(classification != null ? classification.getStrName() : "");
        return row;
    }
}
