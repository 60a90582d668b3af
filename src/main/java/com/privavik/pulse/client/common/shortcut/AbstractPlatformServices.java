package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.ElevationCanceledException;
import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.fileutil.MACAddressUtil;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.client.common.shortcut.internal.TargetResolutionEnvironment;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Common base class for all platform-specific platform services implementers.
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractPlatformServices implements IPlatformServices {

    public static final long DIRECTORY_FILE_LENGTH = 1024L;

    /**
     * Counting is only done when a monitor is given; with a null monitor the count stays zero and
     * SubMonitor.convert substitutes a null monitor, so the delete runs without progress.
     */
    public boolean deleteAll(File destination, IProgressMonitor monitor) {
	// recursively count the files, set the count onto the monitor
	FileCount fileCount = new FileCount();
	try {
	    if (monitor != null) {
		// The counting pass reports to a throwaway monitor, so the caller's monitor sees only the
		// delete ticks, one per file or directory.
		depthFirstVisit(destination, fileCount, new NullProgressMonitor());
	    }

	    // kick off deleting the files
	    SubMonitor subMon = SubMonitor.convert(monitor,
		    fileCount.getCount());
	    // Deletion needs post-order traversal: a directory is only deleted after its children,
	    // since File.delete fails on a non-empty directory.
	    depthFirstVisit(destination, new DeleteVisitor(), subMon);
	} catch (InterruptedException e) {
	    // Cancellation leaves a partly deleted tree behind; the caller only learns that the delete
	    // did not finish.
	    return false;
	}

	// see if we were successful
	return !destination.exists();
    }

    public IStatus copyAll(File source, File destination, FileFilter filter,
	    IProgressMonitor monitor) {
	try {
	    // The canonical path fixes the prefix length that CopyVisitor strips from each visited
	    // path, so source and visited paths must have the same form.
	    source = source.getCanonicalFile();
	} catch (IOException e) {
	    return new Status(IStatus.ERROR, "com.privavik.pulse2.common", "Could not determine the canonical path for " + source, e);
	}
	FileSizeVisitor fileSize = new FileSizeVisitor();
	CopyVisitor copy = new CopyVisitor(filter, source, destination);

	try {
	    // The sizing pass counts each directory as DIRECTORY_FILE_LENGTH bytes, so a tree of 10
	    // directories and 2048 bytes of files yields (10240 + 2048) / 1024 = 12 ticks.
	    depthFirstVisit(source, fileSize, new NullProgressMonitor());
	    depthFirstVisit(source, copy, SubMonitor.convert(monitor,
		    (int) (fileSize.getBytes() / 1024L)));
	} catch (InterruptedException e) {
	    return new Status(IStatus.ERROR, "com.privavik.pulse2.common",
		    "Copy was interrupted", e);
	}
	// Per-file failures are collected rather than thrown, so a copy with some failed entries still
	// runs to the end.
	return copy.getStatus();
    }

    /**
     * A depth-first walk through the source tree, calling
     * {@link FileVisitor#handle(File, IProgressMonitor)} on each
     * entry after all it's children have been visited.
     * 
     * @param source
     *                The starting point.
     * @param visitor
     *                The visitor that visits each file.
     * @param monitor
     *                A progress monitor to display progress in. @throws
     *                InterruptedException if an
     *                {@link InterruptedException} was thrown by
     *                {@link FileVisitor#handle(File, IProgressMonitor)} or if
     *                canceled via the monitor.
     */
    public void depthFirstVisit(File source, FileVisitor visitor,
	    IProgressMonitor monitor) throws InterruptedException {
	// are we still running?
	if (monitor.isCanceled()) {
	    // Canceling before the walk starts means the visitor is never called.
	    throw new InterruptedException();
	}

	// the list we will traverse
	final LinkedList<File> toSearch = new LinkedList<File>();
	// the list of all directories we've seen
	final Set<File> seenDirectories = new HashSet<File>();

	// seed it with our root element
	toSearch.add(source);

	while (!toSearch.isEmpty()) {
	    // are we still running?
	    if (monitor.isCanceled()) {
		throw new InterruptedException();
	    }
	    // The head stays on the list until it has been handled, so a directory is reached twice:
	    // once to expand it and once, after its children, to handle it.
	    final File lookAt = toSearch.getFirst();

	    // Have we seen this file before?
	    if (seenDirectories.contains(lookAt)) {
		// Yes, so its children have already been visited;
		// mark it as handled, and move on.
		visitor.handle(lookAt, monitor);
		toSearch.removeFirst();
		continue;
	    }
	    // Otherwise, this is the first time we're seeing this directory,
	    // so use the list of children for now
	    final File[] list = lookAt.listFiles();
	    if (monitor.isCanceled()) {
		throw new InterruptedException();
	    }
	    // An empty directory, an unreadable directory and the root when it is a plain file are all
	    // handled here without descending.
	    if (list == null || list.length == 0) {
		// that's empty, so mark it as handled immediately
		visitor.handle(lookAt, monitor);
		toSearch.removeFirst();
		continue;
	    }

	    // sort the listing predictably
	    Arrays.sort(list, new Comparator<File>() {
		public int compare(File f1, File f2) {
		    return f1.getName().compareTo(f2.getName());
		}
	    });

	    // add its elements onto the list
	    for (File f : list) {
		if (monitor.isCanceled()) {
		    throw new InterruptedException();
		}

		// Subdirectories are pushed in front of the parent, so they are expanded and handled
		// before the parent comes up again; plain files are handled at once, before any
		// subdirectory.
		if (f.isDirectory()) {
		    // this is something we have to recurse on.
		    toSearch.addFirst(f);
		} else {
		    // we can handle files directly
		    visitor.handle(f, monitor);
		}
	    }
	    // mark that we have seen this file
	    seenDirectories.add(lookAt);
	}
    }

    public abstract IStatus extract7z(File zipFile, long offset, long length,
	    File destinationFile, IProgressMonitor monitor);

    public void copyFile(File source, File destination, IProgressMonitor monitor)
	    throws IOException, InterruptedException {
	// Total ticks are the file size in whole KiB; files under 1024 bytes give 0 ticks, and sizes
	// beyond the int range overflow.
	monitor.beginTask("Copying file...", (int) (source.length() / 1024L));
	copyFileInternal(source, destination, new byte[16384], monitor);
	monitor.done();
    }

    /**
     * Worker method for use by {@link #copyFile(File, File, IProgressMonitor)}
     * and {@link CopyVisitor#handle(File, IProgressMonitor)}.
     * 
     * @param bytes
     *                A really big buffer to use, ideally size 32k.
     */
    @SuppressWarnings("restriction")
    protected void copyFileInternal(File source, File destination,
	    byte[] bytes, IProgressMonitor monitor)
	    throws FileNotFoundException, IOException, InterruptedException {
	InputStream in = new BufferedInputStream(new FileInputStream(source));
	try {
	    // are we still running?
	    if (monitor.isCanceled()) {
		throw new InterruptedException();
	    }

	    // make sure the directory containing the destination exists
	    File destDir = destination.getParentFile();
	    // The parent directory is created before the output stream opens, since FileOutputStream
	    // fails if the parent is missing.
	    makeDirectory(destDir);

	    OutputStream out = new BufferedOutputStream(new FileOutputStream(
		    destination));
	    try {
		int cnt = -1;
		// A cancel is checked after each chunk is written, so the destination is left truncated
		// when the copy is canceled.
		while ((cnt = in.read(bytes)) >= 0) {
		    out.write(bytes, 0, cnt);

		    // are we still running?
		    if (monitor.isCanceled()) {
			throw new InterruptedException();
		    }

		    // Progress is fractional KiB, matching the ticks set in copyFile; a 16384-byte read
		    // reports 16.0.
		    monitor.internalWorked(cnt / 1024.0);
		}
	    } finally {
		out.close();
	    }
	    // The timestamp is copied after the output is closed, because the close can still change
	    // the modification time.
	    destination.setLastModified(source.lastModified());
	} finally {
	    in.close();
	}
    }

    public void makeDirectory(File dir) {
	if (dir.isDirectory()) {
	    return;
	}
	// the directory may not show up after the first attempt,
	// therefore we retry a few times here
	for (int i=0; i<3; i++) {
	    dir.mkdirs();
	    if (dir.isDirectory()) {
		break;
	    }
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e1) {
		// ignore
	    }
	}
    }

    public IStatus copyPartialFile(File zipFile, long offset, long length,
	    File destinationFile, IProgressMonitor monitor) {
	// Ticks are bytes here, not KiB, and lengths over the int range overflow the total.
	monitor.beginTask("Copying partial file...", (int) length);
	try {
	    InputStream in = new FileInputStream(zipFile);
	    try {
		// The skipped count is not checked; a short skip shifts the copied range to an earlier
		// offset.
		in.skip(offset);
		OutputStream out = new FileOutputStream(destinationFile);
		try {
		    long total = 0;
		    byte buf[] = new byte[16384];
		    int len;
		    // Each read is capped at the bytes still needed, so no more than length bytes are ever
		    // written.
		    while ((len = in.read(buf, 0, (int) Math.min(buf.length,
			    length - total))) >= 0) {
			out.write(buf, 0, len);
			total += len;
			if (monitor.isCanceled()) {
			    // Returning on cancel still runs the finally blocks below, which close both
			    // streams and leave a partial destination file.
			    return new Status(
				    IStatus.ERROR,
				    "com.privavik.pulse2.common",
				    "Copy partial file from ["
					    + zipFile + ":" + offset + ":"
					    + length + "] was canceled",
				    new InterruptedException());
			}
			monitor.worked(len);
			// This exits once exactly length bytes are copied; the loop also ends on EOF, which
			// the following check turns into an EOFException.
			if (total >= length) {
			    break;
			}
		    }
		    if (total != length) {
			throw new EOFException("Expected to read [" + length
				+ "] but only read [" + total
				+ "] before end of file");
		    }
		} finally {
		    out.close();
		}
	    } finally {
		// monitor.done is called on success, failure and cancel alike.
		monitor.done();
		in.close();
	    }
	} catch (IOException e) {
	    return new Status(IStatus.ERROR, "com.privavik.pulse2.common",
		    "Unable to copy partial file from [" + zipFile + ":"
			    + offset + ":" + length + "]", e);
	}
	return Status.OK_STATUS;
    }

    /**
     * Helper method to calculate the amount of disk space used by the given
     * file, whether it be a file or a directory (recursively summed).
     * 
     * @see #depthFirstVisit(File, FileVisitor, IProgressMonitor)
     * @param file
     *                The file or directory to check disk usage of.
     * @return Approximately how much disk space is used, in bytes, or -1 if the
     *         operation is canceled early.
     */
    public long calculateDiskUsage(File file) {
	// A plain file returns its own length; directories also count DIRECTORY_FILE_LENGTH for each
	// directory, so the result is approximate.
	if (file.isFile()) {
	    return file.length();
	}
	FileSizeVisitor visitor = new FileSizeVisitor();
	try {
	    depthFirstVisit(file, visitor, new NullProgressMonitor());
	} catch (InterruptedException e) {
	    return -1;
	}
	return visitor.getBytes();
    }

    /**
     * produces information about disk space available at given location
     */
    public IDiskspace calculateDiskspace(File location) {
	// Both a missing path and a regular file are rejected, matching the IllegalArgumentException
	// documented in the interface.
	if (!location.isDirectory()) {
	    if (!location.exists()) {
		throw new IllegalArgumentException("Cannot calculate diskpace of " + location.getAbsolutePath() + " since the directory does not exist."); 
	    }
	    throw new IllegalArgumentException("Cannot calculate diskpace of " + location.getAbsolutePath() + " since it is a file.");
	}
	try {
	    // use Java 6 methods
	    // wrap into try/catch so it behaves as if this method did not exist
	    long nTotalFreeSpace = -1, nTotalSpace = -1, nAvailable = -1;

	    // Reflection keeps the code loadable on runtimes without these File methods; getMethod
	    // throws rather than returning null, so the fallback below handles the missing-method
	    // case.
	    Method getUsableSpace = location.getClass().getMethod("getUsableSpace"); //$NON-NLS-1$
	    if (getUsableSpace != null) {
		// Java runtime has this method
		nAvailable = ((Long) getUsableSpace.invoke(location))
			.longValue();
	    }

	    Method getFreeSpace = location.getClass().getMethod("getFreeSpace"); //$NON-NLS-1$
	    if (getFreeSpace != null) {
		// Java runtime has this method
		nTotalFreeSpace = ((Long) getFreeSpace.invoke(location))
			.longValue();
	    }

	    Method getTotalSpace = location.getClass()
		    .getMethod("getTotalSpace"); //$NON-NLS-1$
	    if (getTotalSpace != null) {
		// Java runtime has this method
		nTotalSpace = ((Long) getTotalSpace.invoke(location))
			.longValue();
	    }

	    return new BaseDiskspace(location, nAvailable, nTotalSpace,
		    nTotalFreeSpace);
	} catch (Exception e) {
	    // do it using platform-specific method
	    try {
		// The native lookup is used only when reflection fails; a null result or an exception
		// falls through to the all -1 result.
		IDiskspace ds = this.calculateDiskFreeNatively(location);
		if (ds != null) {
		    return ds;
		}
	    } catch (Exception e2) {
		Logger.getLogger(AbstractPlatformServices.class.getName())
			.log(Level.SEVERE,
				"Unable to determine diskspace either from fileutil.dll",
				e2);
	    }
	}
	// A value of -1 in each field means the size could not be determined.
	return new BaseDiskspace(location, -1, -1, -1);
    }

    /**
     * Helper method to calculate the amount of disk space used by the file
     * using native library
     * 
     * @return disk space info
     * @throws IOException
     */
    protected abstract IDiskspace calculateDiskFreeNatively(File location)
	    throws IOException;

    public boolean isRegistryKeyDefined(WindowsRegistryRootKey rootKey,
	    String keyPath) {
	return false;
    }

    public IProcessSpawn exec(File workingDirectory, List<String> command)
	    throws IOException {

	return ProcessSpawn.exec(workingDirectory, command);
    }

    public IProcessSpawn exec(File workingDirectory, String... command)
	    throws IOException {
	return ProcessSpawn.exec(workingDirectory, command);
    }

    public IProcessSpawn execElevated(File workingDirectory, long timeout,
	    String reason, String... command) throws ElevationCanceledException,
	    IOException {
	return ProcessSpawn.execElevated(workingDirectory, timeout, reason,
		command);
    }

    public SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor pm) {
	return null;
    }

    /**
     * shortcut for reading all content of a file
     * 
     * @param os
     * @param readFileFrom
     * @throws IOException
     */
    protected void readFileInto(OutputStream os, String readFileFrom)
	    throws IOException {
	File file = new File(readFileFrom);
	// A missing file writes nothing and raises no error.
	if (file.exists()) {
	    FileInputStream fis = new FileInputStream(file);
	    try {
		// copy the file content into the stream
		byte[] bytes = new byte[16384];
		int cnt = -1;
		while ((cnt = fis.read(bytes)) >= 0) {
		    os.write(bytes, 0, cnt);
		}
	    } finally {
		fis.close();
	    }
	}
    }

    /**
     * shortcut for calling exec and reading its content into given output
     * 
     * @param os
     * @param command
     * @throws IOException
     * @throws InterruptedException
     */
    protected void execAndReadInto(OutputStream os, String... command)
	    throws IOException, InterruptedException {

	ProcessBuilder pb = new ProcessBuilder(command);
	pb.redirectErrorStream(true);
	Process process = pb.start();
	InputStream processIs = process.getInputStream();

	// copy the process output into the stream
	byte[] bytes = new byte[16384];
	int cnt = -1;
	// The output is fully drained before waitFor; otherwise a process filling its pipe buffer
	// would block and never exit. When a write fails, the process is destroyed instead.
	try {
	    while ((cnt = processIs.read(bytes)) >= 0) {
		os.write(bytes, 0, cnt);
	    }
	} catch (IOException e) {
	    process.destroy();
	    throw e;
	} finally {
	    processIs.close();
	}

	// A nonzero exit throws even though the output has already been written to the stream.
	int exitCode = process.waitFor();
	if (exitCode != 0) {
	    throw new IOException("Unexpected exit code of " + exitCode);
	}
    }

    /**
     * Calculate a fallback fingerprint
     */
    protected String calculateFallbackFingerprint() {
	ByteArrayOutputStream collector = new ByteArrayOutputStream();

	try {
	    MACAddressUtil maUtil = new MACAddressUtil();
	    // Each part is optional; if both fail, the signature is the hash of an empty input, which
	    // is the same on every machine.
	    collector.write(maUtil.getMACAddresses().toString().getBytes());
	} catch (IOException ex) {
	    // ignore, read on
	}

	try {
	    final String hostName = InetAddress.getLocalHost().getHostName();
	    collector.write(hostName.getBytes());
	} catch (Exception e) {
	    // ignore, read on
	}

	return calculateMachineSignature(collector.toByteArray());
    }

    /**
     * Converts raw data to machine signature in the dashed MD5 format
     */
    @SuppressWarnings("restriction")
    protected String calculateMachineSignature(byte[] dataToHash) {
	// Expects a 32-character hex string; the groups are 5, 9, 6, 5 and 7 characters, giving 32 hex
	// digits with four dashes.
	String hexed = BinarySignatureService.calculateHexedMD5(dataToHash);
	StringBuffer md5 = new StringBuffer();
	md5.append(hexed.substring(0, 5));
	md5.append('-');
	md5.append(hexed.substring(5, 14));
	md5.append('-');
	md5.append(hexed.substring(14, 20));
	md5.append('-');
	md5.append(hexed.substring(20, 25));
	md5.append('-');
	md5.append(hexed.substring(25, 32));
	return md5.toString();
    }

    public List<EnvironmentChoice> getEnvironmentChoices(ClientBlueprint bp,
	    PropertyScope blueprintScope) {
	List<EnvironmentChoice> resultList = new ArrayList<EnvironmentChoice>();

	// determine environments using resolve.options property
	ClientBlueprintProperties properties = (ClientBlueprintProperties) bp
		.getMergedRequirement(ClientBlueprintProperties.class);
	// first see what to exclude
	String excludeFilterString = calculateExcludeFilter();

	if (properties != null) {
	    String resolveOptions = properties
		    .getProperty("com.privavik.pulse.common.blueprint.resolve.options");
	    // The option list is comma-separated; each entry builds its own environment, and only
	    // entries that apply to the running OS add choices.
	    if ((resolveOptions != null) && (resolveOptions.trim().length() > 0)) {
		String[] options = resolveOptions.split(","); //$NON-NLS-1$
		for (String option : options) {
		    TargetResolutionEnvironment env = new TargetResolutionEnvironment(
			    properties, blueprintScope, option);

		    if (env.isApplicableToThisOS()) {
		    	Iterator<EnvironmentChoice> iter = env.getChoices().iterator();
		    	while (iter.hasNext()) {
		    		EnvironmentChoice ec = iter.next();
			        // A choice is kept when no filter is set or the filter does not match its
			        // target; a matching filter excludes it.
			        if ((excludeFilterString != null) && (excludeFilterString.trim().length() != 0)) {
			            // The filter is rebuilt for every choice; the target must be
			            // comma-separated key=value pairs to form the dictionary.
			            if ((!ShortcutActivator.createFilter(excludeFilterString).match(dictionaryFromString(ec.getTarget())))) {
			            	resultList.add(ec);
			            }	
			        } else {
			        	resultList.add(ec);
			        }
		    	} // while
		    }
		}
	    }
	}

	return resultList;
    }

	/**
	 * Runs the command and returns the first line of its output, or an empty
	 * string if there is none or the command could not be run.
	 */
	protected static String runAndGetOutput(String... command) {
		try {
		ProcessBuilder pb = new ProcessBuilder();
		pb.command(command);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(
			p.getInputStream()));
		String line = null;
		String result = null;
		// All output is read even after the first line, so the process cannot block on a full
		// pipe.
		try {
		    while ((line = in.readLine()) != null) {
			if (result == null) {
			    result = line;
			}
		    }
		} finally {
		    in.close();
		    p.getOutputStream().close();
		}
		p.waitFor();
		return (result != null) ? result : "";
		} catch (Exception e) {
		    Logger.getLogger(AbstractPlatformServices.class.getName()).log(
			    Level.WARNING,
			    "Unable to execute program at " + command[0], e);
		}
		return "";
	    }

	
	private static Dictionary dictionaryFromString(String s) {
		SortedProperties properties = new SortedProperties();
		String[] props = s.split(","); //$NON-NLS-1$
		for (String prop : props) {
			int pos = prop.indexOf('=');
			// A pair without '=' gives indexOf -1, so substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			properties.put(prop.substring(0, pos), prop.substring(pos + 1));
		}
		return properties;
	}

	/**
	 * Counts the number of visited files and directories.
	 */
	public static class FileCount implements FileVisitor {

		protected int count = 0;

		public void handle(File file, IProgressMonitor monitor) {
			count++;
			monitor.worked(1);
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Totals all of the lengths of all files.
	 */
	public static class FileSizeVisitor extends FileCount {

		protected long bytes;

		{
			bytes = 0;
		}

		/**
		 * Directories are counted at a fixed DIRECTORY_FILE_LENGTH, so sizes stay nonzero for
		 * trees of empty directories.
		 */
		@Override
		public void handle(File file, IProgressMonitor monitor) {
			count++;
			if (file.isFile()) {
				bytes += file.length();
			} else {
				// take directories at an arbitrary size
				bytes += DIRECTORY_FILE_LENGTH;
			}
			monitor.worked(1);
		}

		public long getBytes() {
			return bytes;
		}
	}

	/**
	 * Visitor that deletes all files and directories recursively.
	 */
	public static class DeleteVisitor implements FileVisitor {

		public void handle(File file, IProgressMonitor monitor) {
			// The delete result is ignored; deleteAll checks whether the root still exists
			// instead.
			file.delete();
			monitor.worked(1);
		}
	}

	/**
	 * Visitor that copies all files and directories to a new destination.
	 */
	protected class CopyVisitor implements FileVisitor {

		protected MultiStatus status = new MultiStatus("com.privavik.pulse2.common", IStatus.OK,
				"Copy Status", null);
		protected final FileFilter filter;
		protected final File destination;
		protected int relativeOffset;
		protected byte[] bytes = new byte[32 * 1024];
		protected File source;

		public CopyVisitor(FileFilter filter, File source, File destination) {
			this.filter = filter;
			this.source = source;
			// The extra 1 skips the separator after the source path, so source/a/b maps to
			// destination/a/b.
			this.relativeOffset = source.getAbsolutePath().length() + 1;
			this.destination = destination;
		}

		public void handle(File file, IProgressMonitor monitor)
				throws InterruptedException {
			// if doesn't satisfy our filter, bail out
			if (filter != null && !filter.accept(file)) {
				monitor.internalWorked(getFileLength(file));
				return;
			}

			// what's our destination going to be
			File dest;
			// The source root itself maps to the destination, since stripping the prefix from the
			// root path alone would go past its end.
			if (file.equals(source)) {
				dest = destination;
			} else {
				String filePart = file.getPath().substring(relativeOffset);
				dest = new File(destination, filePart);
			}

			// is this a directory?
			if (file.isDirectory()) {
				// are we still running?
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}

				// create the directory (all the way down)
				makeDirectory(dest);
				monitor.worked(1);

				// see if we could do it
				if (!dest.isDirectory()) {
					status.merge(new Status(IStatus.ERROR, "com.privavik.pulse2.common",
							"Could not create directory " + dest));
				}
				// copy the timestamp
				dest.setLastModified(file.lastModified());
				return;
			}

			// Do the copy
			try {
				copyFileInternal(file, dest, bytes, monitor);
			} catch (IOException e) {
				// if an error occurred, record it, but keep copying
				status.merge(new Status(IStatus.ERROR, "com.privavik.pulse2.common",
						"Could not copy " + file + " to " + dest, e));
			}
		}

		protected double getFileLength(File file) {
			if (file.isDirectory()) {
				return 1;
			}
			return file.length() / 1024.0;
		}

		public IStatus getStatus() {
			// An all-OK MultiStatus is reduced to the shared OK_STATUS so callers can compare with
			// isOK alone.
			return status.isOK() ? Status.OK_STATUS : status;
		}
	}

	/**
	 * Retrieve set of known common locations for runtime environments etc.
	 */
	public List<File> getCommonDirectories() {
		return new ArrayList<File>();
	}


	/**
	 * Base implementation of Diskspace
	 */
	protected static class BaseDiskspace implements IDiskspace {

		private long bytesAvailable;
		private long totalBytes;
		private long totalFreeBytes;

		private final String path;
		private final File file;

		protected BaseDiskspace(File path, long usableDiskspace,
				long totalDiskspace, long freeDiskspace) {
			this.path = path.getAbsolutePath();
			this.file = path;
			bytesAvailable = usableDiskspace;
			totalBytes = totalDiskspace;
			totalFreeBytes = freeDiskspace;
		}

		public long getBytesAvailable() {
			return this.bytesAvailable;
		}

		public long getTotalBytes() {
			return this.totalBytes;
		}

		public long getTotalFreeBytes() {
			return this.totalFreeBytes;
		}

		public File getPath() {
			return this.file;
		}

		@Override
		public String toString() {
			return path + " has " + bytesAvailable + " bytes available, "
					+ totalFreeBytes + " total free bytes, " + totalBytes
					+ " total bytes";
		}

	}

	@SuppressWarnings("resource")
	public IStatus extractTGZ(File tgzFile, File destination, int verbatim) {
		try {
			makeDirectory(destination);
			TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(
					new BufferedInputStream(new FileInputStream(tgzFile))));
			try {
				TarArchiveEntry entry;
				while ((entry = in.getNextTarEntry()) != null) {
					File target = new File(destination, entry.getName());
					if (entry.isDirectory()) {
						makeDirectory(target);
					} else if (entry.isSymbolicLink()) {
						Files.createSymbolicLink(target.toPath(), Paths.get(entry.getLinkName()));
					} else {
						makeDirectory(target.getParentFile());
						OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
						try {
							in.transferTo(out);
						} finally {
							out.close();
						}
						target.setLastModified(entry.getModTime().getTime());
						if ((entry.getMode() & 0111) != 0) {
							target.setExecutable(true);
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.common",
					"Unable to extract [" + tgzFile + "] to [" + destination + "]", e);
		}
		return Status.OK_STATUS;
	}

}
