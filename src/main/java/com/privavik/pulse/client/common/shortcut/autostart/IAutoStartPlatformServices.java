package com.privavik.pulse.client.common.shortcut.autostart;

/**
 * Auto start related operations.
 */
public interface IAutoStartPlatformServices {
	
	/**
	 * Adds an application as a login item
	 * @param name Main name of the application
	 * @param path Path to the application
	 */
	public void addLoginItem( String name, String path ) throws Exception;

	/**
	 * Removes an application from the login items
	 * @param name Main name of the application
	 * @param path Path to the application
	 */
	public void removeLoginItem( String name, String path ) throws Exception;
	
}
