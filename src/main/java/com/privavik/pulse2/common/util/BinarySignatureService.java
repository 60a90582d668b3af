package com.privavik.pulse2.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of binary data.
 */
public class BinarySignatureService {

	/**
	 * @return the MD5 of the bytes as 32 lower-case hex digits
	 */
	public static String calculateHexedMD5(byte[] data) {
		try {
			// A new MessageDigest on each call, so calls on different threads share no digest
			// state.
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hexed = new StringBuilder();
			for (byte b : digest) {
				// "%02x" keeps a leading zero, e.g. 0x0a gives "0a", so 16 bytes always give 32
				// digits.
				hexed.append(String.format("%02x", b));
			}
			return hexed.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java runtime has MD5
			throw new IllegalStateException(e);
		}
	}
}
