/*
 * Runs the platform services once when its bundle starts, with inputs it builds itself, and prints
 * what they return. A Linux subclass supplies the platform methods, and its exclude filter removes
 * x86 targets from the environment choices resolved from an in-memory blueprint. The activator
 * then copies a small temporary tree, measures the copy and deletes both trees. It prints the
 * running Java's executable path and finally stops the system bundle, so the framework shuts down.
 */
package com.privavik.pulse.client.common.shortcut.example;

import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.shortcut.AbstractPlatformServices;
import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREArchitecture;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREType;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Calls the platform services the way a caller of the bundle does, with input it makes itself.
 */
public class ExampleActivator implements BundleActivator {

	/**
	 * Prefix of the blueprint keys: its own value lists option ids, and each id has .filter,
	 * .choices (a comma list of choice ids), and .choice.<id>.target and .name for each choice.
	 */
	private static final String OPTIONS = "com.privavik.pulse.common.blueprint.resolve.options";

	/**
	 * The platform methods, as a Linux fragment would supply them; it drops 32-bit environments.
	 */
	static class LinuxPlatformServices extends AbstractPlatformServices {

		public IStatus extract7z(File zipFile, long offset, long length, File destinationFile,
				IProgressMonitor monitor) {
			return null;
		}

		protected IDiskspace calculateDiskFreeNatively(File location) {
			return null;
		}

		public void loadLibraries() {
		}

		public String getMachineFingerprint() {
			return calculateFallbackFingerprint();
		}

		/**
		 * LDAP filter matched against a choice's target; with it getEnvironmentChoices drops the
		 * x86 choice, as EnvironmentChoicesTest asserts for the same filter.
		 */
		public String calculateExcludeFilter() {
			return "(osgi.arch=x86)";
		}
	}

	public void start(BundleContext context) throws Exception {
		LinuxPlatformServices services = new LinuxPlatformServices();

		Properties options = new Properties();
		options.setProperty(OPTIONS, "linux");
		options.setProperty(OPTIONS + ".linux.filter", "(osgi.os=linux)");
		options.setProperty(OPTIONS + ".linux.choices", "x86,x86_64");
		options.setProperty(OPTIONS + ".linux.choice.x86.target", "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86");
		options.setProperty(OPTIONS + ".linux.choice.x86.name", "Linux 32-bit");
		options.setProperty(OPTIONS + ".linux.choice.x86_64.target", "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64");
		options.setProperty(OPTIONS + ".linux.choice.x86_64.name", "Linux 64-bit");
		// The properties are the blueprint's only requirement; getMergedRequirement finds them by
		// their class.
		ClientBlueprint blueprint = new ClientBlueprint(new ClientBlueprintProperties(options));
		for (EnvironmentChoice choice : services.getEnvironmentChoices(blueprint, PropertyScope.BLUEPRINT)) {
			System.out.println("Environment choice: " + choice.getName() + " (" + choice.getTarget() + ")");
		}

		File base = Files.createTempDirectory("shortcut-example").toFile();
		File source = new File(base, "source");
		// Files.writeString does not create parent folders, so docs must exist before guide.txt is
		// written.
		new File(source, "docs").mkdirs();
		Files.writeString(new File(source, "readme.txt").toPath(), "Read me first.\n");
		Files.writeString(new File(source, "docs/guide.txt").toPath(), "A short guide.\n");
		File copy = new File(base, "copy");
		// A null filter copies every entry.
		IStatus status = services.copyAll(source, copy, null, new NullProgressMonitor());
		// Each file holds 15 bytes, so the usage printed is 30 plus DIRECTORY_FILE_LENGTH for each
		// of the two folders, copy and docs.
		System.out.println("Copy status: " + status.getMessage() + ", disk usage of the copy: "
				+ services.calculateDiskUsage(copy) + " bytes");
		// deleteAll also takes a null monitor; the copy is deleted before the source, in the order
		// the string is built.
		System.out.println("Deleted the copy: " + services.deleteAll(copy, new NullProgressMonitor())
				+ ", deleted the source: " + services.deleteAll(source, null));
		// File.delete removes only an empty folder, so this works only after both subtrees are
		// gone.
		base.delete();

		// fromOSGiString yields null for an architecture it does not know, such as ppc.
		JREDescription running = new JREDescription(new File(System.getProperty("java.home")),
				System.getProperty("java.version"), JREArchitecture.fromOSGiString(Platform.getOSArch()), JREType.JRE);
		System.out.println("Java executable: " + running.getJavaNative());

		// a one-shot run: Equinox's own launcher keeps the framework up, so the example ends it
		context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
	}

	public void stop(BundleContext context) throws Exception {
	}
}
