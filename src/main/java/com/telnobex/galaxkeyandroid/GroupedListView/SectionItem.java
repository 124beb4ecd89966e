/*
 * Immutable header row whose true isSeciton makes EntryAdapter draw getTitle as a disabled list
 * separator.
 */
package com.telnobex.galaxkeyandroid.GroupedListView;

/**
 * Header row of a grouped list; the entries after it, up to the next header, belong to it.
 */
public class SectionItem implements Item {

	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSeciton() {
		return true;
	}
}
