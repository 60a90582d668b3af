/*
 * Tests the shortcut model without a framework. It covers WellKnownShortcuts keeping and deleting
 * launch and uninstall files, and ShortcutUtilities placing icon files by the CRC of their
 * content. It also covers ShortcutDefinition reading a profile and cloning, and JREDescription
 * ordering and validation. Profiles come from a dynamic proxy, so only the methods it answers may
 * be called.
 */
package com.privavik.pulse.client.common.shortcut;

import static com.privavik.pulse.client.common.shortcut.PlatformServicesTest.read;
import static com.privavik.pulse.client.common.shortcut.PlatformServicesTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.shortcut.JREDescription.JREArchitecture;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.engine.IProfile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutModelTest {

	@TempDir
	File tmp;

	@Test
	void deleteAllFilesDeletesRecursivelyAndEmptiesBothSets() throws IOException {
		// A folder with content, so deleteAllFiles has to delete recursively.
		File launchDir = new File(tmp, "launch.app");
		write(new File(launchDir, "Contents/Info.plist"), "plist");
		File uninstall = write(new File(tmp, "uninstall"), "u");
		WellKnownShortcuts shortcuts = new WellKnownShortcuts();
		shortcuts.addLaunchShortcut(launchDir);
		shortcuts.addUninstallShortcut(uninstall);

		// The returned set holds every deleted file, and afterwards both sets are empty.
		assertEquals(Set.of(launchDir, uninstall), shortcuts.deleteAllFiles());
		assertFalse(launchDir.exists());
		assertFalse(uninstall.exists());
		assertFalse(shortcuts.hasLaunchShortcuts());
		assertFalse(shortcuts.hasUninstallShortcuts());
	}

	@Test
	void deleteUninstallShortcutsKeepsLaunchShortcutsAndCopiesAreIndependent() throws IOException {
		File launch = write(new File(tmp, "launch"), "l");
		File uninstall = write(new File(tmp, "uninstall"), "u");
		WellKnownShortcuts shortcuts = new WellKnownShortcuts();
		shortcuts.addLaunchShortcut(launch);
		shortcuts.addUninstallShortcut(uninstall);
		// The copy gets its own sets: it keeps the uninstall file that the original later deletes,
		// and adding to the copy leaves the original unchanged.
		WellKnownShortcuts copy = new WellKnownShortcuts(shortcuts);

		// Only the uninstall file is deleted and returned.
		assertEquals(Set.of(uninstall), shortcuts.deleteUninstallShortcuts());
		assertTrue(launch.exists());
		assertEquals(Set.of(launch), shortcuts.getLaunchShortcuts());
		assertEquals(Set.of(uninstall), copy.getUninstallShortcuts());
		copy.addLaunchShortcut(uninstall);
		assertEquals(Set.of(launch), shortcuts.getLaunchShortcuts());
	}

	@Test
	void prepareFileCopiesUnlessTheCrcMatches() throws IOException {
		File icon = write(new File(tmp, "icon.png"), "icon");
		File dest = new File(tmp, "new/dir/icon.png");
		// Returns dest and creates its missing parent folders.
		assertEquals(dest, ShortcutUtilities.prepareFile(dest, icon));
		assertEquals("icon", read(dest));

		// Different content at dest is replaced.
		write(dest, "old");
		ShortcutUtilities.prepareFile(dest, icon);
		assertEquals("icon", read(dest));

		// Ten seconds back; with the content already equal, prepareFile leaves the file alone and
		// the stamp unchanged.
		long stamp = dest.lastModified() - 10000;
		dest.setLastModified(stamp);
		ShortcutUtilities.prepareFile(dest, icon);
		assertEquals(stamp, dest.lastModified());
	}

	@Test
	void uniqueFileIsNamedAfterTheCrcAndReused() throws IOException {
		File icon = write(new File(tmp, "icon.png"), "icon");
		File dir = new File(tmp, "icons");
		dir.mkdirs();
		// Named as the prefix, a dash, the content's CRC32 in base 36, then the extension, e.g.
		// app-<crc>.png.
		File unique = ShortcutUtilities.getUniqueFile(dir, "app", "png", icon);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update("icon".getBytes());
		assertEquals(new File(dir, "app-" + Long.toString(crc.getValue(), 36) + ".png"), unique);
		assertEquals("icon", read(unique));

		// Once a file of that name exists it is returned as it is, without its content being
		// checked or rewritten.
		write(unique, "ICON");
		assertEquals(unique, ShortcutUtilities.getUniqueFile(dir, "app", "png", icon));
		assertEquals("ICON", read(unique));
	}

	private IProfile profile(Map<String, String> properties) {
		// Answers getProperty from the map and getProfileId with profile-1; any other call throws
		// UnsupportedOperationException and fails the test.
		return (IProfile) Proxy.newProxyInstance(IProfile.class.getClassLoader(), new Class<?>[] { IProfile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getProperty":
						return properties.get(args[0]);
					case "getProfileId":
						return "profile-1";
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void shortcutDefinitionFromProfile() {
		IProfile profile = profile(Map.of(IProfile.PROP_NAME, "App", IProfile.PROP_DESCRIPTION, "An app",
				IProfile.PROP_INSTALL_FOLDER, "/opt/app"));
		File exe = new File(tmp, "bin/app");
		// An absolute executable path makes its parent folder the install folder.
		ShortcutDefinition absolute = new ShortcutDefinition(profile, exe.getAbsolutePath(), "Group", null, null,
				ShortcutType.PRIMARY);
		assertEquals("App", absolute.getName());
		assertEquals("An app", absolute.getDescription());
		assertEquals("profile-1", absolute.getProfileId());
		assertEquals(exe.getParentFile(), absolute.getInstallDir());

		// A relative path takes the install folder from the profile's PROP_INSTALL_FOLDER instead.
		ShortcutDefinition relative = new ShortcutDefinition(profile, "bin/app", "Group", null, new Date(1),
				ShortcutType.SECONDARY);
		assertEquals(new File("/opt/app"), relative.getInstallDir());
	}

	@Test
	void cloneCopiesAllButBundleJreAndMacFields() {
		// Every settable field gets a non-default value, so a copied value can be told apart from
		// a default in the clone.
		ShortcutDefinition original = new ShortcutDefinition(profile(Map.of(IProfile.PROP_NAME, "App")), "/opt/app/app",
				"Group", new byte[] { 1 }, new Date(5), ShortcutType.PRIMARY);
		original.setBlueprintId("bp");
		original.setArguments("-x");
		original.setUninstallNeedArgs(false);
		original.setBrandedIconFile(new File("/icon"));
		original.setOverriddenShortcutLocation(new File("/loc"));
		original.setBundleJREDir("jre");
		original.setMacIniPath("app.ini");
		original.setMacCleanShowLocation(true);

		ShortcutDefinition copy = original.clone();
		assertEquals("App", copy.getName());
		assertEquals("Group", copy.getGroup());
		assertEquals(new File("/opt/app"), copy.getInstallDir());
		assertEquals("/opt/app/app", copy.getExecutablePath());
		// The icon bytes are shared with the clone, not copied.
		assertSame(original.getIconBytes(), copy.getIconBytes());
		assertEquals(new Date(5), copy.getIconPropLastModified());
		assertEquals("profile-1", copy.getProfileId());
		assertEquals("bp", copy.getBlueprintId());
		assertEquals("-x", copy.getArguments());
		assertFalse(copy.isUninstallNeedArgs());
		assertEquals(new File("/icon"), copy.getBrandedIconFile());
		assertEquals(new File("/loc"), copy.getOverriddenShortcutLocation());
		assertEquals(ShortcutType.PRIMARY, copy.getType());
		// The bundle JRE folder and both Mac fields are reset to null and false in the clone.
		assertNull(copy.getBundleJREDir());
		assertNull(copy.getMacIniPath());
		assertFalse(copy.isMacCleanShowLocation());
	}

	private JREDescription jre(String home, String version, JREArchitecture arch) {
		return new JREDescription(new File(home), version, arch, JREType.JRE);
	}

	@Test
	void jreDescriptionsSortByVersionThenArchitectureThenHome() {
		// Version compares first, then architecture, then home: 1.6 sorts before 1.6.ea, which
		// sorts before 1.6.0 and 1.6.0_21. The two 1.6.0_21 entries order X86 before X86_64 even
		// though /c comes after /b, and the two 1.6 X86 entries order by home, /a then /b.
		List<JREDescription> jres = new ArrayList<JREDescription>(List.of(
				jre("/a", "1.7", JREArchitecture.X86),
				jre("/b", "1.6.0_21", JREArchitecture.X86_64),
				jre("/c", "1.6.0_21", JREArchitecture.X86),
				jre("/a", "1.6.0", JREArchitecture.X86),
				jre("/a", "1.6.ea", JREArchitecture.X86),
				jre("/b", "1.6", JREArchitecture.X86),
				jre("/a", "1.6", JREArchitecture.X86)));
		Collections.sort(jres);
		List<String> order = new ArrayList<String>();
		for (JREDescription jre : jres) {
			order.add(jre.getVersion() + " " + jre.getArchitecture() + " " + jre.getJavaHome().getPath());
		}
		assertEquals(List.of("1.6 X86 /a", "1.6 X86 /b", "1.6.ea X86 /a", "1.6.0 X86 /a", "1.6.0_21 X86 /c",
				"1.6.0_21 X86_64 /b", "1.7 X86 /a"), order);

		// The constructor rejects a blank version.
		assertThrows(IllegalArgumentException.class, () -> jre("/a", " ", JREArchitecture.X86));
		// The java executable sits in bin under the Java home.
		assertEquals(new File("/jdk/bin/java"), jre("/jdk", "17", JREArchitecture.X86_64).getJavaNative());
		assertEquals(JREArchitecture.X86_64, JREArchitecture.fromOSGiString("x86_64"));
		// An architecture the enum does not know maps to null.
		assertNull(JREArchitecture.fromOSGiString("ppc"));
	}
}
