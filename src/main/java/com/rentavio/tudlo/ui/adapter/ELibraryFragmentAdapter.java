/*
 * Supplies a three-tab pager. Each position maps to a title in CONTENT and a links array in LINKS
 * at the same index, so both arrays must keep the same length and order.
 */
package com.rentavio.tudlo.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.fragment.ELibraryLinksFragment;

/**
 * Tab titles, in display order.
 * Each title's page lists the links of its string-array (ELibraryLinksFragment).
 */
public class ELibraryFragmentAdapter extends FragmentPagerAdapter {
	protected static final String[] CONTENT = new String[] { "Websites",
			"Ebooks", "Videos" };

	private static final int[] LINKS = { R.array.elibrary_websites, R.array.elibrary_ebooks,
			R.array.elibrary_videos };

	public ELibraryFragmentAdapter(FragmentManager fm) {
		// Only the visible page is moved to resumed; the other pages created by the pager stay at
		// most started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when the manager holds no fragment for the position
		// yet.
		return ELibraryLinksFragment.newInstance(LINKS[position]);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position];
	}
}
