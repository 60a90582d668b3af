/*
 * Describes one installed Java runtime by home directory, version string, architecture and kind,
 * and orders such descriptions so they can be sorted. Ordering compares the parsed version first,
 * then architecture, then home path. getJavaNative picks the native file for the runtime on the
 * current OS: javaw.exe or a client jvm.dll on Windows, libjli.dylib on macOS, bin/java elsewhere.
 * The version is parsed in the constructor, so a null or blank version throws
 * IllegalArgumentException.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class JREDescription implements Comparable<JREDescription> {

	private static final String JAVA = "java";
	private static final String JAVAW_EXE = "javaw.exe";
	private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll";
	private static final String JAVA_BIN_DIR = "bin";
	private static final String JRE_BIN_DIR = "jre/bin";

	/**
	 * fromOSGiString returns null for any string other than "x86" or "x86_64", null included.
	 */
	public static enum JREArchitecture {
		X86("x86"), X86_64("x86_64");
		private final String osgiString;

		JREArchitecture(String osgiString) {
			this.osgiString = osgiString;
		}

		public static JREArchitecture fromOSGiString(String osgiString) {
			for (JREArchitecture arch : values()) {
				if (arch.osgiString.equals(osgiString)) {
					return arch;
				}
			}
			return null;
		}
	}

	public static enum JREType {
		JDK, JRE
	};

	private final File javaHome;
	private final JREArchitecture architecture;
	private final String version;
	private final JREType type;

	private JavaVersion javaVersion;

	public JREDescription(File javaHome, String version,
			JREArchitecture architecture, JREType type) {
		this.javaHome = javaHome;
		this.version = version;
		this.architecture = architecture;
		this.type = type;
		// Parsed once here so compareTo does not re-split the version string on every comparison.
		this.javaVersion = new JavaVersion(version);
	}

	public File getJavaHome() {
		return javaHome;
	}

	public JREArchitecture getArchitecture() {
		return architecture;
	}

	public String getVersion() {
		return version;
	}

	public JREType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Virtual machine " + version + " at " + javaHome + ": Arch: "
				+ architecture + ": Type: " + type;
	}

	public int compareTo(JREDescription jreDesc) {
		if (this == jreDesc) {
			return 0;
		}
		// For example "1.8.0_201" against "1.8.0_91" matches on 1, 8 and 0, then gives 201 - 91 =
		// 110, so the first sorts after.
		int comp = javaVersion.compareTo(jreDesc.javaVersion);
		if (comp != 0) {
			return comp;
		}
		if (architecture != jreDesc.architecture) {
			// A null architecture, which fromOSGiString returns for unknown strings, sorts after
			// x86 and before x86_64.
			return architecture == JREArchitecture.X86 || jreDesc.architecture == JREArchitecture.X86_64 ? -1 : 1;
		}
		// The home path breaks remaining ties, so two installs of the same version and
		// architecture still compare nonzero.
		return javaHome.compareTo(jreDesc.javaHome);
	}

	public File getJavaNative() {
		File exe = null;
		File binDir = new File(getJavaHome(), JAVA_BIN_DIR);
		File jreBinDir = new File(getJavaHome(), JRE_BIN_DIR);
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			File jvmDll = new File(binDir, WIN32_CLIENT_JVM_DLL);
			File jreJvmDll = new File(jreBinDir, WIN32_CLIENT_JVM_DLL);
			File javawExe = new File(jreBinDir, JAVAW_EXE);
			if (!javawExe.exists()) {
				javawExe = new File(binDir, JAVAW_EXE);
			}
			// javaw.exe wins only when a jvm.dll path holds a control character or a character
			// above 255; otherwise bin/client/jvm.dll, then jre/bin/client/jvm.dll, is preferred.
			if (javawExe.exists()
					&& (!isLatinChars(jvmDll.getAbsolutePath()) || !isLatinChars(jreJvmDll
							.getAbsolutePath()))) {
				exe = javawExe;
			} else if (jvmDll.exists()) {
				exe = jvmDll;
			} else if (jreJvmDll.exists()) {
				exe = jreJvmDll;
			} else {
				// This fallback path is returned without an existence check.
				exe = new File(binDir, JAVAW_EXE);
			}

		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			exe = new File(getJavaHome(), "lib/jli/libjli.dylib");
			if (!exe.exists()) {
				// This second candidate is returned whether or not it exists.
				exe = new File(getJavaHome(), "jre/lib/jli/libjli.dylib");
			}
		} else {
			exe = new File(binDir, JAVA);
		}
		return exe;
	}

	/**
	 * True only if every character is below 256 and not an ISO control character; an empty string
	 * gives true.
	 */
	private static boolean isLatinChars(String text) {
		char[] chars = text.toCharArray();
		for (char c : chars) {
			if (Character.isISOControl(c)) {
				return false;
			}
			if (c >= 256) {
				return false;
			}
		}
		return true;
	}

	private static class JavaVersion implements Comparable<JavaVersion> {
		protected String[] sections;

		public JavaVersion(String spec) {
			if (spec != null) {
				spec = spec.trim();
				if (spec.length() != 0) {
					// Splits on '.', '-' and '_', so "1.8.0_201" becomes 1, 8, 0, 201.
					this.sections = spec.split("[\\.\\-\\_]");
					return;
				}
			}
			throw new IllegalArgumentException(
					"spec parameter must be specified");
		}

		/**
		 * A null argument sorts this version first. If every section of this matches, a longer
		 * that sorts this first; a longer this is caught inside compareSection, which returns 1 at
		 * the first section that lacks.
		 */
		public int compareTo(JavaVersion that) {
			if (that == this) {
				return 0;
			}
			if (that == null) {
				return -1;
			}
			int sectionNo = 0;
			while (sectionNo < this.sections.length) {
				int comp = compareSection(sectionNo++, that);
				if (comp != 0) {
					return comp;
				}
			}
			return that.sections.length > this.sections.length ? -1 : 0;
		}

		/**
		 * A numeric section sorts after a non-numeric one, two numbers compare by difference, and
		 * two non-numbers compare as strings; for example "9" against "ea" gives 1.
		 */
		protected int compareSection(int sectionNo, JavaVersion that) {
			if (that.sections.length <= sectionNo) {
				return 1;
			}
			try {
				int thisVal = Integer.parseInt(this.sections[sectionNo]);
				try {
					int thatVal = Integer.parseInt(that.sections[sectionNo]);
					return thisVal - thatVal;
				} catch (NumberFormatException e) {
					return 1;
				}
			} catch (NumberFormatException e) {
				try {
					Integer.parseInt(that.sections[sectionNo]);
					return -1;
				} catch (NumberFormatException ee) {
					return this.sections[sectionNo]
							.compareTo(that.sections[sectionNo]);
				}
			}
		}
	}
}
