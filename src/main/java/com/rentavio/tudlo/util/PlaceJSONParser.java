package com.rentavio.tudlo.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Google Places answer (nearby search or text search) into one map a place, with the keys
 * place_name, vicinity, lat, lng and reference.
 */
public class PlaceJSONParser {

	public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
		JSONArray results = jObject.getJSONArray("results");
		List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < results.length(); i++) {
			places.add(getPlace(results.getJSONObject(i)));
		}
		return places;
	}

	private HashMap<String, String> getPlace(JSONObject jPlace) throws JSONException {
		HashMap<String, String> place = new HashMap<String, String>();
		JSONObject location = jPlace.getJSONObject("geometry").getJSONObject("location");
		place.put("place_name", jPlace.optString("name", "-NA-"));
		// A nearby search gives the vicinity, a text search the formatted address.
		place.put("vicinity", jPlace.has("vicinity") ? jPlace.getString("vicinity") : jPlace.optString("formatted_address", "-NA-"));
		place.put("lat", location.getString("lat"));
		place.put("lng", location.getString("lng"));
		place.put("reference", jPlace.optString("reference"));
		return place;
	}
}
