/*
 * Shows a paged, pull-to-refresh list of feed events fetched with Volley and parsed into EventItem
 * objects in mEntries, which backs the list adapter. onActivityCreated sets up the list, footer,
 * scroll listener and adapter, and onResume reads the feed type that loadPage depends on. The
 * scroll listener calls loadPage for older pages, and a swipe on the "all" feed loads newer ones.
 * The "nearby" feed sends one request based on the device location. Both kinds of response pass
 * through parseEvents, which moves the paging cursors, sets toLoadMore and stops the spinners,
 * while appendToListView parses a single event in the background and puts it at the top.
 */
package com.rentavio.tudlo.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.EventItem;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.adapter.EventArrayAdapter;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.GPSTracker;
import com.rentavio.tudlo.util.Push;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFragment extends ListFragment {
    /**
     * Holds the URL that loadPage built for the most recent request.
     */
    private String url;
    /**
     * Set from the "type" argument. "nearby" and "all" select special behaviour, and any other
     * value is placed directly into the feed path.
     */
    private String feed;
    /**
     * Footer row whose progressBar is hidden once toLoadMore turns false.
     */
    private View footerView;
    private ListView mLvEvent;

    private ArrayList<EventItem> mEntries;
    private ImageLoader mImageLoader = Rentavio.getImageLoader();
    private EventArrayAdapter mAdapter;
    private GPSTracker oGps;
    private SwipeRefreshLayout swipeContainer;
    /**
     * These are static, so every instance of the fragment shares the coordinates. They are
     * overwritten from GPS before each nearby request.
     */
    private static String latitude = "14.6", longitude = "120.98";
    /**
     * since_id is the newest id seen and is used for refreshes. max_id is the last id of the
     * latest older page. Both go through Integer.parseInt, so event ids must fit in an int.
     */
    private int since_id = 0, max_id = 0;
    /**
     * Cleared after a nearby load or after a short older page. Once false, scrolling requests no
     * further pages.
     */
    private boolean toLoadMore = true;
    private EndlessScrollListener mScrollListener;
    /**
     * firstLoad picks the loading message and the no-network screen, and it marks the next parsed
     * item as the source of since_id. mToLoadLatest is true only during a refresh.
     */
    public boolean firstLoad = true, mToLoadLatest = false;
    private LinearLayout progressBar;
    /**
     * The container passed to onCreateView. The loader and the swipe layout are looked up in it
     * rather than in the returned view.
     */
    private ViewGroup myViewGroup;

    RequestQueue queue;
    SessionManager session;
    /**
     * Remains null unless the session is logged in.
     */
    private String accessToken = null;

    /**
     * The list is created here so it exists before any adapter wraps it.
     */
    public EventFragment () {
        mEntries = new ArrayList<EventItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myViewGroup = container;
        // Inflated without a parent, so the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.fragment_event, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When offline, only the no-network screen is shown and none of the setup below runs, so
        // queue, session and the list wiring stay null.
        if (!Util.isOnline(getActivity())) {
            ((MainActivity) getActivity()).showNoNetwork(true);
        }
        else {
            queue = Rentavio.getRequestQueue();
            session = new SessionManager(getActivity());

            if (session.isLoggedIn()) {
                HashMap<String, String> user = session.getUserDetails();
                accessToken = user.get("access_token");
            }

            progressBar = myViewGroup.findViewById(R.id.event_loader);

            swipeContainer = myViewGroup.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onRefreshStarted();
                }
            });

            swipeContainer.setColorSchemeResources(R.color.left_drawer_item_pressed,
                    R.color.colorPrimaryDark,
                    R.color.colorAccent,
                    android.R.color.holo_red_light);

            // The loader stays visible until parseEvents hides it.
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);

            mLvEvent = getListView();
            PauseOnScrollListener oPauselistener = new PauseOnScrollListener(mImageLoader, false, true);
            mLvEvent.setOnScrollListener(oPauselistener);
            // The footer is added before setAdapter, which older ListView versions require.
            footerView = getActivity().getLayoutInflater().inflate(R.layout.tudlo_event_listview_footer, null);
            mLvEvent.addFooterView(footerView);
            mScrollListener = new EndlessScrollListener();
            mLvEvent.setOnScrollListener(mScrollListener);
            // The adapter wraps mEntries itself, so list changes appear after
            // notifyDataSetChanged.
            mAdapter = new EventArrayAdapter(getActivity(), 0, mEntries, Rentavio.getImageLoader());
            mLvEvent.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Util.isOnline(getActivity())) {
            ((MainActivity) getActivity()).showNotificationBar("No internet connection", false, false);
        }

        // The arguments must be present and carry "type", because getArguments returning null
        // would throw here.
        Bundle bundle = this.getArguments();
        feed = bundle.getString("type");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the nearby feed creates a tracker. If loadPage never ran, oGps is null, and the
        // NullPointerException is caught and printed.
        if (feed.equalsIgnoreCase("nearby")) {
            try {
                oGps.stopUsingGPS();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the "all" feed refreshes; other feeds just stop the spinner. Setting firstLoad makes
     * the first item of the response the new since_id, so a response [9, 8, 7] sets since_id to 9.
     */
    public void onRefreshStarted() {
        if (feed.equalsIgnoreCase("all")) {
            mToLoadLatest = true;
            firstLoad = true;
            loadPage();
        }
        else
            swipeContainer.setRefreshing(false);
    }

    /**
     * index is an adapter position, and it is turned into a child index by subtracting the first
     * visible position. For example, index 12 with 10 first visible gives child 2. Rows that are
     * off screen have no child and are skipped.
     */
    public void updateView(int index, String answer) {
        View v = mLvEvent.getChildAt(index - mLvEvent.getFirstVisiblePosition());

        if(v == null)
            return;

        TextView someText = v.findViewById(R.id.text);
        someText.setText(answer);
    }

    /**
     * The nearby branch asks for places within a radius of 10000 around the current location and
     * expects an object holding "places". Every other feed asks for 20 items with a paging cursor
     * and expects an array.
     */
    public void loadPage() {
        if (feed.equalsIgnoreCase("nearby")) {
            oGps = new GPSTracker(getActivity());

            // Without a location no request is sent and the tracker is stopped; the loader stays
            // and the next scroll tries again.
            if (oGps.canGetLocation()) {
                latitude = oGps.getLatitude() + "";
                longitude = oGps.getLongitude() + "";

                url = "https://api.disaster-feed.example/disaster/1/feeds/places.json?lat=" + latitude + "&lng=" + longitude + "&radius=" + 10000;
                // The access token is added only for a logged-in session.
                url = session.isLoggedIn() ? url + "&access_token=" + accessToken : url;

                // Credentials are masked before logging
                Log.i("URL", url.replaceAll("(access_token|app_secret)=[^&]*", "$1=***"));

                // The loading message appears only on the first load.
                if (firstLoad)
                    ((MainActivity) getActivity()).showNotificationBar("Loading nearby events. Please wait...", false, false);

                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, "", createMyNearbyReqSuccessListener(), createMyNearbyReqErrorListener());
                // Uses the default timeout and backoff with 3 retries.
                req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(req);
            }
            else {
                oGps.stopUsingGPS();
                mScrollListener.loading = false;
            }
        }
        else {
            url = "https://api.disaster-feed.example/disaster/1/feeds/" + feed + ".json?";
            url += "app_id=YOUR_APP_ID&app_secret=YOUR_APP_SECRET&count=20";
            url = session.isLoggedIn() ? url + "&access_token=" + accessToken : url;

            // Page either newer than since_id or older than max_id
            if (mToLoadLatest)
                url += "&since_id=" + since_id + "&max_id=0";
            else
                url += "&since_id=0&max_id=" + max_id;

            // Credentials are masked before logging
            Log.i("URL", url.replaceAll("(access_token|app_secret)=[^&]*", "$1=***"));

            if (firstLoad)
                ((MainActivity) getActivity()).showNotificationBar("Loading events. Please wait...", false, false);

            // A refresh and a scroll page share this request shape; only the cursor parameters
            // differ.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, createMyReqSuccessListener(), createMyReqErrorListener());
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonArrayRequest);
        }
    }

    /**
     * On success, the bar is hidden and the array is handed to parseEvents.
     */
    private Response.Listener<JSONArray> createMyReqSuccessListener() {
        return new Response.Listener<JSONArray>() {
            @Override public void onResponse(JSONArray response) {
                ((MainActivity) getActivity()).hideNotificationBar(false);
                parseEvents(response);
            }
        };
    }

    /**
     * On failure, the spinner is stopped and the scroll flag is cleared, so the next scroll near
     * the end retries the same max_id.
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Log.e("Event error:", error.toString());
                ((MainActivity) getActivity()).hideNotificationBar(false);
                showNoInternetAccess();
                swipeContainer.setRefreshing(false);
                mScrollListener.loading = false;
            }
        };
    }

    /**
     * If "places" is missing, this path shows the offline message and stops the spinner. Unlike
     * the error listener, it leaves the scroll listener's loading flag set.
     */
    private Response.Listener<JSONObject> createMyNearbyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                ((MainActivity) getActivity()).hideNotificationBar(false);
                try {
                    JSONArray jarray = response.getJSONArray("places");
                    Log.i("####", jarray.toString());

                    parseEvents(jarray);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showNoInternetAccess();
                    swipeContainer.setRefreshing(false);
                }
            }
        };
    }

    private Response.ErrorListener createMyNearbyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Log.e("Event error:", error.toString());
                ((MainActivity) getActivity()).hideNotificationBar(false);
                showNoInternetAccess();
                swipeContainer.setRefreshing(false);
                mScrollListener.loading = false;
            }
        };
    }

    /**
     * Each entry needs id, user fields, text and status. Photo, place, coordinates, date and likes
     * are optional and fall back to null, an empty string or 0. After the loop, the adapter is
     * notified and the cursors and toLoadMore are updated. An empty array only clears firstLoad,
     * but the loader and the refresh state are still reset.
     */
    private void parseEvents(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            String id, userId, name, photo, text, pPhoto, location, status, lat=null, lng=null, total="", createdTime=null, lastId=null;
            int liked = 0, added = 0;
            JSONObject jObj, user, place, likesCount;

            // These locals live outside the loop, so each optional field is cleared below before
            // it is read.
            id = userId = name = photo = text = pPhoto = location = status = lat = lng = null;

            for (int i=0; i < jsonArray.length(); i++) {
                // Reset on each pass. lastId keeps the last id read, which becomes max_id.
                id = null;

                try {
                    jObj = jsonArray.getJSONObject(i);
                    id = jObj.getString("id");
                    lastId = id;

                    if (firstLoad) {
                        // Only the first item parsed while firstLoad is set becomes since_id. A
                        // first page starting at id 50 gives since_id 50.
                        since_id = Integer.parseInt(id);
                        firstLoad = false;
                    }

                    user = jObj.getJSONObject("user");
                    userId = user.getString("id");
                    name = user.getString("first_name") + " " + user.getString("last_name");
                    photo = user.getString("profile_image_url");

                    // Cleared first so that an unparsable date gives null instead of the previous
                    // item's date.
                    createdTime = null;
                    try {
                        createdTime = Util.makeReadableTimeFormat(jObj.getString("created"));
                    } catch (java.text.ParseException e1) {}

                    text = jObj.getString("text");

                    try {
                        JSONObject o = jObj.getJSONObject("files");
                        pPhoto = o.getString("link");
                    }
                    catch (Exception e) {
                        pPhoto = null;
                    }

                    try {
                        place = jObj.getJSONObject("place");
                        location = place.getString("name");
                        // lat is cleared first. If the coordinates are missing, lat stays null and
                        // lng is cleared in the catch.
                        lat = null;

                        try {
                            JSONObject coordinates = place.getJSONObject("location").getJSONObject("coordinates");
                            lat = coordinates.getString("lat");
                            lng = coordinates.getString("lng");
                        }
                        catch (Exception e) {
                            lng = null;
                        }
                    }
                    catch (Exception e) {
                        location = null;
                        lat = null;
                        lng = null;
                    }

                    status = jObj.getString("status");

                    // Defaults apply when "likes" is absent. A total of "0" is shown as "Support".
                    // If "liked" fails to parse, total keeps its value and liked stays 0.
                    total = "";
                    liked = 0;
                    try {
                        likesCount = jObj.getJSONObject("likes");
                        total = likesCount.getString("total");

                        if (total.equalsIgnoreCase("0"))
                            total = "Support";

                        liked = Integer.parseInt(likesCount.getString("liked"));
                    } catch (Exception e) {
                    }

                    // For a refresh, the items go to the front in the response order. For example,
                    // [9, 8, 7] ends up as 9, 8, 7 at the top.
                    if (mToLoadLatest)
                        mEntries.add(added++, new EventItem(id, userId, name, photo, createdTime, text, pPhoto, location, status, lat, lng, total, liked));
                    else
                        mEntries.add(new EventItem(id, userId, name, photo, createdTime, text, pPhoto, location, status, lat, lng, total, liked));

                } catch (JSONException e) {
                    // Malformed entries are skipped
                }
            }

            mAdapter.notifyDataSetChanged();

            // A refresh scrolls back to the top. Otherwise, the last id becomes max_id, so a page
            // ending in id 31 makes the next request ask for max_id 31.
            if (mToLoadLatest)
                mLvEvent.setSelection(0);
            else if (lastId != null)
                max_id = Integer.parseInt(lastId);

            // Nearby loads a single page. For other feeds, a page shorter than 20 ends paging, but
            // a refresh never clears toLoadMore.
            if (feed.equalsIgnoreCase("nearby"))
                toLoadMore = false;
            else {
                if ((jsonArray.length() < 20) && !mToLoadLatest)
                    toLoadMore = false;
            }
        }
        else
            firstLoad = false;

        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        // Refresh mode ends after every response, so later scrolls request older pages again.
        mToLoadLatest = false;
        swipeContainer.setRefreshing(false);
    }

    /**
     * A failure before anything has loaded shows the full no-network screen. Later failures show
     * only the bar.
     */
    private void showNoInternetAccess() {
        if (firstLoad)
            ((MainActivity) getActivity()).showNoNetwork(true);
        else
            ((MainActivity) getActivity()).showNotificationBar("No internet connection", false, false);
    }

    /**
     * position is the adapter position of the item to drop.
     */
    public void removeItem(int position){
        mAdapter.remove(mAdapter.getItem(position));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored.
     */
    public void appendToListView(String res) {
        if (res != null && !res.isEmpty()) {
            new UpdateEventThread().execute(res);
        }
    }

    /**
     * Parses one event JSON in doInBackground and keeps the result in item for onPostExecute. If a
     * required field is missing, item stays null and nothing is added.
     */
    private class UpdateEventThread extends AsyncTask<String, Void, String> {
        private EventItem item;

        @Override
        protected String doInBackground(String... str) {
            String id, userId, name, photo, text, pPhoto, location, status, lat=null, lng=null, total="", createdTime=null;
            int liked = 0;
            JSONObject jObj, user, place, likesCount;

            id = userId = name = photo = text = pPhoto = location = status = lat = lng = null;

            try {
                jObj = new JSONObject(str[0]);
                id = jObj.getString("id");
                // since_id moves to the appended event, so the next refresh asks for items newer
                // than it.
                since_id = Integer.parseInt(id);

                user = jObj.getJSONObject("user");
                userId = user.getString("id");
                name = user.getString("first_name") + " " + user.getString("last_name");
                photo = user.getString("profile_image_url");

                try {
                    createdTime = Util.makeReadableTimeFormat(jObj.getString("created"));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                text = jObj.getString("text");

                try {
                    JSONObject o = jObj.getJSONObject("files");
                    pPhoto = o.getString("link");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    pPhoto = null;
                }

                try {
                    place = jObj.getJSONObject("place");
                    location = place.getString("name");

                    try {
                        JSONObject coordinates = place.getJSONObject("location").getJSONObject("coordinates");
                        lat = coordinates.getString("lat");
                        lng = coordinates.getString("lng");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    location = null;
                }

                status = jObj.getString("status");

                try {
                    likesCount = jObj.getJSONObject("likes");
                    total = likesCount.getString("total");

                    if (total.equalsIgnoreCase("0"))
                        total = "Support";

                    liked = Integer.parseInt(likesCount.getString("liked"));
                } catch (Exception e) {
                }

                // Built only when every required field was read.
                item = new EventItem(id, userId, name, photo, createdTime, text, pPhoto, location, status, lat, lng, total, liked);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns the id even when item is null, so the subscription can still run with that
            // id.
            return id;
        }

        @Override
        protected void onPostExecute(String id) {
            try {
                // Subscribes to the topic "rentavio_feed_" plus the event id. Any failure here is
                // ignored.
                Push.subscribe(getActivity(), "rentavio_feed_" + id);
            }
            catch (Exception e) {
            }

            // The list is changed here, on the main thread, with its notification.
            if (item != null)
                mEntries.add(0, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Begins in the loading state. The first scroll callback where the count has grown clears it.
     * A load starts once the last row is within visibleThreshold rows: 21 rows with 8 visible and
     * the first at 3 gives 13 <= 13.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 10;
        /**
         * Counts how many times the row count has grown. It is read only through getCurrentPage.
         */
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {}
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (loading) {
                // A larger count means the requested page has arrived.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }

            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // This is set even when no request was sent, so nothing more triggers until the
                // count grows again, or a failed load or a missing location clears it.
                loading = true;

                if (toLoadMore && !mToLoadLatest)
                    loadPage();
            }

            // Hides the footer spinner once no more pages will load.
            if (!toLoadMore && !mToLoadLatest) {
                footerView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }

        public int getCurrentPage() {
            return currentPage;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }

}
