package com.rentavio.tudlo.data.model;

/** Placeholder: its owner replaces it. */
public class DayForecast {
	public Weather weather = new Weather();
	public ForecastTemp forecastTemp = new ForecastTemp();
	public String getStringDate() { return null; }
	public static class ForecastTemp { public float day; }
}
