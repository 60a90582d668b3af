package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.ElevationCanceledException;
import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Interacts with platform-specific features that are used. Each platform has
 * different ways to do things and this needs to be work in a plugable manner.
 * 
 */
@SuppressWarnings("restriction")
public interface IPlatformServices {

	/**
	 * Implementations may throw InterruptedException to abort the walk; it reaches the caller of
	 * depthFirstVisit.
	 */
	static public interface FileVisitor {
		public void handle(File file, IProgressMonitor monitor)
				throws InterruptedException;
	}
	
	/**
	 * Determines whether a key is defined in the registry.
	 * This is Windows-specific, non-Windows systems always return false
	 *
	 * @param rootKey
	 * @param keyPath
	 */
	boolean isRegistryKeyDefined(WindowsRegistryRootKey rootKey, String keyPath);

	/**
	 * Deletes the given destination. Returns whether the delete succeeded.
	 * 
	 * @param destination
	 *            The file or directory to delete.
	 * @param monitor
	 *            A monitor to supply progress to. The total number of ticks
	 *            will be the number of entries counted by
	 *            {@link #depthFirstVisit(File, FileVisitor, IProgressMonitor)}
	 *            using a {@link AbstractPlatformServices.FileCount} visitor.
	 * @return True if the deletion was successful, or false otherwise.
	 */
	boolean deleteAll(File destination, IProgressMonitor monitor);

	
	/**
	 * Copies all files in the source recursively to the destination. If one file
	 * cannot be copied, it should still try to copy the other contents and should
	 * report the failure with the return value;
	 * 
	 * @param source
	 *            The directory containing the source file.
	 * @param dest
	 *            The directory to copy to.
	 * @param filter
	 *            A filter, which should match each file and directory copied.
	 *            Entries that do not match the filter are skipped.
	 * @param monitor
	 *            A monitor to supply progress to. Progress is reported in
	 *            blocks of 1024 bytes copied.
	 *            
	 * @return The result of copying all the files, or an an error status 
	 * if one or more files could not be copied.
	 */
	IStatus copyAll(File source, File dest, FileFilter filter,
			IProgressMonitor monitor);
	
	/**
	 * A depth-first walk through the source tree, calling
	 * {@link FileVisitor#handle(File, IProgressMonitor)} on each
	 * entry after all it's children have been visited.
	 * 
	 * @param source
	 *            The starting point.
	 * @param visitor
	 *            The visitor that visits each file.
	 * @param monitor
	 *            A progress monitor to display progress in.
	 *            @throws InterruptedException if an {@link InterruptedException} was
	 *            thrown by {@link FileVisitor#handle(File, IProgressMonitor)}
	 *            or if canceled via the monitor.
	 */
	void depthFirstVisit(File source, FileVisitor visitor,
			IProgressMonitor monitor) throws InterruptedException;

	/**
	 * Extracts the given 7z archive file to the specified directory
	 * 
	 * @return supplied status of the operation
	 */
	IStatus extract7z(File zipFile, long offset, long length, File destinationFile, IProgressMonitor monitor);

	/**
	 * Copies a source file to a specified destination file. Also creates any
	 * necessary parent directories for the destination.
	 * 
	 * @param monitor
	 *            A progress monitor. This will set the total number of ticks,
	 *            based on the length of the source file in 1024 byte blocks.
	 *            Progress will be supplied in 1024 byte blocks for use by any
	 *            progress bar that knows the size of the file.
	 * @throws IOException
	 *             if an error occurs while attempting to copy the file.
	 * @throws InterruptedException
	 *             if the copy is canceled via the monitor
	 */
	void copyFile(File source, File destination, IProgressMonitor monitor)
			throws IOException, InterruptedException;

	/**
	 * shortcut method for creating directories. Similar to
	 * {@link File#mkdirs()} but retries a few times if the directory does
	 * not exist afterwards. Should be always used instead of calling mkdirs()
	 * directly
	 */
	void makeDirectory(File directory);

	/**
	 * copies a portion of a file from a certain offset to given destination
	 */
	IStatus copyPartialFile(File sourceFile, long offset, long length, File destinationFile, IProgressMonitor monitor);

	/**
	 * Helper method to calculate the amount of disk space used by the given
	 * file, whether it be a file or a directory (recursively summed).
	 * 
	 * @see #depthFirstVisit(File, FileVisitor, IProgressMonitor)
	 * @param file
	 *            The file or directory to check disk usage of.
	 * @return Approximately how much disk space is used, in bytes, or -1 if the
	 *         operation is canceled early.
	 */
	long calculateDiskUsage(File file);

	/**
	 * produces information about disk space available at given location
	 * 
	 * @param location
	 * @return IDiskspace
	 * @throws IllegalArgumentException
	 *             if <code>location</code> is not an existing folder
	 */
	IDiskspace calculateDiskspace(File location);

	/**
	 * Run the given command. This method should not completely hide the
	 * implementation because some platforms use power-user command sets that
	 * are used directly.
	 * @param workingDirectory
	 * 
	 * @param command
	 *            The command to process.
	 * @return A {@link IProcessSpawn} object.
	 * @throws IOException
	 *             if there was a problem starting the new process
	 */
	IProcessSpawn exec(File workingDirectory, List<String> command) throws IOException;

	/**
	 * convenience signature of {@link #exec(File, List)} which allows passing
	 * multiple parameters directly
	 * @param workingDirectory
	 * 
	 * @param command
	 *            The command to process.
	 * @return A {@link IProcessSpawn} object.
	 * @throws IOException
	 *             if there was a problem starting the new process
	 */
	IProcessSpawn exec(File workingDirectory, String... command) throws IOException;

	/**
	 * Run the given command. The command is elevated if necessary or supported
	 * on the platform. If the elevation is canceled, an
	 * {@link ElevationCanceledException} is thrown.
	 * 
	 * This method should not completely hide the implementation because some
	 * platforms use power-user command sets that are used directly.
	 * 
	 * @param workingDirectory
	 *            The working directory for the spawned process.
	 * @param timeout
	 *            The time to wait for the command to close before continuing.
	 * @param reason
	 *            The reason why the privileges need elevation.
	 * @param command
	 *            The command to run, with arguments.
	 * @return A {@link IProcessSpawn} object.
	 * @throws ElevationCanceledException
	 *             if the privilege elevation was canceled
	 * @throws IOException
	 *             if there was a problem starting or finishing the process
	 */
	IProcessSpawn execElevated(File workingDirectory, long timeout, String reason, String... command)
			throws ElevationCanceledException, IOException;

	/**
	 * Load necessary native libraries.
	 */
	void loadLibraries();

	/**
	 * Obtains machine fingerprint. In case no robust fingerprint can be
	 * calculated use fallback one
	 * 
	 * @return fingerprint in dashed MD5 format
	 */
	String getMachineFingerprint();

	/**
	 * Finds currently available JRE like runtime environments.
	 */
	SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor pm);

	/**
	 * Obtains the platform-dependent filter for choosing relevant environments.
	 * The return value is assumed to not contain invalid characters for a
	 * filter expression.
	 * When empty/<code>null</code> no filtering is done
	 * @return the environment exclusion filter
	 */
	String calculateExcludeFilter();

	/**
	 * Returns choices from the resolve options that apply to this OS, minus those matching
	 * calculateExcludeFilter; the list is empty, never null, when there are none.
	 */
	List<EnvironmentChoice> getEnvironmentChoices(ClientBlueprint bp,
			PropertyScope blueprintScope);

	/**
	 * Retrieve set of known common locations for runtime environments etc.
	 */
	List<File> getCommonDirectories();

	/**
	 * Extracts the given tgz/tar.gz archive file to the specified directory
	 * 
	 * @param tgzFile
	 * @param destDir
	 * @param zProgress
	 * @return supplied status of the operation
	 */
	IStatus extractTGZ(File tgzFile, File destDir, int zProgress);

}
