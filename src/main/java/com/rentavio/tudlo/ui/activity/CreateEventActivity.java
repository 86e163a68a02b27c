/*
 * Lets a logged-in user write an event message, attach an optional photo and a place, and post it
 * to the server in the background. getLocation reads a GPSTracker position, restores the saved
 * draft and photo, and starts GetAddressFromLocation to turn that position into an address.
 * PlacesTask, findPlace and ParserTask fill a list of nearby or searched places, and picking a row
 * sets the chosen place. Sending hands the text, token, photo and place to ProcessAddEvent, which
 * posts them and reports progress in a notification. Place, address, photo path, message and token
 * are static, so they outlive one instance and carry into the next.
 */
package com.rentavio.tudlo.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.CustomMultiPartEntity;
import com.rentavio.tudlo.util.GPSTracker;
import com.rentavio.tudlo.util.LocationFinder;
import com.rentavio.tudlo.util.PlaceJSONParser;
import com.rentavio.tudlo.util.Push;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.TudloLibraryUtil;
import com.rentavio.tudlo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEventActivity extends AppCompatActivity {

    /**
     * Bound by ButterKnife.bind in onCreate; these views are null until that call, so nothing may
     * touch them earlier.
     */
    @BindView(R.id.event_message)
    EditText txtEventMessage;

    @BindView(R.id.imgPhotoHolder)
    ImageView imgEventPhoto;

    @BindView(R.id.imgRemovePhoto)
    ImageView imgRemovePhoto;

    @BindView(R.id.pbLocationLoader)
    ProgressBar pbLocationLoader;

    @BindView(R.id.ivLocationArrowDown)
    ImageView ivLocationArrowDown;

    @BindView(R.id.txt_post_location)
    TextView postLocation;

    @BindView(R.id.create_event_layout)
    RelativeLayout createEventLayout;

    /**
     * Shown in place of createEventLayout while the place list is open; each swap sets one of the
     * two VISIBLE and the other GONE.
     */
    @BindView(R.id.nearby_locations_layout)
    RelativeLayout nearbyLocationsLayout;

    @BindView(R.id.nearby_places)
    ListView nearbyPlacesLv;

    /**
     * Assigned in onCreateOptionsMenu; the methods that swap between form and place list use them,
     * so they must not run before the menu is built.
     */
    MenuItem menu_send, menu_nearby, menu_search_place;
    SearchView searchView;
    private ProgressDialog pDialog;
    /**
     * Replaced by getLocation, which stops the previous tracker first; onPause and onStop stop the
     * current one.
     */
    private GPSTracker oGps;
    /**
     * Raw GPS position from oGps, used as the centre of the nearby search and as input to
     * geocoding.
     */
    private static double geoLatitude, geoLongitude;
    private static Address address;
    /**
     * Coordinates of the chosen place, sent as geo[lat] and geo[lng]; set by geocoding or by
     * picking a row.
     */
    private static double mLat, mLng;
    /**
     * A non-null mPlaceName marks that a place is set: it gates the geo fields in the upload and
     * makes getLocation skip a new geocode. mCurrentLocation and mCityLocation feed the two
     * location rows of the place list.
     */
    private static String mPlaceName, mVicinity, mCurrentLocation, mCityLocation;
    /**
     * Path of the attached photo; non-null makes the upload go as multipart with media. Being
     * static, it survives into later instances until removePhoto or a successful upload clears it.
     */
    private static String imagePath = null;
    /**
     * Copied from the text box on send and read by ProcessAddEvent for the notification title and
     * the request body.
     */
    private static String eventMessage;
    private static String accessToken;
    private SessionManager session;
    /**
     * Keys of each place map; they are also the from-keys of the SimpleAdapter, bound in the same
     * order to the row's TextViews.
     */
    public static String KEY_REFERENCE = "reference";
    public static String KEY_NAME = "name";
    public static String KEY_VICINITY = "vicinity";
    public static String KEY_LATITUDE = "latitude";
    public static String KEY_LONGITUDE = "longitude";
    private Dialog unAuthorizeDialog;
    private LocationFinder mLocationFinder;
    /**
     * Retries left for geocoding after a failed attempt; a success resets it to 3. See
     * GetAddressFromLocation.onPostExecute.
     */
    private int getAddressAccessCnt = 3;

    /**
     * Backing list of the place ListView; cleared before each nearby or text search and then
     * appended to by ParserTask.
     */
    ArrayList<HashMap<String, String>> nearbyPlacesListItems = new ArrayList<HashMap<String, String>>();
    /**
     * Decoded, downscaled and rotated photo, shown in imgEventPhoto and compressed for the upload.
     * While non-null, processEventImage does not decode again.
     */
    private Bitmap mBitmap;

    private RequestQueue queue;
    SharedPreferences sharedPrefs;

    /**
     * Request codes that tell the two permission requests apart in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int REQUEST_CAMERA_AND_STORAGE_ACCESS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        ButterKnife.bind(this);

        TudloLibraryUtil.setPageTitle(this, getString(R.string.event_details), "fragment");

        queue = Rentavio.getRequestQueue();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        session = new SessionManager(getApplicationContext());

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        txtEventMessage.setTypeface(face);

        mLocationFinder = new LocationFinder(this);

        // Registers the row click listener once; the list itself is filled only later by a search.
        toSelectNearbyPlace();

        // Check if we have location permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The rationale dialog asks again on accept or finishes on cancel; getLocation
                // waits for the permission result either way.
                showRationaleDialog();
            } else {
                // The answer arrives in onRequestPermissionsResult, which calls getLocation on a
                // grant.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION); // request permissions
            }
        } else {
            getLocation(); // we have the permission
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if we have camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Asks for camera and both storage permissions together whenever camera is missing;
            // onRequestPermissionsResult reads the grants in this array order: camera, read,
            // write.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CAMERA_AND_STORAGE_ACCESS); // request permissions
        }

        // getLocation also runs from onCreate when permission is granted; it stops the tracker it
        // replaces.
        if (Util.isOnline(this)) {
            getLocation();
        } else {
            Util.showNetWorkAlert(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Util.isOnline(this)) {
            oGps.stopUsingGPS();
        }

        // Saves a non-empty draft so getLocation can put it back into the text box later; an empty
        // box leaves the stored draft as it was.
        String message = txtEventMessage.getText().toString().trim();
        if (message.length() > 0) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(getString(R.string.pref_create_event_text_key), message);
            // commit writes synchronously, so the draft is stored before the activity goes away.
            editor.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Util.isOnline(this)) {
            oGps.stopUsingGPS();
        }
    }

    /**
     * Opens the place list: resets it, adds the two geocoded rows when present, swaps layout and
     * menu items, then starts the nearby search.
     */
    @OnClick({R.id.txt_post_location, R.id.btnLocation, R.id.ivLocationArrowDown})
    public void toShowNearbyPlaces() {
        TudloLibraryUtil.setPageTitle(this, getString(R.string.nearby_places), "fragment");
        nearbyPlacesListItems.clear();

        // The two location rows exist only after geocoding succeeded; both carry the same mLat and
        // mLng and differ only in address text. Their display names are matched again in the row
        // click and in the upload.
        if (mCurrentLocation != null) {
            HashMap<String, String> currentMap = new HashMap<String, String>();
            currentMap.put(KEY_REFERENCE, mCurrentLocation);
            currentMap.put(KEY_NAME, "Your current location");
            currentMap.put(KEY_VICINITY, mCurrentLocation);
            currentMap.put(KEY_LATITUDE, "" + mLat);
            currentMap.put(KEY_LONGITUDE, "" + mLng);

            nearbyPlacesListItems.add(currentMap);

            HashMap<String, String> cityMap = new HashMap<String, String>();
            cityMap.put(KEY_REFERENCE, mCityLocation);
            cityMap.put(KEY_NAME, "Your city location");
            cityMap.put(KEY_VICINITY, mCityLocation);
            cityMap.put(KEY_LATITUDE, "" + mLat);
            cityMap.put(KEY_LONGITUDE, "" + mLng);

            nearbyPlacesListItems.add(cityMap);
        }

        // Swaps only while the form is showing, so a second call from the list just reloads the
        // rows without touching the menu.
        if (createEventLayout.getVisibility() == View.VISIBLE) {
            createEventLayout.setVisibility(View.GONE);
            nearbyLocationsLayout.setVisibility(View.VISIBLE);
            menu_send.setVisible(false);
            menu_nearby.setVisible(true);
            menu_search_place.setVisible(true);
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(true);
            searchView.setVisibility(View.VISIBLE);
        }

        // creating a string builder for the requires url to place a web service call
        StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json");
        // The search centres on the raw GPS position, not on a chosen place, with a 1000 m radius;
        // a position of 14.6, 121.0 gives location=14.6,121.0.
        sb.append("?location=" + geoLatitude + "," + geoLongitude);
        sb.append("&radius=1000");
        sb.append("&key=YOUR_API_KEY");

        // PlacesTask downloads the JSON and chains a ParserTask, which fills and binds the list on
        // the main thread.
        PlacesTask placesTask = new PlacesTask();
        placesTask.execute(sb.toString());
    }

    /**
     * A class to download json data from url
     */
    private class PlacesTask extends AsyncTask<String, Integer, String> {
        /**
         * Shows a blocking progress dialog, downloads the URL's body off the main thread and
         * passes it, or null on failure, to a ParserTask.
         */
        String data = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pDialog is shared with findPlace; ParserTask dismisses whichever dialog is current.
            pDialog = new ProgressDialog(CreateEventActivity.this);
            pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                // Any download error leaves data null; ParserTask then cannot build the JSON
                // object and yields a null list.
                data = Util.downloadUrl(url[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result); // Invokes the thread for parsing the JSON data
        }

    }

    /**
     * A class to parse the Google Places in JSON format
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        /**
         * Turns a Places JSON response into one map per place; returns null if the text is null or
         * not JSON, or if the parser throws, and such errors are only logged.
         */
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                // Start parsing the Google places in JSON format
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> list) {
            // Closes the dialog from PlacesTask; after findPlace it was already cancelled, so the
            // check skips it.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Traverse through all the places
            if (list != null) {
                // Each parsed map needs numeric lat and lng, since Double.parseDouble throws on
                // anything else; they are parsed and written back as strings, so "14.5" becomes
                // 14.5 and then "14.5".
                for (int i = 0; i < list.size(); i++) {

                    // Getting a place from the places list
                    HashMap<String, String> hmPlace = list.get(i);

                    // Getting latitude of the place
                    double lat = Double.parseDouble(hmPlace.get("lat"));

                    // Getting longitude of the place
                    double lng = Double.parseDouble(hmPlace.get("lng"));

                    // Getting name
                    String name = hmPlace.get("place_name");

                    // Getting vicinity
                    String vicinity = hmPlace.get("vicinity");

                    String reference = hmPlace.get("reference");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(KEY_REFERENCE, reference);
                    map.put(KEY_NAME, name);
                    map.put(KEY_VICINITY, vicinity);
                    map.put(KEY_LATITUDE, lat + "");
                    map.put(KEY_LONGITUDE, lng + "");

                    // adding HashMap to ArrayList
                    nearbyPlacesListItems.add(map);
                }
            }

            // A new adapter over the same list is bound each time; the five values land in
            // TextViews that toSelectNearbyPlace reads back on a click.
            SimpleAdapter adapter = new SimpleAdapter(CreateEventActivity.this, nearbyPlacesListItems, R.layout.tudlo_places_listview,
                    new String[] { KEY_REFERENCE, KEY_NAME, KEY_VICINITY, KEY_LATITUDE, KEY_LONGITUDE },
                    new int[] { R.id.reference, R.id.name, R.id.vicinity, R.id.latitude, R.id.longitude });

            nearbyPlacesLv.setAdapter(adapter);
        }
    }

    /**
     * Runs a text search for the typed query through the shared Volley queue and feeds the
     * response to a ParserTask. Uri.encode escapes the query, so a space becomes %20.
     */
    public void findPlace(String query) {
        pDialog = new ProgressDialog(CreateEventActivity.this);
        pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Loading Places..."));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

        String findPlaceUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?query=" + Uri.encode(query) + "&key=YOUR_API_KEY";

        StringRequest placeRequest = new StringRequest(Request.Method.GET, findPlaceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only a non-empty body clears the list and parses it, so the list then holds
                // search results alone, without the two location rows.
                if (response != null && !response.equalsIgnoreCase("")) {
                    pDialog.cancel();
                    nearbyPlacesListItems.clear();

                    ParserTask parserTask = new ParserTask();
                    parserTask.execute(response); // Invokes the thread for parsing the JSON data
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error closes the dialog and toasts; the list keeps its previous rows.
                pDialog.cancel();
                Toast.makeText(getApplicationContext(), "Unable to get place inforamtion.", Toast.LENGTH_SHORT).show();
            }
        }) {};
        queue.add(placeRequest);
    }

    /**
     * Clears the static path before leaving, so a later processEventImage reads the path from its
     * intent extra, if any, rather than the old one. The activity finishes instead of waiting for
     * a result.
     */
    @OnClick(R.id.addPhotoHolder)
    public void addNewPhoto() {
        imagePath = null;
        startActivity(new Intent(this, SelectPhotoActivity.class));
        finish();
    }

    @OnClick(R.id.imgRemovePhoto)
    public void removePhoto() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_added_photo_holder);
        imgEventPhoto.setImageBitmap(icon);

        // The placeholder is always restored, but the path is cleared only while a photo is
        // attached, and the extra with it, so that it is not loaded again. The upload decides on
        // media by imagePath alone.
        if (imgRemovePhoto.getVisibility() == View.VISIBLE) {
            imagePath = null;
            getIntent().removeExtra("imagePath");
            imgRemovePhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Send is the only item shown at first; the place list toggles nearby and search. The
     * SearchView is wired here, so it is null until the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_event, menu);

        menu_send = menu.findItem(R.id.action_event_send);
        menu_nearby = menu.findItem(R.id.action_hide_nearby_places);

        menu_search_place = menu.findItem(R.id.action_event_place_search);
        menu_nearby.setVisible(false);
        menu_search_place.setVisible(false);

        searchView = (SearchView) MenuItemCompat.getActionView(menu_search_place);
        // Losing focus collapses the search and clears its text, so an abandoned query does not
        // linger.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    menu_search_place.collapseActionView();
                    searchView.setQuery("", false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submission returns false and falls to the default handling; a non-empty
                // one hides the keyboard, clears the box and runs findPlace, returning true as
                // handled.
                if (query.length() != 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.setQuery("", false);
                    findPlace(query);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // Get the SearchView menu_create_post and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(info);
        searchView.setQueryHint("Search place...");

        return true;
    }

    /**
     * Handles up navigation, send, and closing the place list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            case R.id.action_event_send:
                // The token is read from the session on each send, so the current login is used.
                HashMap<String, String> user = session.getUserDetails();
                accessToken = user.get("access_token");

                // Trimmed, so whitespace only counts as empty: "  " becomes "" and matches("")
                // shows the toast.
                eventMessage = txtEventMessage.getText().toString().trim();

                // Hide keyboard.
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtEventMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                if (Util.isOnline(this)) {
                    if (eventMessage.matches("")) {
                        Toast.makeText(getApplicationContext(), "Please add an event message", Toast.LENGTH_LONG).show();
                    } else {
                        // The activity finishes right after the task starts; the task's
                        // onPostExecute writes an empty draft and clears the box whatever the
                        // outcome.
                        new ProcessAddEvent().execute();
                        finish();
                    }
                } else {
                    Util.showNetWorkAlert(this);
                }

                return true;
            case R.id.action_hide_nearby_places:
                // Mirror of the swap in toShowNearbyPlaces, acting only while the form is hidden.
                if (createEventLayout.getVisibility() == View.GONE) {
                    TudloLibraryUtil.setPageTitle(this, getString(R.string.event_details), "fragment");

                    createEventLayout.setVisibility(View.VISIBLE);
                    nearbyLocationsLayout.setVisibility(View.GONE);
                    menu_send.setVisible(true);
                    menu_nearby.setVisible(false);
                    menu_search_place.setVisible(false);
                    searchView.setVisibility(View.GONE);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A location grant starts getLocation; a denial leaves the screen without a location
            // and with no further prompt.
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getLocation(); // we have the permission
                }

                break;
            case REQUEST_CAMERA_AND_STORAGE_ACCESS:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    Log.i("CreateEventActivity", "Permission write granted");

                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Camera permission needed.", Toast.LENGTH_LONG).show();
                        finish();
                    } else if ((grantResults[1] != PackageManager.PERMISSION_GRANTED) || (grantResults[2] != PackageManager.PERMISSION_GRANTED)) {
                        Toast.makeText(this, "Read and write storage permission needed.", Toast.LENGTH_LONG).show();
                        finish();
                    }

                } else {
                    Toast.makeText(this, "Permission is denied.", Toast.LENGTH_LONG).show();
                    finish();
                }

                break;
        }
    }

    /**
     * Replaces the tracker, stopping the old one first so two never run at once, then acts only if
     * a location is available; with none, nothing on screen changes.
     */
    private void getLocation() {
        if (oGps != null) {
            oGps.stopUsingGPS();
        }
        oGps = new GPSTracker(this);

        // check if GPS enabled
        if (oGps.canGetLocation()) {
            // Stored in static fields read by the nearby search and the geocoder.
            geoLatitude = oGps.getLatitude();
            geoLongitude = oGps.getLongitude();

            // A new SessionManager is created so the login check reads the current state.
            session = new SessionManager(getApplicationContext());
            if (!session.isLoggedIn()) {
                // A logged-out user gets the login dialog 200 ms later; the draft, photo and place
                // are not loaded for them.
                Handler handler = new Handler();

                Runnable r = new Runnable() {
                    public void run() {
                        initiateDialogWindow();
                    }
                };

                handler.postDelayed(r, 200);
            } else {
                // Restores the draft saved in onStop, or an empty box if none was saved.
                txtEventMessage.setText(sharedPrefs.getString(getString(R.string.pref_create_event_text_key), ""));

                processEventImage();

                // A place kept from earlier, geocoded or picked, is shown as its vicinity instead
                // of geocoding again.
                if (mPlaceName == null) {
                    postLocation.setText("Updating location...");
                    new GetAddressFromLocation().execute();
                } else {
                    postLocation.setText(mVicinity);
                }
            }
        }
    }

    /**
     * Builds the login prompt, wires its buttons and shows it; failures while building are printed
     * and ignored.
     */
    private void initiateDialogWindow() {
        try {
            unAuthorizeDialog = new Dialog(this);
            unAuthorizeDialog.setContentView(R.layout.tudlo_create_event_popup);
            unAuthorizeDialog.setTitle("Unauthorize Access");
            unAuthorizeImagesOnclick();
            unAuthorizeDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

            // Outside touches do not close it; a back press cancels, which toasts and finishes
            // after 400 ms.
            unAuthorizeDialog.setCanceledOnTouchOutside(false);

            unAuthorizeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_SHORT).show();

                    Handler handler = new Handler();

                    Runnable r = new Runnable() {
                        public void run() {
                            finish();
                        }
                    };

                    handler.postDelayed(r, 400);
                }
            });

            unAuthorizeDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Login dismisses first and opens SigninActivity 400 ms later; signup opens SignupActivity at
     * once; cancel dismisses and finishes after 400 ms. Each path finishes this activity.
     */
    private void unAuthorizeImagesOnclick() {
        // Login button
        ImageButton signin = unAuthorizeDialog.findViewById(R.id.bntLogin);
        signin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                unAuthorizeDialog.dismiss();

                Handler handler = new Handler();

                Runnable r = new Runnable() {
                    public void run() {
                        Intent siginIntent = new Intent(CreateEventActivity.this, SigninActivity.class);
                        startActivity(siginIntent);
                        finish();
                    }
                };

                handler.postDelayed(r, 400);
            }
        });

        // Signup button
        ImageButton signup = unAuthorizeDialog.findViewById(R.id.btnSignup);
        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent siginIntent = new Intent(CreateEventActivity.this, SignupActivity.class);
                startActivity(siginIntent);
                finish();
            }
        });

        // Cancel button
        ImageButton cancel = unAuthorizeDialog.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                unAuthorizeDialog.dismiss();

                Handler handler = new Handler();

                Runnable r = new Runnable() {
                    public void run() {
                        finish();
                    }
                };

                handler.postDelayed(r, 400);
            }
        });
    }

    /*
         * Select a nearby place
         */
    private void toSelectNearbyPlace() {
        // Values are read back from the clicked row's TextViews rather than from the list, so they
        // are the strings the adapter bound.
        nearbyPlacesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String latitude = ((TextView) view.findViewById(R.id.latitude)).getText().toString();
                String longitude = ((TextView) view.findViewById(R.id.longitude)).getText().toString();
                String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
                String vicinity = ((TextView) view.findViewById(R.id.vicinity)).getText().toString();

                mLat = Double.parseDouble(latitude);
                mLng = Double.parseDouble(longitude);
                mVicinity = vicinity;

                // For the two location rows the address itself becomes the place name, so the
                // label shows an address, and the upload later sends that same address as
                // geo[name].
                if (name.equalsIgnoreCase("Your current location") || name.equalsIgnoreCase("Your city location")) {
                    mPlaceName = vicinity;
                } else {
                    mPlaceName = name;
                }

                postLocation.setText(mPlaceName);

                // Returns to the form and restores the send item, as the hide menu action does.
                if (createEventLayout.getVisibility() == View.GONE) {
                    createEventLayout.setVisibility(View.VISIBLE);
                    nearbyLocationsLayout.setVisibility(View.GONE);
                    menu_send.setVisible(true);
                    menu_nearby.setVisible(false);
                    menu_search_place.setVisible(false);
                    searchView.setVisibility(View.GONE);
                }

                TudloLibraryUtil.setPageTitle(CreateEventActivity.this, getString(R.string.event_details), "fragment");
            }
        });
    }

    /**
     * Process event images.
     */
    private void processEventImage() {
        // Loads the attached photo once per bitmap: picks the path, reads its size, decodes at a
        // reduced sample, rotates it by EXIF and shows it with the remove button.
        try {
            Intent intent = getIntent();

            // The mBitmap check keeps an already loaded photo from being decoded again. A photo
            // attached in an earlier instance is still in the static imagePath and is decoded for
            // this one. With neither and no extras, getExtras() returns null, the outer catch
            // swallows the exception, and the placeholder stays.
            if ((mBitmap == null) && ((imagePath != null) || (intent.getExtras().getString("imagePath") != null))) {
                if (imagePath == null) {
                    imagePath = intent.getExtras().getString("imagePath");
                }

                // A bounds-only decode returns no bitmap but fills outWidth and outHeight, so the
                // size is known without loading pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                mBitmap = BitmapFactory.decodeFile(imagePath, options);

                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                int scale = 1;

                // Halves until both sides are under 1080, doubling the sample size each time:
                // 4000x3000 goes to 2000x1500 (2), then 1000x750 (4), so inSampleSize is 4;
                // 1080x720 gives 2; 800x600 keeps 1.
                while ((imageWidth >= 1080) || (imageHeight >= 1080)) {
                    imageWidth /= 2;
                    imageHeight /= 2;
                    scale *= 2;
                }

                // decode with inSampleSize
                BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                scaleOptions.inSampleSize = scale;
                mBitmap = BitmapFactory.decodeFile(imagePath, scaleOptions);

                // If the EXIF header cannot be read, exif stays null, the next call throws
                // NullPointerException, and the photo is shown unrotated.
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(imagePath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    mBitmap = Util.rotateBitmap(mBitmap, orientation);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                imgEventPhoto.setImageBitmap(mBitmap);

                if (imgRemovePhoto.getVisibility() == View.GONE) {
                    imgRemovePhoto.setVisibility(View.VISIBLE);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * AsyncTask for getAddressFromLocation
     */
    private class GetAddressFromLocation extends AsyncTask<Void, Void, String> {
        /**
         * Non-null only when geocoding and every address read succeed; it serves as a success
         * flag, since onPostExecute shows mVicinity rather than this text.
         */
        String data = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Swaps the drop-down arrow for a spinner while geocoding runs.
            if (pbLocationLoader.getVisibility() == View.GONE) {
                pbLocationLoader.setVisibility(View.VISIBLE);
            }

            if (ivLocationArrowDown.getVisibility() == View.VISIBLE) {
                ivLocationArrowDown.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... input) {
            try {
                // Geocodes the GPS position into static fields: with lines "A" and "B" and admin
                // area "C", mVicinity and mCurrentLocation become "A, B, C" and mCityLocation "B,
                // C". A null address or any exception leaves data null.
                address = mLocationFinder.getAddress(geoLatitude, geoLongitude);

                mLat = address.getLatitude();
                mLng = address.getLongitude();

                // This name marks a geocoded place; the upload sends mVicinity as geo[name] in its
                // place.
                mPlaceName = "Your current location";
                mVicinity = address.getAddressLine(0) + ", " + address.getAddressLine(1) + ", " + address.getAdminArea();
                mCurrentLocation = mVicinity;

                mCityLocation = address.getAddressLine(1) + ", " + address.getAdminArea();

                data = address.getAddressLine(0) + ", " + address.getLocality();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(String location) {
            Log.e("lat", mLat + "");
            Log.e("lng", mLng + "");
            Log.e("vic", mVicinity + "");
            Log.e("pl", mPlaceName + "");

            ivLocationArrowDown.setVisibility(View.VISIBLE);
            pbLocationLoader.setVisibility(View.GONE);

            if (location != null) {
                postLocation.setText(mVicinity);

                // A success restores the retry budget. On failure a new task runs while retries
                // remain: from 3 the counter goes 2, 1, 0 with a retry each time, so four attempts
                // in all before the label falls back to "Location".
                if (getAddressAccessCnt < 3) {
                    getAddressAccessCnt = 3;
                }
            } else {
                if (getAddressAccessCnt > 0) {
                    getAddressAccessCnt--;

                    new GetAddressFromLocation().execute();
                } else {
                    postLocation.setText("Location");
                }
            }
        }
    }

    /**
     * Posts the event: a notification tracks it, doInBackground sends either multipart with the
     * JPEG or a url-encoded form, and onPostExecute reports the outcome and clears the draft.
     */
    private class ProcessAddEvent extends AsyncTask<Void, Integer, String> {
        /**
         * Body size taken before sending; the progress listener divides by it.
         */
        long totalSize;
        NotificationCompat.Builder notification;
        NotificationManager notificationManager;
        /**
         * Notification id, random from 1 to 200 (nextInt(200) + 1), reused for every update of
         * this upload.
         */
        int rndNumForId;

        @Override
        protected void onPreExecute() {
            Random rndGen = new Random();
            rndNumForId = rndGen.nextInt(200) + 1;
            notification = new NotificationCompat.Builder(CreateEventActivity.this).setContentTitle(eventMessage).setSmallIcon(R.mipmap.ic_launcher);

            // Only the media upload reports a percentage; the text-only post shows a plain
            // message.
            if (imagePath != null) {
                notification.setContentText("Adding event in progress (0/100)").setProgress(100, 0, false);
            } else {
                notification.setContentText("Adding event in progress");
            }

            Intent notificationIntent = new Intent(CreateEventActivity.this, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent intent = PendingIntent.getActivity(CreateEventActivity.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(intent);

            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(rndNumForId, notification.build());

            // The cursor is hidden while the post runs and shown again in onPostExecute.
            txtEventMessage.setCursorVisible(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();

                try {
                    // POST /disaster/1/feeds/create.json
                    HttpResponse httpResponse;

                    // imagePath, not mBitmap, picks the endpoint and the body format.
                    if (imagePath != null) {
                        HttpPost httpPost = new HttpPost("https://api.events.example/disaster/1/feeds/create_with_media.json");

                        CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(
                                new CustomMultiPartEntity.ProgressListener() {
                                    @Override
                                    public void transferred(long num) {
                                        // Turns bytes written into a percentage: 50000 of 200000
                                        // gives 0.25 * 100 = 25. The float cast keeps integer
                                        // division from turning every partial count into 0.
                                        publishProgress((int) ((num / (float) totalSize) * 100));
                                    }
                                }
                        );

                        multiPartEntity.addPart("access_token", new StringBody("" + accessToken));
                        multiPartEntity.addPart("message", new StringBody("" + eventMessage, StandardCharsets.UTF_8));

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The bitmap is re-encoded as JPEG at quality 90 in memory, so the upload
                        // carries the downscaled, rotated image, not the file at imagePath.
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        ByteArrayBody bab = new ByteArrayBody(bos.toByteArray(), "media.jpg");

                        multiPartEntity.addPart("media", bab);

                        // Geo parts are sent only when a place is set, and geo[address] is the
                        // vicinity in every case.
                        if (mPlaceName != null) {
                            multiPartEntity.addPart("geo[lat]", new StringBody("" + mLat));
                            multiPartEntity.addPart("geo[lng]", new StringBody("" + mLng));

                            if (mPlaceName.equalsIgnoreCase("Your current location") || mPlaceName.equalsIgnoreCase("Your city location")) {
                                multiPartEntity.addPart("geo[name]", new StringBody(mVicinity, StandardCharsets.UTF_8));
                            } else {
                                multiPartEntity.addPart("geo[name]", new StringBody(mPlaceName, StandardCharsets.UTF_8));
                            }

                            multiPartEntity.addPart("geo[address]", new StringBody(mVicinity, StandardCharsets.UTF_8));
                        }

                        // The content length is read before execute, so totalSize is set before
                        // the listener reports.
                        totalSize = multiPartEntity.getContentLength();
                        httpPost.setEntity(multiPartEntity);
                        httpResponse = httpClient.execute(httpPost);

                        StatusLine statusLine = httpResponse.getStatusLine();

                        String responseString = EntityUtils.toString(httpResponse.getEntity());

                        // Only status 200 counts as success; any other status is logged and falls
                        // to the null return, which onPostExecute treats as failure.
                        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                            return responseString;
                        } else {
                            Log.e("Unable to add content: ", responseString);
                        }
                    } else {
                        // Holds up to six pairs: token, message and, with a place, the four geo
                        // fields.
                        List<NameValuePair> eventPairs = new ArrayList<NameValuePair>(7);

                        eventPairs.add(new BasicNameValuePair("access_token", accessToken));
                        eventPairs.add(new BasicNameValuePair("message", eventMessage));

                        if (mPlaceName != null) {
                            eventPairs.add(new BasicNameValuePair("geo[lat]", mLat + ""));
                            eventPairs.add(new BasicNameValuePair("geo[lng]", mLng + ""));

                            if (mPlaceName.equalsIgnoreCase("Your current location") || mPlaceName.equalsIgnoreCase("Your city location")) {
                                eventPairs.add(new BasicNameValuePair("geo[name]", mVicinity));
                            } else {
                                eventPairs.add(new BasicNameValuePair("geo[name]", mPlaceName));
                            }

                            eventPairs.add(new BasicNameValuePair("geo[address]", mVicinity));
                        }

                        HttpPost httpPost = new HttpPost("https://api.events.example/disaster/1/feeds/create.json");

                        try {
                            // Fields are encoded as UTF-8, so non-ASCII messages and names keep
                            // their characters.
                            httpPost.setEntity(new UrlEncodedFormEntity(eventPairs, StandardCharsets.UTF_8));
                            httpResponse = httpClient.execute(httpPost);

                            StatusLine statusLine = httpResponse.getStatusLine();

                            // A non-200 status here returns null without logging the body.
                            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                                return EntityUtils.toString(httpResponse.getEntity());
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Ignored for text-only posts, whose notification has no bar.
            if (imagePath != null) {
                notification.setProgress(100, progress[0], false).setContentText("Adding event in progress (" + progress[0] + "/100)");
                notificationManager.notify(rndNumForId, notification.build());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A non-null body means the server accepted the event.
            if (result != null) {
                if (imagePath != null) {
                    notification.setContentText("Adding event complete").setProgress(0, 0, false);
                    // Clearing the static path stops a later instance from attaching the sent
                    // photo again; after a failure the path is kept.
                    imagePath = null;
                } else {
                    notification.setContentText("Adding event complete");
                }

                // When the application's ma has showTweet false and currentEvent "all", the
                // response body goes to appendNewEvent; otherwise getEvents(1) is called.
                if ((! ((Rentavio)getApplication()).ma.showTweet) && ((Rentavio)getApplication()).ma.currentEvent.equalsIgnoreCase("all")) {
                    ((Rentavio)getApplication()).ma.appendNewEvent(result);
                } else {
                    ((Rentavio)getApplication()).ma.getEvents(1);
                }

                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "Event");
                    json.put("message", "New events added. Touch to load.");

                    LinkedList<String> notificationGroups = new LinkedList<String>();
                    notificationGroups.add("rentavio");

                    // Announces the new event to the "rentavio" channel with a payload of type
                    // "Event". A JSON error skips the announcement silently.
                    Push.sendPush(notificationGroups, 2, json);
                } catch (JSONException e) {}
            } else {
                // The failure bar is shown only when showTweet is false.
                if (! ((Rentavio)getApplication()).ma.showTweet) {
                    ((Rentavio)getApplication()).ma.showNotificationBar("Unable to add event", false, true);
                }

                if (imagePath != null) {
                    notification.setContentText("Unable to add event").setProgress(0, 0, false);
                } else {
                    notification.setContentText("Unable to add event");
                }
            }

            // The final text is posted and then cancelled under the same id, so the notification
            // is removed.
            notificationManager.notify(rndNumForId, notification.build());
            notificationManager.cancel(rndNumForId);

            // The saved draft is emptied whatever the outcome, and the text box is cleared with
            // its cursor shown again.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(getString(R.string.pref_create_event_text_key), "");
            editor.commit();

            txtEventMessage.setText("");
            txtEventMessage.setCursorVisible(true);
        }
    }

    /*
     * Shows runtime permission rationale. Ask the user to accept or deny access.
     */
    private void showRationaleDialog() {
        // Accept asks for the location permission again; cancel toasts and finishes the activity.
        // setCancelable(false) means one of the two buttons must be chosen.
        new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ActivityCompat.requestPermissions(CreateEventActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            } }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_denied), Toast.LENGTH_LONG).show();

                dialog.dismiss();
                finish();
            } }).setCancelable(false).setTitle(getResources().getString(R.string.location_permission_needed)).setMessage(getResources().getString(R.string.location_permission_needed_message)).show();
    }
}
