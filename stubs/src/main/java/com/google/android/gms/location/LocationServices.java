/*
 * Stand-in for Google Play services' location entry points: the API token that a client is built
 * with and the fused location provider.
 */
package com.google.android.gms.location;

public class LocationServices {

	/**
	 * A bare Object, not a Play services Api.
	 */
	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
