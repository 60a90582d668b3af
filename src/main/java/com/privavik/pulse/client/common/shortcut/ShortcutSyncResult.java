package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * Result of a shortcut sync on a platform.
 */
public class ShortcutSyncResult {
	/**
	 * The shortcut file that was synced, paired with what the sync did to it.
	 */
	public final File link;
	public final ShortcutSyncResultAction action;

	public ShortcutSyncResult(File link, ShortcutSyncResultAction action) {
		this.link = link;
		this.action = action;
	}
}
