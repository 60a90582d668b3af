/*
 * Four places a shortcut can go, each with a fixed integer code from 1 to 4, returned by getValue.
 */
package com.privavik.pulse.client.common.shortcut;

public enum ShortcutLocation {
	DESKTOP(1), PROGRAM_MENU(2), START_MENU(3), STARTUP(4);
	
	private final int value;

	private ShortcutLocation(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
