/*
 * Each call fetches the private preferences file through the context in AppContextHolder, so that
 * context must be set before any method here runs. Byte values are stored as NO_WRAP Base64
 * strings and decoded again on the way back.
 */
package com.dalrodex.services.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dalrodex.utils.AppContextHolder;

/**
 * {@link StorageServices} on the app's own SharedPreferences; values are kept as Base64 text.
 */
public class AndroidStorageServices implements StorageServices {

	private static final String PREFERENCES_NAME = "dalrodex_storage";

	private SharedPreferences getPreferences() {
		return AppContextHolder.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	@Override
	public boolean propertyExists(String name) {
		return getPreferences().contains(name);
	}

	@Override
	public byte[] getProperty(String name) {
		String value = getPreferences().getString(name, null);
		// A name that is absent gives null. A present value that is not valid Base64 makes decode
		// throw IllegalArgumentException.
		return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
	}

	@Override
	public void setProperty(String name, byte[] value) {
		// commit() writes synchronously, so the value is stored by the time this returns.
		getPreferences().edit().putString(name, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
	}
}
