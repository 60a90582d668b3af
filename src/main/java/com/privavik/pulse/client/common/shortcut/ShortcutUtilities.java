/*
 * Copies an icon file into place only when the copy already there differs, using a CRC-32 of the
 * bytes read through a 16 KB buffer. prepareFile compares the checksums of the source and a fixed
 * destination. getUniqueFile instead puts the checksum in the file name, so a different icon gets
 * a different file, and it keeps an existing file when its length matches. Both return the
 * destination and pass on any IOException from reading or writing.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ShortcutUtilities {

	/* Copy the icon to the destination unless the destination already has the same CRC */
	public static File prepareFile (File destination, File nativeIcon) throws IOException {
		
		File nativeFile = null;
		
		byte[] buffer = new byte[16*1024];
		
		/* Compute the CRC of the icon */
		CRC32 crc32 = new CRC32();
		FileInputStream fIn = new FileInputStream (nativeIcon);
		try {
			int rdsz = 0;
			while ((rdsz = fIn.read (buffer)) >= 0) {
				crc32.update (buffer, 0, rdsz);
			}
		} finally {
			fIn.close ();
		}
		
		// The CRC is written in base 36, so 35 becomes "z"; the destination uses the same
		// encoding, so equal strings mean equal checksums.
		String iconCRC32 = Long.toString (crc32.getValue (), 36).toLowerCase ();
		String targetCRC32 = null;
		
		if (destination.exists ()) {
			crc32.reset ();
			fIn = new FileInputStream (destination);
			try {
				int rdsz = 0;
				while ((rdsz = fIn.read (buffer)) >= 0) {
					crc32.update (buffer, 0, rdsz);
				}
			} finally {
				fIn.close ();
			}
			
			targetCRC32 = Long.toString (crc32.getValue (), 36).toLowerCase ();
		} else {
			// A missing destination leaves targetCRC32 null, which forces the copy below; the
			// parent directory is created first so the output stream can open.
			File destDir = destination.getParentFile ();
			if (! destDir.exists ()) {
				destDir.mkdirs ();
			}
		}
		
		if (targetCRC32 != null && targetCRC32.equals (iconCRC32)) {
			nativeFile = destination;
		} else {
			fIn = new FileInputStream (nativeIcon);
			try {
				// Opening the stream truncates an existing destination, so a file with a differing
				// checksum is fully overwritten.
				FileOutputStream fOut = new FileOutputStream (destination);
				try {
					int rdsz = 0;
					while ((rdsz = fIn.read (buffer)) >= 0) {
						fOut.write (buffer, 0, rdsz);
					}
				} finally {
					fOut.close ();
				}
				nativeFile = destination;
			} finally {
				fIn.close ();
			}
			
		}
		
		return nativeFile;
		
	}

	/* Return a file in destDir named after the icon's CRC, copying the icon there if needed */
	public static File getUniqueFile (File destDir, String filePrefix, String fileSuffix, File nativeIcon) throws IOException {
		
		File nativeFile = null;
		
		byte[] buffer = new byte[16*1024];
		
		/* Compute the CRC of the icon */
		CRC32 crc32 = new CRC32();
		FileInputStream fIn = new FileInputStream (nativeIcon);
		try {
			int rdsz = 0;
			while ((rdsz = fIn.read (buffer)) >= 0) {
				crc32.update (buffer, 0, rdsz);
			}
		} finally {
			fIn.close ();
		}
		
		String iconCRC32 = Long.toString (crc32.getValue (), 36).toLowerCase ();
		// For example, prefix "icon", suffix "ico" and a CRC written as "k3" give icon-k3.ico
		// inside destDir.
		File targetFile = new File (destDir, filePrefix + "-" + iconCRC32 + "." + fileSuffix );
		
		// Only existence and length are checked, not content; the checksum in the name is what
		// ties the file to this icon.
		if (targetFile.exists () && targetFile.length () == nativeIcon.length ()) {
			nativeFile = targetFile;
		} else {
			fIn = new FileInputStream (nativeIcon);
			try {
				FileOutputStream fOut = new FileOutputStream (targetFile);
				try {
					int rdsz = 0;
					while ((rdsz = fIn.read (buffer)) >= 0) {
						fOut.write (buffer, 0, rdsz);
					}
				} finally {
					fOut.close ();
				}
				nativeFile = targetFile;
			} finally {
				fIn.close ();
			}
			
		}
		
		return nativeFile;
		
	}

}
