package com.rentavio.tudlo.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current weather at a place as OpenWeatherMap reports it; the temperature is in Kelvin.
 */
public class Weather {
	public Location location = new Location();
	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();
	public Wind wind = new Wind();
	/** Time of the data, epoch seconds. */
	public long date;

	public String getStringDate() {
		return formatDate(date);
	}

	static String formatDate(long seconds) {
		return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	public static class Location {
		private String city, country;

		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
		public String getCountry() { return country; }
		public void setCountry(String country) { this.country = country; }
	}

	public static class CurrentCondition {
		private String condition, descr, icon;
		private int humidity;

		public String getCondition() { return condition; }
		public void setCondition(String condition) { this.condition = condition; }
		public String getDescr() { return descr; }
		public void setDescr(String descr) { this.descr = descr; }
		public int getHumidity() { return humidity; }
		public void setHumidity(int humidity) { this.humidity = humidity; }
		/** The OpenWeatherMap icon code, e.g. "10d". */
		public void setIcon(String icon) { this.icon = icon; }
		public String getIconURL() { return "http://openweathermap.org/img/w/" + icon + ".png"; }
	}

	public static class Temperature {
		private double temp;

		public double getTemp() { return temp; }
		public void setTemp(double temp) { this.temp = temp; }
	}

	public static class Wind {
		private double speed;

		/** Metres a second. */
		public double getSpeed() { return speed; }
		public void setSpeed(double speed) { this.speed = speed; }
	}
}
