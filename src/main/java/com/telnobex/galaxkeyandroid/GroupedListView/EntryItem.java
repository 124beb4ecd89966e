/*
 * Immutable two-line row whose false isSeciton makes EntryAdapter draw it as a clickable entry
 * rather than a header.
 */
package com.telnobex.galaxkeyandroid.GroupedListView;

/**
 * Ordinary row of a grouped list: a title and a subtitle (which may be empty).
 */
public class EntryItem implements Item {

	public final String title;
	public final String subtitle;

	public EntryItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public boolean isSeciton() {
		return false;
	}
}
