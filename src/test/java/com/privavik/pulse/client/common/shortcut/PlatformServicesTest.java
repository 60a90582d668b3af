/*
 * Tests the shared file, archive, process and signature methods of AbstractPlatformServices
 * through a subclass whose platform methods are stubs, with each test working in its own temporary
 * folder. Most tests build the same small tree of three files and four folders. They then check
 * both the result on disk and the returned status or exception. The process tests run sh, pwd and
 * sleep, so they need a Unix-like system.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.IProcessSpawn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformServicesTest {

	/** The five platform methods, as a platform fragment supplies them. */
	static class TestPlatformServices extends AbstractPlatformServices {
		/**
		 * Read by calculateExcludeFilter; EnvironmentChoicesTest sets it, and the default null
		 * excludes nothing.
		 */
		String excludeFilter;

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

		public String calculateExcludeFilter() {
			return excludeFilter;
		}
	}

	/** Records the task size and the work reported to it. */
	static class RecordingMonitor extends NullProgressMonitor {
		int total;
		/**
		 * A double, since internalWorked reports fractional work that is summed with the whole
		 * units passed to worked.
		 */
		double worked;

		@Override
		public void beginTask(String name, int totalWork) {
			total = totalWork;
		}

		@Override
		public void internalWorked(double work) {
			worked += work;
		}

		@Override
		public void worked(int work) {
			worked += work;
		}
	}

	@TempDir
	File tmp;

	private final TestPlatformServices services = new TestPlatformServices();

	static File write(File file, String content) throws IOException {
		// Files.write does not create parent folders, so they are made first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** root/a.txt, root/sub/b.txt, root/sub/deeper/c.txt and the empty root/empty */
	private File tree() throws IOException {
		// The files hold 5, 5 and 7 bytes, figures that calculateDiskUsageOfFileAndFolder relies
		// on.
		File root = new File(tmp, "root");
		write(new File(root, "a.txt"), "alpha");
		write(new File(root, "sub/b.txt"), "bravo");
		write(new File(root, "sub/deeper/c.txt"), "charlie");
		new File(root, "empty").mkdirs();
		return root;
	}

	@Test
	void deleteAllRemovesTreeAndWorksTheWholeTask() throws IOException {
		File root = tree();
		RecordingMonitor monitor = new RecordingMonitor();
		assertTrue(services.deleteAll(root, monitor));
		assertFalse(root.exists());
		assertTrue(monitor.total > 0);
		// All the work reported must add up to the task size, within 0.001 to allow for fractional
		// steps.
		assertEquals(monitor.total, monitor.worked, 0.001);

		File other = tree();
		// A null monitor is accepted.
		assertTrue(services.deleteAll(other, null));
		assertFalse(other.exists());
	}

	@Test
	void copyAllCopiesTreeSkipsFilteredAndReportsFailedEntry() throws IOException {
		File root = tree();
		write(new File(root, "skip.txt"), "skipped");
		// A whole number of seconds, so file systems that store times to the second keep it
		// exactly.
		long stamp = 1_500_000_000_000L;
		new File(root, "sub/deeper/c.txt").setLastModified(stamp);
		File dest = new File(tmp, "copy");

		// The filter gets each File and excludes skip.txt.
		IStatus status = services.copyAll(root, dest, f -> !f.getName().equals("skip.txt"), new NullProgressMonitor());
		assertTrue(status.isOK());
		assertEquals("alpha", read(new File(dest, "a.txt")));
		assertEquals("charlie", read(new File(dest, "sub/deeper/c.txt")));
		assertEquals(stamp, new File(dest, "sub/deeper/c.txt").lastModified());
		// Empty folders are copied too.
		assertTrue(new File(dest, "empty").isDirectory());
		assertFalse(new File(dest, "skip.txt").exists());

		// a folder where a file should go makes that one entry fail
		File blocked = new File(tmp, "blocked");
		// mkdirs makes a.txt a folder, so copying the file a.txt onto it fails.
		new File(blocked, "a.txt").mkdirs();
		status = services.copyAll(root, blocked, null, new NullProgressMonitor());
		// The failure gives an ERROR status, yet copying goes on: b.txt and, with the null filter,
		// skip.txt still arrive.
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("bravo", read(new File(blocked, "sub/b.txt")));
		assertEquals("skipped", read(new File(blocked, "skip.txt")));
	}

	@Test
	void depthFirstVisitHandsChildrenBeforeFolderAndStopsWhenCanceled() throws Exception {
		File root = tree();
		List<String> visited = new ArrayList<String>();
		services.depthFirstVisit(root, (f, m) -> visited.add(f.getName()), new NullProgressMonitor());
		// Post-order: each folder comes after its contents, and root comes last.
		assertEquals(List.of("a.txt", "b.txt", "c.txt", "deeper", "sub", "empty", "root"), visited);

		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		List<File> none = new ArrayList<File>();
		// An already canceled monitor makes the visit throw InterruptedException before any file
		// reaches the visitor.
		assertThrows(InterruptedException.class, () -> services.depthFirstVisit(root, (f, m) -> none.add(f), canceled));
		assertTrue(none.isEmpty());
	}

	@Test
	void copyFileCopiesContentAndTimestampIntoNewFolders() throws Exception {
		File source = write(new File(tmp, "source.txt"), "content");
		source.setLastModified(1_400_000_000_000L);
		// Neither x nor y exists yet; copyFile creates them.
		File dest = new File(tmp, "x/y/dest.txt");
		services.copyFile(source, dest, new NullProgressMonitor());
		assertEquals("content", read(dest));
		assertEquals(1_400_000_000_000L, dest.lastModified());
	}

	@Test
	void copyPartialFileCopiesTheRangeAndFailsPastTheEnd() throws IOException {
		File source = write(new File(tmp, "source.bin"), "0123456789");
		File dest = new File(tmp, "part.bin");
		// Offset 3 and length 4 of 0123456789 give 3456.
		assertTrue(services.copyPartialFile(source, 3, 4, dest, new NullProgressMonitor()).isOK());
		assertEquals("3456", read(dest));

		// Offset 8 with length 5 needs bytes 8 to 12 of a 10-byte file, so the result is an ERROR
		// status rather than an exception.
		IStatus status = services.copyPartialFile(source, 8, 5, new File(tmp, "short.bin"), new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
	}

	private static void addEntry(TarArchiveOutputStream out, String name, int mode, String content)
			throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setMode(mode);
		// Folder entries get no content and size 0.
		byte[] bytes = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
		entry.setSize(bytes.length);
		out.putArchiveEntry(entry);
		out.write(bytes);
		out.closeArchiveEntry();
	}

	@Test
	void extractTGZWritesFoldersContentAndExecuteBitAndFailsOnNonGzip() throws IOException {
		File tgz = new File(tmp, "app.tgz");
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(
				new GZIPOutputStream(new FileOutputStream(tgz)))) {
			// Octal tar modes: 040755 is a folder, 0100644 a plain file without execute bits, and
			// 0100755 an executable file.
			addEntry(out, "app/", 040755, null);
			addEntry(out, "app/lib/data.txt", 0100644, "payload");
			addEntry(out, "app/run.sh", 0100755, "#!/bin/sh\n");
		}
		File dest = new File(tmp, "out");
		assertTrue(services.extractTGZ(tgz, dest, 0).isOK());
		assertTrue(new File(dest, "app").isDirectory());
		File data = new File(dest, "app/lib/data.txt");
		assertEquals("payload", read(data));
		assertFalse(data.canExecute());
		// Only the entry whose mode has execute bits comes out executable.
		assertTrue(new File(dest, "app/run.sh").canExecute());

		File notGzip = write(new File(tmp, "plain.tgz"), "not gzip data");
		// Data that is not gzip yields an ERROR status instead of an exception.
		assertEquals(IStatus.ERROR, services.extractTGZ(notGzip, new File(tmp, "out2"), 0).getSeverity());
	}

	@Test
	void calculateDiskUsageOfFileAndFolder() throws IOException {
		File root = tree();
		// A file counts as its length only; each folder adds DIRECTORY_FILE_LENGTH.
		assertEquals(5, services.calculateDiskUsage(new File(root, "a.txt")));
		// four folders: root, sub, deeper, empty
		assertEquals(5 + 5 + 7 + 4 * AbstractPlatformServices.DIRECTORY_FILE_LENGTH, services.calculateDiskUsage(root));
	}

	@Test
	void calculateDiskspaceOfFolderAndRejectedPaths() throws IOException {
		IDiskspace space = services.calculateDiskspace(tmp);
		assertTrue(space.getBytesAvailable() > 0);
		assertTrue(space.getTotalBytes() > 0);
		assertTrue(space.getTotalFreeBytes() > 0);
		// The figures are reported for the path given, which must exist and be a folder.
		assertEquals(tmp, space.getPath());

		assertThrows(IllegalArgumentException.class, () -> services.calculateDiskspace(new File(tmp, "missing")));
		File file = write(new File(tmp, "plain.txt"), "x");
		assertThrows(IllegalArgumentException.class, () -> services.calculateDiskspace(file));
	}

	private String output(IProcessSpawn spawn) throws IOException {
		// trim drops the newline the commands print.
		return new String(spawn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	@Test
	void execRunsInWorkingDirectoryAndHandsOnExitCodeAndOutput() throws Exception {
		// Canonical, so the path pwd prints matches even when the temporary folder lies behind a
		// symbolic link.
		File dir = tmp.getCanonicalFile();
		IProcessSpawn spawn = services.exec(dir, "sh", "-c", "pwd; exit 3");
		// pwd must show that the working directory was applied, and waitFor must hand back the
		// exit code 3.
		assertEquals(dir.getPath(), output(spawn));
		assertEquals(3, spawn.waitFor());

		spawn = services.execElevated(dir, 10000, "test", "sh", "-c", "pwd; exit 4");
		assertEquals(4, spawn.waitFor());
		assertEquals(dir.getPath(), output(spawn));

		// A 200 ms timeout against sleep 10 makes execElevated throw IOException.
		assertThrows(IOException.class, () -> services.execElevated(dir, 200, "test", "sleep", "10"));
	}

	@Test
	void execAndReadIntoAndRunAndGetOutput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		services.execAndReadInto(out, "sh", "-c", "echo read");
		assertEquals("read", out.toString().trim());
		// A nonzero exit code makes execAndReadInto throw IOException.
		assertThrows(IOException.class, () -> services.execAndReadInto(new ByteArrayOutputStream(), "sh", "-c", "exit 1"));

		// Only the first line of output is returned.
		assertEquals("first", AbstractPlatformServices.runAndGetOutput("sh", "-c", "echo first; echo second"));
		// A program that cannot start yields an empty string, not an exception.
		assertEquals("", AbstractPlatformServices.runAndGetOutput(new File(tmp, "no-such-program").getPath()));
	}

	@Test
	void machineSignatureIsDashedMd5() {
		// MD5 of "abc" is 900150983cd24fb0d6963f7d28e17f72
		assertEquals("90015-0983cd24f-b0d696-3f7d2-8e17f72", services.calculateMachineSignature("abc".getBytes()));
		// The MD5 digits are split 5-9-6-5-7, as in 90015-0983cd24f-b0d696-3f7d2-8e17f72 above;
		// the fingerprint takes the same form and is the same on a second call.
		String fingerprint = services.getMachineFingerprint();
		assertTrue(fingerprint.matches("[0-9a-f]{5}-[0-9a-f]{9}-[0-9a-f]{6}-[0-9a-f]{5}-[0-9a-f]{7}"), fingerprint);
		assertEquals(fingerprint, services.getMachineFingerprint());
	}
}
