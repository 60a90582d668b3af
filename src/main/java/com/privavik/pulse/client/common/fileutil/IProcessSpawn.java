package com.privavik.pulse.client.common.fileutil;

import java.io.InputStream;

/**
 * A started process.
 */
public interface IProcessSpawn {

	/**
	 * The process output, standard error merged into standard output.
	 */
	InputStream getInputStream();

	/**
	 * Waits for the process to end and returns its exit code.
	 */
	int waitFor() throws InterruptedException;
}
