/*
 * AndroidStorageServices implements this and ServicesProvider hands it out; the property name is
 * the key.
 */
package com.dalrodex.services.storage;

/**
 * Named byte values that outlive the app's process.
 */
public interface StorageServices {

	public boolean propertyExists(String name);

	public byte[] getProperty(String name);

	public void setProperty(String name, byte[] value);
}
