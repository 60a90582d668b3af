/*
 * Tracks two sets of shortcut files, one for launching and one for uninstalling, and deletes them
 * from disk. Files are added one at a time, or a whole set is replaced through a setter. The
 * getters return the live sets, so changes made through them change this object. The delete
 * methods remove each tracked file or directory tree, report which deletions succeeded, and then
 * empty the set even when some deletions failed.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class WellKnownShortcuts {

	private Set<File> launchShortcuts;
	private Set<File> uninstallShortcuts;

	public WellKnownShortcuts() {
		launchShortcuts = new HashSet<File>();
		uninstallShortcuts = new HashSet<File>();
	}
	
	/**
	 * The new sets hold the same File entries, so a later add or clear on one object leaves the
	 * other unchanged.
	 */
	public WellKnownShortcuts( WellKnownShortcuts shortcuts ) {
		launchShortcuts = new HashSet<File>(shortcuts.launchShortcuts);
		uninstallShortcuts = new HashSet<File>(shortcuts.uninstallShortcuts);
	}
	
	public Set<File> getLaunchShortcuts() {
		return launchShortcuts;
	}

	public void addLaunchShortcut( File launchShortcut ) {
		launchShortcuts.add( launchShortcut );
	}
	
	public Set<File> getUninstallShortcuts() {
		return uninstallShortcuts;
	}

	public void addUninstallShortcut( File uninstallShortcut ) {
		uninstallShortcuts.add( uninstallShortcut );
	}
	
	public boolean hasLaunchShortcuts() {
		return !launchShortcuts.isEmpty();
	}
	
	public boolean hasUninstallShortcuts() {
		return !uninstallShortcuts.isEmpty();
	}

	/**
	 * Removes all well known shortcuts and clears both sets.
	 * @return set of deleted shortcuts.
	 */
	
	public Set<File> deleteAllFiles() {
		Set<File> deletedFiles = new HashSet<File>();
		// Launch shortcuts are deleted before uninstall shortcuts; a file tracked in both sets
		// appears only once in the result.
		if (!launchShortcuts.isEmpty()) {
			for (File f : launchShortcuts) {
				if (recursiveDelete(f))
					deletedFiles.add(f);
			}
			launchShortcuts.clear();
		}
		if (!uninstallShortcuts.isEmpty()) {
			for (File f : uninstallShortcuts) {
				if (recursiveDelete(f))
					deletedFiles.add(f);
			}
			uninstallShortcuts.clear();
		}	
		return deletedFiles;
	}

	public Set<File> deleteUninstallShortcuts() {
		Set<File> deletedFiles = new HashSet<File>();
		if (!uninstallShortcuts.isEmpty()) {
			for (File f : uninstallShortcuts) {
				if (recursiveDelete(f))
					deletedFiles.add(f);
			}
			uninstallShortcuts.clear();
		}	
		return deletedFiles;
	}
	
	/**
	 * Keeps the given set itself rather than a copy, so the caller and this object share it.
	 */
	public void setLaunchShortcuts(Set<File> launchShortcuts) {
		this.launchShortcuts = launchShortcuts;
	}

	public void setUninstallShortcuts(Set<File> uninstallShortcuts) {
		this.uninstallShortcuts = uninstallShortcuts;
	}
	
	/**
	 * A null or missing path counts as deleted. A directory's children go first because
	 * File.delete cannot remove a non-empty directory, and only the top-level delete decides the
	 * result.
	 */
	public static boolean recursiveDelete(File f) {
		if (f == null || !f.exists())
			return true;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int c1 = 0; files != null && c1 < files.length; ++c1) {
				recursiveDelete(files[c1]);
			}		
		}
		return f.delete();
	}

}
