package com.Quarilor.CMI.Modules.GeoIP;

/**
 * Where an IP address is, as far as the location data knows.
 */
public class IPLocation {

    private final String countryCode;
    private final String countryName;
    private final String city;

    public IPLocation(String countryCode, String countryName, String city) {
	this.countryCode = countryCode;
	this.countryName = countryName;
	this.city = city;
    }

    public String getCountryCode() {
	return countryCode;
    }

    public String getCountryName() {
	return countryName;
    }

    public String getCity() {
	return city;
    }
}
