package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * The properties requirement of a blueprint.
 */
public class ClientBlueprintProperties {

	private final Properties properties;

	public ClientBlueprintProperties(Properties properties) {
		// The object is kept rather than copied, so later changes to it show through.
		this.properties = properties;
	}

	/**
	 * @return the value, or null when the blueprint does not set the key
	 */
	public String getProperty(String key) {
		// Properties.getProperty also looks in the defaults of the Properties.
		return properties.getProperty(key);
	}
}
