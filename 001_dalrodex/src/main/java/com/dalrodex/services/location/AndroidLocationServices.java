/*
 * Wraps a Google Play Services connection to obtain the device's last known position and turn it
 * into the app's own Location with a country and continent code. onStart and onStop open and close
 * the connection, and its callbacks are forwarded to the LocationServicesListener, so setListener
 * has to be called before onStart. retrieveLocation reads the last fused location and
 * reverse-geocodes it on a background AsyncTask, reporting the result or null to the caller's
 * listener. A separate pair of methods stores and restores a location as a fixed byte layout under
 * the "Location" key of the storage service.
 */
package com.dalrodex.services.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.storage.StorageServices;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * {@link LocationServices} implementation for Android using
 * <code>android.location</code> package. Also requires dependency to Google
 * Play Services.
 */
public class AndroidLocationServices implements LocationServices,
		GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
	
	/**
	 * Runs geocoding off the main thread and hands the result back on it through onPostExecute.
	 */
	private class GetAddressTask extends AsyncTask<android.location.Location, Void, com.dalrodex.services.location.Location> {

		  Context mContext;
		  LocationListener mListener;
		  
		  public GetAddressTask(Context context, LocationListener listener) {
		      super();
		      mContext = context;
		      mListener = listener;
		  }
		  
		  @Override
		  protected com.dalrodex.services.location.Location doInBackground(android.location.Location... params) {
		      Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		      // Only the first location passed to execute is used.
		      android.location.Location loc = params[0];
		      List<Address> addresses = null;

		      try {
		          // Asks for at most one address; IOException, when the geocoder service or
		          // network is unavailable, and IllegalArgumentException, when latitude or
		          // longitude is out of range, both end in a null result.
		          addresses = geocoder.getFromLocation(loc.getLatitude(),
		        		  loc.getLongitude(), 1);
		      } catch (IOException e) {
		          return null;
		      } catch (IllegalArgumentException apie) {
		          return null;
		      }
		      
		      // An empty address list also yields null, so the listener receives null for every
		      // failure.
		      if (addresses != null && addresses.size() > 0) {

		          Address address = addresses.get(0);
		          return new com.dalrodex.services.location.Location(loc.getLatitude(), loc.getLongitude(), loc.getTime(), address.getCountryCode(), Continents.fromLocation(address.getCountryCode()));
		      }
		      
		      return null;
		  }

		  @Override
		  protected void onPostExecute(com.dalrodex.services.location.Location address) {
		      // Called on the main thread even when the result is null, so the listener must
		      // accept null.
		      mListener.onLocationAvailable(address);
		  }
		}

	/** App context for Google Play Services and geocoding. */
	private Context mContext = AppContextHolder.getApplicationContext();

	/** Connection to Google Play Services. */
	private GoogleApiClient mLocationClient = new GoogleApiClient.Builder(
			mContext).addApi(
			com.google.android.gms.location.LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();

	/** Connectivity listener. */
	private LocationServicesListener mListener;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrodex.services.location.LocationServices#setListener(com.
	 * dalrodex.services.location.LocationServices.LocationServicesListener)
	 */
	@Override
	public void setListener(LocationServicesListener listener) {
		mListener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalrodex.services.location.LocationServices#onStart()
	 */
	@Override
	public void onStart() {
		// Open connection to Google Play Services
		mLocationClient.connect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalrodex.services.location.LocationServices#onStop()
	 */
	@Override
	public void onStop() {
		// Close connection to Google Play Services
		mLocationClient.disconnect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalrodex.services.location.LocationServices#retrieveLocation(
	 * com.dalrodex.services.location.LocationServices.LocationListener)
	 */
	@Override
	public void retrieveLocation(LocationListener listener) {

		// Get location from Google play services 
		android.location.Location location = com.google.android.gms.location.LocationServices.FusedLocationApi
					.getLastLocation(mLocationClient);

		// When no last location is available, the listener is called right away on the calling
		// thread instead of later from the task.
		if (location != null) {
			// Get country code form location coordinates
			new GetAddressTask(mContext, listener).execute(location);
		} else {
			listener.onLocationAvailable(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrodex.services.location.LocationServices#isLocationSupported
	 * ()
	 */
	@Override
	public boolean isLocationSupported() {

		// Any status other than SUCCESS, such as services missing or needing an update, counts as
		// unsupported.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

		if (resultCode == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
	}

	@Override
	public void onConnected(Bundle bundle) {

		// mListener must already be set, since these callbacks use it without a null check.
		mListener.onLocationConnected();

	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The suspension cause is not passed on to the listener.
		mListener.onLocationDisconnected();

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mListener.onLocationConnectionFailed();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalrodex.services.location.LocationServices#loadLocationFromPersistentStorage
	 * ()
	 */
	@Override
	public Location loadLocationFromPersistentStorage() {
		
		StorageServices storageServices = ServicesProvider.instance.getStorageServices();
		
		// A missing key means nothing was saved yet, and the method then returns null.
		if (storageServices.propertyExists("Location")) {
			
			byte[] serdata = storageServices
					.getProperty("Location");
			
			// Reads the layout written by saveLocationToPersistentStorage in the same order: two
			// doubles, then for each code a four-byte length followed by that many bytes.
			ByteBuffer ser = ByteBuffer.wrap(serdata);

			double latitude = ser.getDouble();
				
			double longitude = ser.getDouble();

			int size = ser.getInt();
			byte[] data = new byte[size];
			String countryCode = null;
			// A stored length of 0 leaves the code null. Bytes are decoded with the platform
			// default charset.
			if (size > 0) {
				ser.get(data);
				countryCode = new String(data);
			}

			size = ser.getInt();
			data = new byte[size];
			String continentCode = null;
			if (size > 0) {
				ser.get(data);
				continentCode = new String(data);

			}

			// The fix time is not stored, so a loaded location always has time 0.
			return new com.dalrodex.services.location.Location(latitude,
					longitude, 0, countryCode, continentCode);
		} else {
			if (L.isEnabled())
				L.d("Location not set in persistent storage.");
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dalrodex.services.location.LocationServices#saveLocationToPersistentStorage
	 * (com.dalrodex.services.location.Location)
	 */
	@Override
	public void saveLocationToPersistentStorage(
			com.dalrodex.services.location.Location location) {
		// Two 8-byte doubles plus a 4-byte length and the bytes of each code; two-character
		// country and continent codes give 8+8+4+2+4+2 = 28 bytes.
		int allocateSize = 8 + 8
							+ location.getmCountryCode().length() + 4
							+ location.getmContinentCode().length() + 4;
		// Uses the default big-endian order, which matches the plain wrap used when loading.
		ByteBuffer ser = ByteBuffer.allocate(allocateSize);
		try {
			ser.putDouble(location.getmLatitude());
			ser.putDouble(location.getmLongitude());
			ser.putInt(location.getmCountryCode().length());
			ser.put(location.getmCountryCode().getBytes("UTF-8"));
			ser.putInt(location.getmContinentCode().length());
			ser.put(location.getmContinentCode().getBytes("UTF-8"));
			ServicesProvider.instance.getStorageServices().setProperty("Location", ser.array());
		} catch (IOException e) {
			if (L.isEnabled())
				L.e("Unable to write location data to persistent storage");
		}
	}

}
