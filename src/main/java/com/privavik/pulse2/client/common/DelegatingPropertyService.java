package com.privavik.pulse2.client.common;

import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * The client's properties, delegated to the Java system properties: a user sets them with -D or in
 * the host's config.ini. That one source serves every scope.
 */
public class DelegatingPropertyService {

	/**
	 * A single shared instance; it holds no state of its own.
	 */
	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the value of the key, else <code>def</code>
	 */
	public String getStringProperty(String key, String def) {
		// With a null def, a missing key gives null.
		return System.getProperty(key, def);
	}

	/**
	 * The scope is ignored: every scope gets the same value.
	 */
	public String getStringProperty(String key, PropertyScope scope, String def) {
		return getStringProperty(key, def);
	}
}
