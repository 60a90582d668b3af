/*
 * Outcomes a shortcut sync can report: created, changed, or already up to date.
 */
package com.privavik.pulse.client.common.shortcut;

public enum ShortcutSyncResultAction {
	CREATED, CHANGED, UP_TO_DATE
}
