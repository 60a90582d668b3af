package com.privavik.pulse.client.common.fileutil;

/**
 * Thrown when the user cancels the privilege elevation of a process.
 */
public class ElevationCanceledException extends Exception {

	/**
	 * The class adds no fields, so this number stays as it is.
	 */
	private static final long serialVersionUID = 1L;

	public ElevationCanceledException(String message) {
		super(message);
	}
}
