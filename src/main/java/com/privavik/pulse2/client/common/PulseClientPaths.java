package com.privavik.pulse2.client.common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the client keeps its files.
 */
public class PulseClientPaths {

	private static final String CONFIGURATION_AREA_PROPERTY = "osgi.configuration.area";

	private static final PulseClientPaths INSTANCE = new PulseClientPaths();

	public static PulseClientPaths getInstance() {
		return INSTANCE;
	}

	/**
	 * In the OSGi host, the framework's configuration area (a file: URL that Equinox sets);
	 * without a host, the folder .pulse under the user's home.
	 */
	public File getConfigurationDirectory() {
		String area = System.getProperty(CONFIGURATION_AREA_PROPERTY);
		if (area != null) {
			try {
				// For example "file:/opt/app/configuration/" gives /opt/app/configuration/.
				return new File(new URL(area).getPath());
			} catch (MalformedURLException e) {
				// An area that is not a URL is taken as a plain path.
				return new File(area);
			}
		}
		// Used only when no configuration area is set.
		return new File(System.getProperty("user.home"), ".pulse");
	}
}
