/*
 * Supplies the body of Google Maps marker info windows, showing the marker's title in bold and its
 * snippet rendered as HTML. It inflates one view at construction and refills and returns it for
 * each marker. The context must be an Activity, because its layout inflater is used.
 */
package com.rentavio.tudlo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class TudloMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private final View v;
	private Context mContext;

	public TudloMapInfoWindowAdapter(Context context) {
		v = ((Activity) context).getLayoutInflater().inflate(
				R.layout.map_infowindow_adapter, null);
		mContext = context;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default window frame, so the map then calls
		// getInfoContents for the inner view.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		TextView tvTitle = v.findViewById(R.id.txtTitle);
		String title = marker.getTitle();
		// Empty titles or snippets clear the previous marker's text, because the view is shared
		// between markers.
		if (title != null && title.length() > 0){
			tvTitle.setText(title);
			tvTitle.setTypeface(Util.boldOpenSans(mContext));
		} else {
			tvTitle.setText(null);
		}
		TextView tvSnippet = v.findViewById(R.id.txtSnippet);
		String snippet = marker.getSnippet();

		if (snippet != null && snippet.length() > 0){
			// The snippet is parsed as HTML, so markup in it is rendered and not shown as plain
			// text.
			tvSnippet.setText(Html.fromHtml(snippet));
			tvSnippet.setTypeface(Util.regularOpenSans(mContext));
		} else {
			tvSnippet.setText(null);
		}
			
		return v;
	}
}
