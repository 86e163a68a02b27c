/*
 * Shows one event as a list header (name, time, text, pictures, place, status and an optional map)
 * above its remarks, and lets a signed-in user add one. onCreateView builds the header and its
 * MapView; onViewCreated fills the header from the arguments, attaches it, loads remarks through
 * Volley and wires the send button. Loaded and sent remarks go into mRemarks, which RemarkAdapter
 * reads, each change followed by notifyDataSetChanged.
 */
package com.rentavio.tudlo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.adapter.TudloMapInfoWindowAdapter;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An event's remarks below the event itself (the arguments EventDetailActivity puts), with its
 * place on a map when it has coordinates, and a field to add a remark.
 */
public class Remarks extends ListFragment implements OnMapReadyCallback {
	private static final String FEEDS = "https://api.disaster-feed.example/disaster/1/feeds/";
	private Bundle mArgs;
	private View header;
	private MapView mapView;
	private EditText etRemark;
	/**
	 * Backing list of RemarkAdapter; loadRemarks and sendRemark both append to it in arrival
	 * order.
	 */
	private ArrayList<JSONObject> mRemarks = new ArrayList<JSONObject>();
	private ArrayAdapter<JSONObject> mAdapter;
	private ImageLoader mImageLoader = Rentavio.getImageLoader();
	private SessionManager session;
	private double lat, lng;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The header is inflated without a parent because it goes to the ListView as a header
		// view, not into this fragment's layout.
		header = inflater.inflate(R.layout.tudlo_remarks_header, null);
		mapView = header.findViewById(R.id.map);
		// The MapView gets onCreate with the saved state before any other lifecycle call forwarded
		// to it.
		mapView.onCreate(savedInstanceState);
		return inflater.inflate(R.layout.tudlo_remarks, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mArgs = getArguments();
		session = new SessionManager(getActivity());

		TextView name = header.findViewById(R.id.name);
		name.setText(mArgs.getString("name"));
		name.setTypeface(Util.boldOpenSans(getActivity()));
		((TextView) header.findViewById(R.id.created)).setText(mArgs.getString("created"));
		TextView text = header.findViewById(R.id.text);
		text.setText(mArgs.getString("message"));
		text.setTypeface(Util.regularOpenSans(getActivity()));
		mImageLoader.displayImage(mArgs.getString("userPic"), (ImageView) header.findViewById(R.id.user_pic), Rentavio.getImageOption());
		ImageView reportPic = header.findViewById(R.id.report_pic);
		String image = mArgs.getString("image");
		if (image != null && image.length() > 0) {
			mImageLoader.displayImage(image, reportPic, Rentavio.getEventSingleImageOption());
		} else {
			reportPic.setVisibility(View.GONE);
		}
		if (mArgs.getString("placeName") != null) {
			((TextView) header.findViewById(R.id.location)).setText(mArgs.getString("placeName"));
			((ImageView) header.findViewById(R.id.location_icon)).setImageResource(R.drawable.ic_location);
		}
		((ImageView) header.findViewById(R.id.status)).setImageResource("unverified".equalsIgnoreCase(mArgs.getString("postStatus"))
				? R.drawable.btn_unverified : R.drawable.btn_verified);

		// The coordinates arrive as strings; 0,0 is read as no location, so the map is hidden and
		// never asked to load.
		lat = Double.parseDouble(mArgs.getString("lat"));
		lng = Double.parseDouble(mArgs.getString("lng"));
		if (lat == 0.0 && lng == 0.0) {
			mapView.setVisibility(View.GONE);
		} else {
			// onMapReady runs later and uses the lat and lng stored just above.
			mapView.getMapAsync(this);
		}

		getListView().addHeaderView(header, null, false);
		mAdapter = new RemarkAdapter();
		setListAdapter(mAdapter);

		etRemark = view.findViewById(R.id.etRemark);
		view.findViewById(R.id.btnSendRemark).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendRemark();
			}
		});
		loadRemarks();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Centers the camera on the event at zoom 15 and opens the marker's info window at once,
		// drawn by TudloMapInfoWindowAdapter with the place name as title and the message as
		// snippet.
		LatLng position = new LatLng(lat, lng);
		map.setInfoWindowAdapter(new TudloMapInfoWindowAdapter(getActivity()));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
		map.addMarker(new MarkerOptions().position(position).title(mArgs.getString("placeName"))
				.snippet(mArgs.getString("message"))).showInfoWindow();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The map is destroyed with the view it sits in, since the next onCreateView builds a new
		// header and MapView.
		mapView.onDestroy();
		super.onDestroyView();
	}

	private void loadRemarks() {
		// The request goes on the app-wide Volley queue, which delivers its answers on the main
		// thread, so the list and adapter are changed directly.
		Rentavio.getRequestQueue().add(new JsonArrayRequest(FEEDS + "remarks.json?id=" + mArgs.getString("postId"), new Response.Listener<JSONArray>() {
			public void onResponse(JSONArray response) {
				for (int i = 0; i < response.length(); i++) {
					mRemarks.add(response.optJSONObject(i));
				}
				mAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), R.string.remarks_failed, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** Posts the typed remark (signed in only) and adds the server's remark to the list. */
	private void sendRemark() {
		// A remark needs the session's access token, so a signed-out user is stopped before any
		// request.
		if (!session.isLoggedIn()) {
			Toast.makeText(getActivity(), "Please sign-in first.", Toast.LENGTH_SHORT).show();
			return;
		}
		String message = etRemark.getText().toString().trim();
		// Text of only spaces counts as empty because the message is trimmed first.
		if (message.length() == 0) {
			Toast.makeText(getActivity(), R.string.remark_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", session.getUserDetails().get(SessionManager.KEY_ACCESS_TOKEN));
		params.put("id", mArgs.getString("postId"));
		params.put("message", message);
		// One error listener serves both failed requests and answers that are not JSON, so both
		// show the same toast.
		final Response.ErrorListener failed = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), R.string.remark_failed, Toast.LENGTH_SHORT).show();
			}
		};
		Rentavio.getRequestQueue().add(new StringRequest(Request.Method.POST, FEEDS + "remarks/create.json", new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					// The server's answer, not the typed text, becomes the new row, so it carries
					// the user and created fields RemarkAdapter reads; the field is cleared only
					// after parsing succeeds, so a failed send keeps the typed text.
					mRemarks.add(new JSONObject(response));
					mAdapter.notifyDataSetChanged();
					etRemark.setText("");
				} catch (JSONException e) {
					failed.onErrorResponse(null);
				}
			}
		}, failed) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}

	/** A remark row: the remarker's picture and name, the remark and its time. */
	private class RemarkAdapter extends ArrayAdapter<JSONObject> {
		RemarkAdapter() {
			super(getActivity(), 0, mRemarks);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Rows are reused when the ListView hands one back, so every field is set on each
			// call.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.tudlo_remarks_row, parent, false);
			JSONObject remark = getItem(pos);
			JSONObject user = remark.optJSONObject("user");
			((TextView) row.findViewById(R.id.name)).setText(user.optString("first_name") + " " + user.optString("last_name"));
			((TextView) row.findViewById(R.id.text)).setText(remark.optString("text"));
			String created = remark.optString("created");
			// When the created value cannot be parsed, the raw string is shown as it came.
			try {
				created = Util.makeReadableTimeFormat(created);
			} catch (ParseException e) {
			}
			((TextView) row.findViewById(R.id.created)).setText(created);
			mImageLoader.displayImage(user.optString("profile_image_url"), (ImageView) row.findViewById(R.id.user_pic), Rentavio.getImageOption());
			return row;
		}
	}
}
