package com.telnobex.galaxkeyandroid.GroupedListView;

/**
 * Row type for a grouped list, where headers and ordinary rows share one list.
 */
public interface Item {
	/**
	 * Indicates whether the item is a section. If true it will be used as a
	 * header for the following items.
	 */
	public boolean isSeciton();
}
