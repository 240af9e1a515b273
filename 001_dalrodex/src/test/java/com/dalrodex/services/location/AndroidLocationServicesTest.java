/*
 * Tests AndroidLocationServices under Robolectric: the connection callbacks with and without the
 * com.google.android.gms package, retrieval from the last known GPS fix together with a geocoded
 * country, the round trip through persistent storage, and continent coverage. setUp gives the
 * Robolectric application to AppContextHolder, which returns null until then. Listener callbacks
 * and retrieved locations all go into one events list, so an assertion checks the order of
 * everything reported.
 */
package com.dalrodex.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;

import com.dalrodex.services.location.LocationServices.LocationListener;
import com.dalrodex.services.location.LocationServices.LocationServicesListener;
import com.dalrodex.utils.AppContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationServicesTest {

	private final List<Object> events = new ArrayList<Object>();
	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		AppContextHolder.setApplicationContext(application);
	}

	private AndroidLocationServices services() {
		AndroidLocationServices services = new AndroidLocationServices();
		services.setListener(new LocationServicesListener() {
			public void onLocationConnected() {
				events.add("connected");
			}

			public void onLocationDisconnected() {
				events.add("disconnected");
			}

			public void onLocationConnectionFailed() {
				events.add("failed");
			}
		});
		return services;
	}

	/**
	 * The answer may arrive later on the main looper. The loop therefore idles the looper every 20
	 * ms, for at most 100 rounds or about two seconds, until one entry arrives. It then requires
	 * exactly one entry, which may be null.
	 */
	private Location retrieve(AndroidLocationServices services) throws InterruptedException {
		services.retrieveLocation(new LocationListener() {
			public void onLocationAvailable(Location location) {
				events.add(location);
			}
		});
		for (int i = 0; i < 100 && events.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, events.size());
		return (Location) events.get(0);
	}

	/**
	 * Registering this package in the shadow package manager is what turns isLocationSupported to
	 * true in the test below.
	 */
	private void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(application.getPackageManager()).installPackage(playServices);
	}

	@Test
	public void connectionReachesTheListenerWithAndWithoutPlayServices() {
		AndroidLocationServices services = services();
		// Without the package, onStart leads to "failed". With it, onStart and onStop lead to
		// "connected" and then "disconnected". Each is delivered only after the main looper is
		// idled.
		assertFalse(services.isLocationSupported());
		services.onStart();
		shadowOf(Looper.getMainLooper()).idle();

		installPlayServices();
		assertTrue(services.isLocationSupported());
		services.onStart();
		services.onStop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("failed", "connected", "disconnected"), events);
	}

	@Test
	public void retrievedLocationHasTheFixAndTheAddressCodes() throws Exception {
		// Sets up the last known GPS fix in the shadow LocationManager, and has the geocoder
		// return one address with country FR.
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(1234567L);
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.FRANCE);
		address.setCountryCode("FR");
		GeocoderShadow.addresses = Collections.singletonList(address);
		AndroidLocationServices services = services();
		Location location = retrieve(services);
		assertEquals(48.85, location.getmLatitude(), 0);
		assertEquals(2.35, location.getmLongitude(), 0);
		assertEquals(1234567L, location.getmTime());
		assertEquals("FR", location.getmCountryCode());
		// EU is what Continents.fromLocation gives for FR, so the continent follows the geocoded
		// country.
		assertEquals("EU", location.getmContinentCode());

		events.clear();
		// An empty address list gives a null location even though a fix exists.
		GeocoderShadow.addresses = Collections.emptyList();
		assertNull(retrieve(services));
	}

	@Test
	public void noFixGivesNullAtOnce() throws Exception {
		final List<Location> results = new ArrayList<Location>();
		services().retrieveLocation(new LocationListener() {
			public void onLocationAvailable(Location location) {
				results.add(location);
			}
		});
		assertEquals(Collections.singletonList(null), results);
	}

	@Test
	public void savedLocationLoadsBackWithoutItsTime() {
		assertNull(services().loadLocationFromPersistentStorage());
		// A new instance reads what another instance saved, so the value lives in storage and not
		// in the object. The time 99 comes back as 0.
		services().saveLocationToPersistentStorage(new Location(-33.87, 151.21, 99, "AU", "OC"));

		Location loaded = new AndroidLocationServices().loadLocationFromPersistentStorage();
		assertEquals(-33.87, loaded.getmLatitude(), 0);
		assertEquals(151.21, loaded.getmLongitude(), 0);
		assertEquals(0, loaded.getmTime());
		assertEquals("AU", loaded.getmCountryCode());
		assertEquals("OC", loaded.getmContinentCode());
	}

	@Test
	public void continentsCoverEveryCountryCode() {
		// Every country code that Locale knows must map to some continent; a failing code becomes
		// the assertion message.
		for (String country : Locale.getISOCountries()) {
			assertTrue(country, Continents.fromLocation(country) != null);
		}
		assertEquals("SA", Continents.fromLocation("br"));
		// The country SA lies in AS; it is a different key from the continent code SA.
		assertEquals("AS", Continents.fromLocation("SA"));
		assertNull(Continents.fromLocation("ZZ"));
		assertNull(Continents.fromLocation(null));
	}
}
