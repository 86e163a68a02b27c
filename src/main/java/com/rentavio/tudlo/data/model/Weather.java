package com.rentavio.tudlo.data.model;

/** Placeholder: its owner replaces it. */
public class Weather {
	public Location location = new Location();
	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();
	public Wind wind = new Wind();
	public String getStringDate() { return null; }
	public static class Location { public String getCity() { return null; } public String getCountry() { return null; } }
	public static class CurrentCondition { public String getCondition() { return null; } public String getDescr() { return null; } public float getHumidity() { return 0; } public String getIconURL() { return null; } }
	public static class Temperature { public float getTemp() { return 0; } }
	public static class Wind { public float getSpeed() { return 0; } }
}
