/*
 * A user calls setListener, then onStart and onStop to connect and disconnect, and learns the
 * outcome through LocationServicesListener. retrieveLocation answers through its own
 * LocationListener. Loading from persistent storage takes no key, so the storage holds a single
 * Location.
 */
package com.dalrodex.services.location;

/**
 * The device's location: connection to the location provider, the current location and the
 * location kept in persistent storage.
 */
public interface LocationServices {

	public interface LocationServicesListener {

		public void onLocationConnected();

		public void onLocationDisconnected();

		public void onLocationConnectionFailed();
	}

	public interface LocationListener {

		/** Gets null when no location could be found. */
		public void onLocationAvailable(Location location);
	}

	public void setListener(LocationServicesListener listener);

	public void onStart();

	public void onStop();

	public void retrieveLocation(LocationListener listener);

	public boolean isLocationSupported();

	public Location loadLocationFromPersistentStorage();

	public void saveLocationToPersistentStorage(Location location);
}
