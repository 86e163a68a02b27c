package com.rentavio.tudlo.util;

import com.rentavio.tudlo.data.model.DayForecast;
import com.rentavio.tudlo.data.model.Weather;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Placeholder: its owner replaces it. */
public class JSONWeatherParser {
	public static Weather getWeather(JSONObject data) throws JSONException { return new Weather(); }
	public static void getForecastWeather(JSONObject data, ArrayList<DayForecast> list) throws JSONException {}
}
