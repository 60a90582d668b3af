package com.privavik.pulse.client.common.winregistry;

/**
 * Each operation takes a WindowsRegistryKey that holds a root key and a path under it. The
 * mutating methods and the existence check return a boolean, which is the only outcome a caller
 * gets back.
 */
public interface IRegistryEnabledPlatformServices {
	/**
	 * Returns <code>true</code> if a registry key is currently defined in the
	 * system, <code>false</code> otherwise.
	 */
	public boolean isRegistryKeyDefined(WindowsRegistryKey key);

	/**
	 * Creates the given windows registry key if it is not already defined, does
	 * nothing otherwise.
	 */
	public boolean createRegistryKeyIfNeeded(WindowsRegistryKey key);

	/**
	 * Deletes the given windows registry key if it is defined in the system,
	 * does nothing otherwise.
	 */
	public boolean deleteRegistryKeyIfExists(WindowsRegistryKey key);

	/**
	 * Deletes the named value of the given key if it exists.
	 */
	public boolean deleteRegistryValueIfExist(WindowsRegistryKey parent,
			String keyName);

	/**
	 * Updates the given windows registry value of the given key.
	 */
	public boolean setRegistryValue(WindowsRegistryKey key,
			WindowsRegistryValue value);

	/**
	 * Returns a {@link WindowsRegistryValue} object representing the given
	 * windows registry value of the given key.
	 */
	public WindowsRegistryValue getRegistryValue(WindowsRegistryKey key,
			String name);
}
