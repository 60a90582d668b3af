/*
 * Checks how environment choices are resolved from a blueprint once ShortcutActivator runs in an
 * embedded Equinox framework. One framework is started for the whole class and stopped at the end.
 * Each test starts the activator itself, and the activator is stopped after every test, so a test
 * can also see it unstarted. Choices are read through the test platform services, whose exclude
 * filter a test may set, and are compared as name@target strings.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts ShortcutActivator on the context of an embedded Equinox framework, as the host does.
 */
class EnvironmentChoicesTest {

	private static final String OPTIONS = "com.privavik.pulse.common.blueprint.resolve.options";

	/**
	 * Static, because the framework started in the static setup keeps its storage here for the
	 * whole class.
	 */
	@TempDir
	static File storage;

	private static Framework framework;
	private static BundleContext context;

	private final ShortcutActivator activator = new ShortcutActivator();
	/**
	 * A new instance per test, so an exclude filter set by one test does not carry over; it starts
	 * as null, which excludes nothing.
	 */
	private final PlatformServicesTest.TestPlatformServices services = new PlatformServicesTest.TestPlatformServices();

	@BeforeAll
	static void startFramework() throws Exception {
		// iterator().next() throws if no FrameworkFactory is on the test class path.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath()));
		framework.start();
		context = framework.getBundleContext();
	}

	@AfterAll
	static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@AfterEach
	void stopActivator() throws Exception {
		// Stopping after every test lets createFilterNeedsStartedActivatorAndValidSyntax see the
		// activator unstarted, whatever test ran before it.
		activator.stop(context);
	}

	private List<String> names(List<EnvironmentChoice> choices) {
		List<String> names = new ArrayList<String>();
		for (EnvironmentChoice choice : choices) {
			names.add(choice.getName() + "@" + choice.getTarget());
		}
		return names;
	}

	/** An option "main" without an OS filter, with choices a (x86), b (x86_64) and c (no name). */
	private Properties options() {
		Properties p = new Properties();
		p.setProperty(OPTIONS, "main");
		p.setProperty(OPTIONS + ".main.choices", "a,b,c");
		p.setProperty(OPTIONS + ".main.choice.a.target", "osgi.os=linux,osgi.arch=x86");
		p.setProperty(OPTIONS + ".main.choice.a.name", "Linux 32");
		p.setProperty(OPTIONS + ".main.choice.b.target", "osgi.os=linux,osgi.arch=x86_64");
		p.setProperty(OPTIONS + ".main.choice.b.name", "Linux 64");
		p.setProperty(OPTIONS + ".main.choice.c.target", "osgi.os=linux,osgi.arch=arm");
		return p;
	}

	private List<String> choices(Properties p) {
		return names(services.getEnvironmentChoices(new ClientBlueprint(new ClientBlueprintProperties(p)), PropertyScope.BLUEPRINT));
	}

	@Test
	void choicesLessThoseTheExcludeFilterMatches() throws Exception {
		activator.start(context);
		// Choice c is left out for its missing name; the rest keep the order of the .choices list.
		assertEquals(List.of("Linux 32@osgi.os=linux,osgi.arch=x86", "Linux 64@osgi.os=linux,osgi.arch=x86_64"), choices(options()));

		// Matches choice a's osgi.arch=x86, so only b remains.
		services.excludeFilter = "(osgi.arch=x86)";
		assertEquals(List.of("Linux 64@osgi.os=linux,osgi.arch=x86_64"), choices(options()));

		assertTrue(choices(new Properties()).isEmpty());
		// A blueprint without a properties requirement yields an empty list, not an error.
		assertTrue(services.getEnvironmentChoices(new ClientBlueprint(), PropertyScope.BLUEPRINT).isEmpty());
	}

	@Test
	void blueprintValueWinsOverSystemProperty() throws Exception {
		activator.start(context);
		String nameKey = OPTIONS + ".main.choice.a.name";
		String targetKey = OPTIONS + ".main.choice.c.target";
		String cNameKey = OPTIONS + ".main.choice.c.name";
		// A's name and c's target are also set in the blueprint, so the blueprint values must win;
		// c's name is set only here, so it fills the gap and c now appears as Arm.
		System.setProperty(nameKey, "From system");
		System.setProperty(cNameKey, "Arm");
		System.setProperty(targetKey, "osgi.os=other");
		// System properties are shared by the whole JVM, so they are cleared even when the
		// assertion fails.
		try {
			assertEquals(List.of("Linux 32@osgi.os=linux,osgi.arch=x86", "Linux 64@osgi.os=linux,osgi.arch=x86_64",
					"Arm@osgi.os=linux,osgi.arch=arm"), choices(options()));
		} finally {
			System.clearProperty(nameKey);
			System.clearProperty(cNameKey);
			System.clearProperty(targetKey);
		}
	}

	@Test
	void createFilterNeedsStartedActivatorAndValidSyntax() throws Exception {
		// The static createFilter throws IllegalStateException while no activator is started.
		assertThrows(IllegalStateException.class, () -> ShortcutActivator.createFilter("(a=b)"));
		activator.start(context);
		assertTrue(ShortcutActivator.createFilter("(a=b)").match(new java.util.Hashtable<String, String>(Map.of("a", "b"))));
		// An unbalanced parenthesis is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ShortcutActivator.createFilter("(a=b"));
	}
}
