/*
 * Tells a primary shortcut apart from a secondary one.
 */
package com.privavik.pulse.client.common.shortcut;

public enum ShortcutType {
	PRIMARY, SECONDARY;
}
