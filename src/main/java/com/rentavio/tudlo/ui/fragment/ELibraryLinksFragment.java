/*
 * Lists the strings of the array resource whose id newInstance stores in the arguments, and on tap
 * opens the tapped string as a URI in a viewing app.
 */
package com.rentavio.tudlo.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * One e-library page: the links of a string-array, each opened in the browser on tap.
 */
public class ELibraryLinksFragment extends ListFragment {

	private static final String ARG_LINKS = "links";

	/**
	 * The array id travels in the arguments bundle, so the system can recreate the fragment with
	 * the same list.
	 */
	public static ELibraryLinksFragment newInstance(int linksArrayId) {
		ELibraryLinksFragment fragment = new ELibraryLinksFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LINKS, linksArrayId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireArguments throws for a fragment built without newInstance, since it has no
		// arguments bundle.
		setListAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(requireArguments().getInt(ARG_LINKS))));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) l.getItemAtPosition(position))));
	}
}
