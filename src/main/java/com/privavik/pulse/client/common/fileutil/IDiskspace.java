package com.privavik.pulse.client.common.fileutil;

import java.io.File;

/**
 * Disk space figures of the volume holding a path; -1 marks a figure that could not be determined.
 */
public interface IDiskspace {

	/**
	 * Bytes this process may still write.
	 */
	long getBytesAvailable();

	/**
	 * Size of the volume, or -1 if unknown.
	 */
	long getTotalBytes();

	/**
	 * Free bytes on the volume, which may include bytes this process is not allowed to write.
	 */
	long getTotalFreeBytes();

	File getPath();
}
