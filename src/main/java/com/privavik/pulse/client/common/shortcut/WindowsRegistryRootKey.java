package com.privavik.pulse.client.common.shortcut;

public enum WindowsRegistryRootKey {
	/**
	 * Root hive to write registry entries under.
	 */
	HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE;
}
