package com.rentavio.tudlo.ui.adapter;

/**
 * Tab titles, in display order.
 */
public class ELibraryFragmentAdapter {
	protected static final String[] CONTENT = new String[] { "Websites",
			"Ebooks", "Videos" };
}
