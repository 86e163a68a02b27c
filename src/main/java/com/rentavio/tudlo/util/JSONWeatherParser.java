/*
 * Maps OpenWeatherMap JSON into the app's Weather and DayForecast models. getWeather fills one
 * Weather from a current-weather object. getForecastWeather appends one DayForecast for each
 * element of the "list" array to a list the caller owns. Both use setCondition, which reads only
 * the first entry of the "weather" array.
 */
package com.rentavio.tudlo.util;

import com.rentavio.tudlo.data.model.DayForecast;
import com.rentavio.tudlo.data.model.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads OpenWeatherMap answers: the current weather (/data/2.5/weather) and the daily forecast
 * (/data/2.5/forecast/daily).
 */
public class JSONWeatherParser {

	public static Weather getWeather(JSONObject data) throws JSONException {
		Weather weather = new Weather();
		weather.location.setCity(data.getString("name"));
		weather.location.setCountry(data.getJSONObject("sys").getString("country"));
		setCondition(weather, data);
		JSONObject main = data.getJSONObject("main");
		weather.currentCondition.setHumidity(main.getInt("humidity"));
		weather.temperature.setTemp(main.getDouble("temp"));
		weather.wind.setSpeed(data.getJSONObject("wind").getDouble("speed"));
		// dt is stored as the API gives it, in seconds since the epoch, not in milliseconds.
		weather.date = data.getLong("dt");
		return weather;
	}

	/** Adds one entry a day of the answer to the list. */
	public static void getForecastWeather(JSONObject data, ArrayList<DayForecast> list) throws JSONException {
		JSONArray days = data.getJSONArray("list");
		// The list is appended to and never cleared, so two calls with the same list hold each day
		// twice. A JSONException partway leaves the days before it added.
		for (int i = 0; i < days.length(); i++) {
			JSONObject jDay = days.getJSONObject(i);
			DayForecast day = new DayForecast();
			day.timestamp = jDay.getLong("dt");
			day.forecastTemp.day = jDay.getJSONObject("temp").getDouble("day");
			setCondition(day.weather, jDay);
			list.add(day);
		}
	}

	private static void setCondition(Weather weather, JSONObject data) throws JSONException {
		// getJSONObject(0) throws JSONException on an empty or missing array, so a reading with no
		// condition aborts the whole parse instead of leaving the fields empty.
		JSONObject jWeather = data.getJSONArray("weather").getJSONObject(0);
		weather.currentCondition.setCondition(jWeather.getString("main"));
		weather.currentCondition.setDescr(jWeather.getString("description"));
		weather.currentCondition.setIcon(jWeather.getString("icon"));
	}
}
