package com.privavik.pulse2.model.properties;

/**
 * The scope a property is asked in.
 */
public enum PropertyScope {
	/**
	 * DelegatingPropertyService answers the same for both scopes.
	 */
	CLIENT, BLUEPRINT;
}
