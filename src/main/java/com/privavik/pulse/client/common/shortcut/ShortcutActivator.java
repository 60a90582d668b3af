/*
 * Holds the bundle context in a static field from start until stop so the static createFilter can
 * build OSGi filters. Calls outside that window throw IllegalStateException, and bad filter syntax
 * becomes an IllegalArgumentException carrying the filter string.
 */
package com.privavik.pulse.client.common.shortcut;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

public class ShortcutActivator implements BundleActivator {
	public final static String PLUGIN_ID = "com.privavik.pulse.client.common.shortcut";

	private static BundleContext context;

	public void start(BundleContext bundleContext) throws Exception {
		ShortcutActivator.context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		ShortcutActivator.context = null;
	}

	public static Filter createFilter(String filterString) {
		if (context == null)
			throw new IllegalStateException("context is not initialized");
		try {
			return context.createFilter(filterString);
		} catch (InvalidSyntaxException ex) {
			throw new IllegalArgumentException(filterString, ex);
		}
	}

}
