/*
 * Stand-in for ChecksumUtil of the maynstall common library, which no registry serves: only the
 * members this bundle calls, each a real SHA-256 digest of the content.
 */
package org.eclipse.maynstall.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtil {

	/**
	 * @return the digest of the file's content as hex text
	 */
	public static String calculateChecksum(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return calculateChecksum(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end, leaving it open.
	 * 
	 * @return the digest of the content as hex text
	 */
	public static String calculateChecksum(InputStream in) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[16384];
		int cnt;
		while ((cnt = in.read(buffer)) >= 0) {
			digest.update(buffer, 0, cnt);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
