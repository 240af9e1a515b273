/*
 * A Robolectric shadow for Geocoder: getFromLocation ignores its coordinates and maxResults and
 * returns the one static list shared by every instance. Tests replace that list before they
 * retrieve a location.
 */
package com.dalrodex.services.location;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for the tests: every Geocoder answers the addresses set here (Robolectric's
 * own shadow holds them per instance, and the code makes its own instance).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	/**
	 * Package-private and static, so tests in this package assign it directly. The list is
	 * returned as it is.
	 */
	static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses;
	}
}
