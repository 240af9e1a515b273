/*
 * Reads the response code that billing bundles carry, accepting a missing entry, an Integer or a
 * Long.
 */
package com.dalrodex.iap_utils;

import android.os.Bundle;

public class Utils {

	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The "RESPONSE_CODE" entry of a billing bundle: absent means 0 (OK), an Integer or a Long
	 * gives its value.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) {
			return 0;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			// A long outside the int range keeps only its low 32 bits after this cast.
			return (int) ((Long) code).longValue();
		}
		// Any other type, a String for example, ends in this exception instead of a default.
		throw new IllegalArgumentException("Unexpected type for " + RESPONSE_CODE + ": "
				+ code.getClass().getName());
	}
}
