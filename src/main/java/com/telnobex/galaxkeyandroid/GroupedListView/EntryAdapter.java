/*
 * Feeds a mixed list of section and entry items to a ListView, giving each kind its own view type
 * so recycled views never pass between the two layouts. getItemViewType, isEnabled and getView all
 * ask the item whether it is a section, which keeps the casts of convertView and item in getView
 * matched to each other.
 */
package com.telnobex.galaxkeyandroid.GroupedListView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for a grouped list. Section items are shown as list separators and cannot be
 * clicked; entry items show their title with the subtitle below it when there is one.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	/**
	 * Type values must lie in 0 to getViewTypeCount() - 1, as ListView requires.
	 */
	private static final int TYPE_ENTRY = 0;
	private static final int TYPE_SECTION = 1;

	private ArrayList<Item> items;
	private LayoutInflater vi;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		this.items = items;
		vi = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants; ListView hands back only views of the same
		// type as convertView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSeciton() ? TYPE_SECTION : TYPE_ENTRY;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list call isEnabled for each row, so headers cannot be
		// clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !items.get(position).isSeciton();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);

		if (item.isSeciton()) {
			TextView sectionView = (TextView) convertView;
			if (sectionView == null) {
				sectionView = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
			}
			sectionView.setText(((SectionItem) item).getTitle());
			return sectionView;
		}

		View v = convertView;
		if (v == null) {
			v = vi.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		EntryItem entryItem = (EntryItem) item;
		TextView title = (TextView) v.findViewById(android.R.id.text1);
		TextView subtitle = (TextView) v.findViewById(android.R.id.text2);
		title.setText(entryItem.title);
		subtitle.setText(entryItem.subtitle);
		// Null and empty subtitles both hide the second line, so the row shows only the title
		// instead of a blank line.
		subtitle.setVisibility(TextUtils.isEmpty(entryItem.subtitle) ? View.GONE : View.VISIBLE);
		return v;
	}
}
