package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts processes for the platform services.
 */
public class ProcessSpawn implements IProcessSpawn {

	private final Process process;
	/**
	 * Where the output went when it was not left in the pipe, or null.
	 */
	private final File outputFile;

	/**
	 * A null outputFile means the output is read straight from the process pipe.
	 */
	private ProcessSpawn(Process process, File outputFile) {
		this.process = process;
		this.outputFile = outputFile;
	}

	public static IProcessSpawn exec(File workingDirectory, List<String> command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(workingDirectory);
		// Merges standard error into standard output, as IProcessSpawn promises.
		pb.redirectErrorStream(true);
		// Returns at once; the caller must read the output, or a process writing a lot may stall
		// on a full pipe.
		return new ProcessSpawn(pb.start(), null);
	}

	public static IProcessSpawn exec(File workingDirectory, String... command) throws IOException {
		return exec(workingDirectory, Arrays.asList(command));
	}

	/**
	 * This platform has no elevation prompt, so the command runs as it is. The output goes to a
	 * temporary file, so a process writing much output can end while it is waited for.
	 * 
	 * @throws IOException
	 *             if the process can't start, or does not end within <code>timeout</code>
	 *             milliseconds
	 */
	public static IProcessSpawn execElevated(File workingDirectory, long timeout, String reason,
			String... command) throws ElevationCanceledException, IOException {
		// The file is removed only when the JVM exits, not when its stream is closed.
		File outputFile = File.createTempFile("pulse-exec", ".out");
		outputFile.deleteOnExit();
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(workingDirectory);
		pb.redirectErrorStream(true);
		// Because error is merged first, both streams end up in the file.
		pb.redirectOutput(outputFile);
		Process process = pb.start();
		try {
			// On timeout the process is killed, so the caller never gets one that is still
			// running.
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new IOException("Process " + command[0] + " did not end within " + timeout + " ms");
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			throw new IOException("Interrupted while waiting for " + command[0], e);
		}
		// The process has ended, so waitFor on the result returns its exit code at once.
		return new ProcessSpawn(process, outputFile);
	}

	public InputStream getInputStream() {
		if (outputFile == null) {
			return process.getInputStream();
		}
		try {
			// Each call opens a fresh stream from the start of the file; the caller closes it.
			return new FileInputStream(outputFile);
		} catch (FileNotFoundException e) {
			// Unchecked because getInputStream in the interface declares no checked exception.
			throw new UncheckedIOException(e);
		}
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}
}
