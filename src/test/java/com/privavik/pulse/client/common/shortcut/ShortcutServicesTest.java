/*
 * Exercises the shared shortcut bookkeeping of AbstractShortcutServices against a per-test
 * temporary configuration folder. Records mapping a blueprint to its launch and uninstall shortcut
 * files are built through getWellKnownShortcuts, written by persist to shortcuts.properties, and
 * read back by a fresh TestShortcutServices through load or refreshIfNeeded. The configuration
 * folder is static, so it is set before each test and reset to null after it. Further tests cover
 * blueprint renaming, the common root folder of a blueprint's shortcuts, uninstall labels, the
 * value and file comparison helpers, undo backup and restore, and pruning of empty folders.
 */
package com.privavik.pulse.client.common.shortcut;

import static com.privavik.pulse.client.common.shortcut.PlatformServicesTest.read;
import static com.privavik.pulse.client.common.shortcut.PlatformServicesTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutServicesTest {

	/** The interface's platform methods and getIconForShortcut, as a platform fragment supplies them. */
	static class TestShortcutServices extends AbstractShortcutServices {

		/**
		 * Looks for the icon as a sibling named after the shortcut plus ".icon", so menu/P/launch
		 * has menu/P/launch.icon, and returns null when that file does not exist.
		 */
		class UndoDefinition extends FileBasedUndoShortcutsDefinition {
			protected File getIconForShortcut(File shortcutFile) {
				File icon = new File(shortcutFile.getParentFile(), shortcutFile.getName() + ".icon");
				return icon.exists() ? icon : null;
			}
		}

		public String getBinaryPropertySuffix() {
			return "test";
		}

		public void deleteShortcuts(String blueprint) {
		}

		public void createLauncherShortcut(ShortcutDefinition definition) {
		}

		public void createLauncherUninstallShortcut(ShortcutDefinition definition) {
		}

		public void syncShortcuts(String blueprintId, List<ShortcutDefinition> launchDefinition,
				ShortcutDefinition uninstaller) {
		}

		public String getShortcutName(String blueprintId) {
			return blueprintId;
		}

		/**
		 * Takes a backup of the blueprint's shortcuts as they stand at call time; the IOException
		 * is rethrown unchecked because this method declares no checked exception.
		 */
		public IUndoShortcutsDefinition getUndoShortcutsDefinition(String blueprintId, IProgressMonitor progress) {
			UndoDefinition undo = new UndoDefinition();
			undo.setBlueprintId(blueprintId);
			try {
				undo.backupShortcuts(getWellKnownShortcuts(blueprintId), progress);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return undo;
		}

		public void restoreShortcutDefinitions(IUndoShortcutsDefinition undoDefinition, IProgressMonitor progress) {
			try {
				((UndoDefinition) undoDefinition).restoreBackupShortcuts(progress);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public File getUninstallerTarget(String blueprintId) {
			return null;
		}

		public void removeUninstallerShortcut(String blueprintId) {
		}
	}

	/**
	 * JUnit gives each test a new folder and deletes it afterwards; every shortcut file and the
	 * configuration live under it.
	 */
	@TempDir
	File tmp;

	private File config;
	private final TestShortcutServices services = new TestShortcutServices();

	/**
	 * The configuration folder is static on AbstractShortcutServices, so every instance in a test,
	 * including the second ones made to read back, uses the same shortcuts.properties.
	 */
	@BeforeEach
	void pointAtTemporaryConfiguration() {
		config = new File(tmp, "config");
		AbstractShortcutServices.setConfigurationDirectory(config);
	}

	@AfterEach
	void resetConfiguration() {
		// Resets the static setting so it does not keep pointing at this test's deleted temporary
		// folder.
		AbstractShortcutServices.setConfigurationDirectory(null);
	}

	private File shortcutsFile() {
		return new File(config, "shortcuts.properties");
	}

	@Test
	void recordIsPersistedSortedAndReadBackByAnotherInstance() throws IOException {
		File launch = write(new File(tmp, "menu/P/launch.desktop"), "launch");
		File uninstall = write(new File(tmp, "menu/P/uninstall.desktop"), "uninstall");
		// 'zeta' is recorded before 'alpha' so the check below can show that the file is written
		// in sorted key order.
		services.getWellKnownShortcuts("zeta").addLaunchShortcut(launch);
		services.getWellKnownShortcuts("alpha").addLaunchShortcut(launch);
		services.getWellKnownShortcuts("alpha").addUninstallShortcut(uninstall);
		services.persist();

		List<String> keys = new ArrayList<String>();
		// Lines starting with # are header comments and are skipped; each other line is cut at its
		// first '=' to get its key.
		for (String line : Files.readAllLines(shortcutsFile().toPath())) {
			if (!line.startsWith("#")) {
				keys.add(line.substring(0, line.indexOf('=')));
			}
		}
		// Sorting is by whole key, so both launch keys come before uninstall.alpha.
		assertEquals(List.of("launch.alpha", "launch.zeta", "uninstall.alpha"), keys);

		TestShortcutServices second = new TestShortcutServices();
		// This instance has loaded nothing yet, so the refresh has to read the file to see both
		// blueprints.
		second.refreshIfNeeded();
		assertEquals(Set.of(launch), second.getWellKnownShortcuts("alpha").getLaunchShortcuts());
		assertEquals(Set.of(uninstall), second.getWellKnownShortcuts("alpha").getUninstallShortcuts());
		assertEquals(Set.of(launch), second.getWellKnownShortcuts("zeta").getLaunchShortcuts());
	}

	@Test
	void loadDropsMissingFilesAndRewritesTheRecord() throws IOException {
		File kept = write(new File(tmp, "menu/kept"), "k");
		File gone = write(new File(tmp, "menu/gone"), "g");
		services.getWellKnownShortcuts("bp").addLaunchShortcut(kept);
		services.getWellKnownShortcuts("bp").addLaunchShortcut(gone);
		services.persist();
		// Deleting one file after persist means the next load finds it gone, drops it, and writes
		// the shorter record back, so "gone" no longer appears in the file.
		gone.delete();

		TestShortcutServices second = new TestShortcutServices();
		second.load();
		assertEquals(Set.of(kept), second.getWellKnownShortcuts("bp").getLaunchShortcuts());
		assertFalse(read(shortcutsFile()).contains("gone"));
	}

	@Test
	void refreshReloadsAfterAnotherInstanceSaved() throws IOException {
		File launch = write(new File(tmp, "menu/launch"), "l");
		services.persist();
		TestShortcutServices other = new TestShortcutServices();
		other.getWellKnownShortcuts("bp").addLaunchShortcut(launch);
		other.persist();
		// Moving the timestamp 2000 ms ahead makes the other instance's save look newer than what
		// services last saw, even where file times are too coarse to tell two quick writes apart.
		shortcutsFile().setLastModified(shortcutsFile().lastModified() + 2000);

		services.refreshIfNeeded();
		assertEquals(Set.of(launch), services.getWellKnownShortcuts("bp").getLaunchShortcuts());
	}

	@Test
	void updateIDOfBlueprintMovesAndPersistsTheRecord() throws IOException {
		File launch = write(new File(tmp, "menu/launch"), "l");
		services.getWellKnownShortcuts("old").addLaunchShortcut(launch);
		// Renaming a blueprint that has shortcuts writes the file at once, moving its entry from
		// launch.old to launch.new.
		services.updateIDOfBlueprint("old", "new");
		assertTrue(read(shortcutsFile()).contains("launch.new="));
		assertFalse(read(shortcutsFile()).contains("launch.old="));

		long saved = shortcutsFile().lastModified();
		// Setting the time 5000 ms back makes any rewrite show up; renaming the unknown blueprint
		// "none" must leave the time unchanged and add no entry for "other".
		shortcutsFile().setLastModified(saved - 5000);
		services.load();
		services.updateIDOfBlueprint("none", "other");
		assertEquals(saved - 5000, shortcutsFile().lastModified());
		assertFalse(services.blueprintToShortcuts.containsKey("other"));
	}

	@Test
	void shortcutsRootDirIsTheSharedParent() throws IOException {
		// The launch file sits in x/P/Sub and the uninstall file in x/P, so their deepest shared
		// folder is x/P.
		services.getWellKnownShortcuts("bp").addLaunchShortcut(write(new File(tmp, "x/P/Sub/a"), "a"));
		services.getWellKnownShortcuts("bp").addUninstallShortcut(write(new File(tmp, "x/P/b"), "b"));
		assertEquals(new File(tmp, "x/P"), services.getShortcutsRootDir("bp"));

		// This shortcut file was never created on disk, and with no other shortcut the result is
		// null.
		services.getWellKnownShortcuts("none").addLaunchShortcut(new File(tmp, "nowhere/a"));
		assertNull(services.getShortcutsRootDir("none"));
	}

	@Test
	void uninstallLabelsDefaultAndFromSystemProperty() {
		// The defaults insert the blueprint id, and the uninstall arguments pass it after
		// -uninstallProfile.
		assertEquals("Uninstall bp", services.getUninstallName("bp"));
		assertEquals("Uninstalls bp", services.getUninstallDescription("bp"));
		assertEquals("-uninstallProfile bp", services.getUninstallArguments("bp"));

		String key = "com.privavik.pulse.common.uninstall.shortcut.label";
		// The property replaces the name pattern, with {0} filled by the blueprint id; the finally
		// block clears it so later tests see the default again.
		System.setProperty(key, "Remove {0} now");
		try {
			assertEquals("Remove bp now", services.getUninstallName("bp"));
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	void changedValueTreatsNullAndEmptyAlike() {
		// null and "" count as the same value, while a non-empty value against null counts as a
		// change.
		assertFalse(services.changedValue(null, ""));
		assertFalse(services.changedValue("", null));
		assertFalse(services.changedValue("a", "a"));
		assertTrue(services.changedValue("", "x"));
		assertTrue(services.changedValue("a", "b"));
		assertTrue(services.changedValue("a", null));
	}

	@Test
	void changedFileComparesContent() throws IOException {
		File a = write(new File(tmp, "a"), "same");
		File b = write(new File(tmp, "b"), "same");
		File c = write(new File(tmp, "c"), "other");
		// Path-and-file form: equal content is no change; null on one side only, a missing path,
		// or a folder as the file counts as a change; null against null does not.
		assertFalse(services.changedFile(a.getPath(), b));
		assertTrue(services.changedFile(a.getPath(), c));
		assertFalse(services.changedFile((String) null, null));
		assertTrue(services.changedFile((String) null, a));
		assertTrue(services.changedFile(a.getPath(), null));
		assertTrue(services.changedFile(new File(tmp, "missing").getPath(), a));
		assertTrue(services.changedFile(a.getPath(), tmp));

		// File-and-bytes form follows the same rules for equal content, nulls and a missing file.
		byte[] same = "same".getBytes(StandardCharsets.UTF_8);
		assertFalse(services.changedFile(a, same));
		assertTrue(services.changedFile(c, same));
		assertFalse(services.changedFile((File) null, null));
		assertTrue(services.changedFile((File) null, same));
		assertTrue(services.changedFile(a, null));
		assertTrue(services.changedFile(new File(tmp, "missing"), same));
	}

	@Test
	void restoreBringsBackBackedUpShortcutsAndIcons() throws Exception {
		File launch = write(new File(tmp, "menu/P/launch"), "launch");
		File icon = write(new File(tmp, "menu/P/launch.icon"), "icon");
		File uninstall = write(new File(tmp, "menu/U/uninstall"), "uninstall");
		services.getWellKnownShortcuts("bp").addLaunchShortcut(launch);
		services.getWellKnownShortcuts("bp").addUninstallShortcut(uninstall);
		// The undo definition is taken while the launch file, its icon and the uninstall file all
		// exist.
		IUndoShortcutsDefinition undo = services.getUndoShortcutsDefinition("bp", null);

		// Afterwards the launch content changes, the icon and uninstall file are deleted, and the
		// uninstall set is cleared in memory.
		write(launch, "changed");
		icon.delete();
		uninstall.delete();
		services.getWellKnownShortcuts("bp").getUninstallShortcuts().clear();

		// Restore must bring back the original contents and the icon, and persist the uninstall
		// entry again, as a freshly loaded instance shows.
		services.restoreShortcutDefinitions(undo, null);
		assertEquals("launch", read(launch));
		assertEquals("icon", read(icon));
		assertEquals("uninstall", read(uninstall));
		TestShortcutServices second = new TestShortcutServices();
		second.load();
		assertEquals(Set.of(uninstall), second.getWellKnownShortcuts("bp").getUninstallShortcuts());
	}

	@Test
	void deleteEmptyParentDirsLeavesFoldersWithContent() throws IOException {
		File empty = new File(tmp, "empty");
		empty.mkdirs();
		File full = write(new File(tmp, "full/keep"), "k");
		// Each argument is a file inside the folder to check; the files do not exist, and only the
		// folder with no content is removed.
		services.deleteEmptyParentDirs(Set.of(new File(empty, "gone"), new File(full.getParentFile(), "gone")));
		assertFalse(empty.exists());
		assertTrue(full.exists());
	}
}
