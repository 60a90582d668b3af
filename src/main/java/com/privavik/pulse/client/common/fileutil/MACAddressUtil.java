package com.privavik.pulse.client.common.fileutil;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the hardware addresses of this machine's network interfaces.
 */
public class MACAddressUtil {

	/**
	 * @return the addresses as dash-separated hex text, e.g. "00-1A-2B-3C-4D-5E", in interface
	 *         order; interfaces without a hardware address are left out
	 */
	public List<String> getMACAddresses() throws IOException {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = ni.getHardwareAddress();
				// Interfaces with a null or empty hardware address are skipped rather than added
				// as empty text.
				if (address == null || address.length == 0) {
					continue;
				}
				StringBuilder text = new StringBuilder();
				for (byte b : address) {
					if (text.length() > 0) {
						text.append('-');
					}
					// A negative byte prints as its unsigned value, e.g. -1 as "FF", so every byte
					// gives exactly two digits.
					text.append(String.format("%02X", b));
				}
				result.add(text.toString());
			}
		} catch (SocketException e) {
			// Wrapped so that callers only handle IOException.
			throw new IOException("Could not read the network interfaces", e);
		}
		return result;
	}
}
