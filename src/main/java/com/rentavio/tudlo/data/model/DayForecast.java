package com.rentavio.tudlo.data.model;

/**
 * One day of an OpenWeatherMap daily forecast: its date, day temperature (Celsius) and condition.
 */
public class DayForecast {
	public Weather weather = new Weather();
	public ForecastTemp forecastTemp = new ForecastTemp();
	/** The day, epoch seconds. */
	public long timestamp;

	public String getStringDate() {
		return Weather.formatDate(timestamp);
	}

	public static class ForecastTemp {
		public double day;
	}
}
