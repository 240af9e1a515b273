/*
 * An immutable value: the constructor sets all five fields once and the getters, named with their
 * m prefix, only read them.
 */
package com.dalrodex.services.location;

/**
 * A position with the time of its fix and the codes of its country and continent.
 */
public class Location {

	private double mLatitude;

	private double mLongitude;

	/**
	 * The caller decides the time of the fix. In the tests a location loaded back from persistent
	 * storage carries 0 here.
	 */
	private long mTime;

	private String mCountryCode;

	/**
	 * Never checked against mCountryCode, so the caller must pass a matching pair, such as FR with
	 * EU from Continents.
	 */
	private String mContinentCode;

	public Location(double latitude, double longitude, long time, String countryCode,
			String continentCode) {
		mLatitude = latitude;
		mLongitude = longitude;
		mTime = time;
		mCountryCode = countryCode;
		mContinentCode = continentCode;
	}

	public double getmLatitude() {
		return mLatitude;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public long getmTime() {
		return mTime;
	}

	public String getmCountryCode() {
		return mCountryCode;
	}

	public String getmContinentCode() {
		return mContinentCode;
	}
}
