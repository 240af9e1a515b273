/*
 * One shared instance creates the AndroidStorageServices on the first request and returns that
 * same object afterwards.
 */
package com.dalrodex.services;

import com.dalrodex.services.storage.AndroidStorageServices;
import com.dalrodex.services.storage.StorageServices;

/**
 * Hands out the services of the device the app runs on.
 */
public class ServicesProvider {

	public static final ServicesProvider instance = new ServicesProvider();

	private StorageServices mStorageServices;

	/**
	 * Synchronized so that two threads asking at the same moment cannot each create a separate
	 * storage object.
	 */
	public synchronized StorageServices getStorageServices() {
		if (mStorageServices == null) {
			mStorageServices = new AndroidStorageServices();
		}
		return mStorageServices;
	}
}
