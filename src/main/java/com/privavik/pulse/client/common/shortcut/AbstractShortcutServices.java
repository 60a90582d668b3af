/*
 * Keeps, for each blueprint ID, the launch and uninstall shortcut files that were created, and
 * persists them in a shortcuts.properties file inside a configuration directory. The file has one
 * "launch.<id>" key and one "uninstall.<id>" key per blueprint, each holding pipe-delimited
 * absolute paths. Methods that read the state call refreshIfNeeded first, which reloads the file
 * when its last-modified time differs from the one recorded by the previous load or persist.
 * Subclasses provide the platform-specific shortcut work. The nested undo definition copies
 * shortcuts and icons to temp files so a later restore can put them back and re-register the
 * original set.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.common.util.ChecksumUtil;

public abstract class AbstractShortcutServices implements IShortcutServices {
    
    /**
     * Shared by every instance: when set through setConfigurationDirectory it replaces the default
     * directory that getPluginConfigDir derives from PulseClientPaths.
     */
    private static File configurationDirectory;

    private final static String BAR = "|";
    /**
     * String.split takes a regular expression, in which a bare "|" means alternation, so the pipe
     * is escaped for splitting while BAR is used for joining.
     */
    private final static String BAR_REGEX = "\\|";

    protected final static String LAUNCH_SHORTCUT_PREFIX = "launch.";
    protected final static String UNINSTALL_SHORTCUT_PREFIX = "uninstall.";
    
    protected final static String USER_HOME_PROPERTY = "user.home";
    protected final static String SHORTCUTS_PROPERTIES = "shortcuts.properties";
    protected final static String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse.client.common.shortcut";

    private final static String UNINSTALL_PROPERTY_NAME = "com.privavik.pulse.common.uninstall.shortcut.label";
    private final static String UNINSTALL_DESCRIPTION_PROPERTY_NAME = "com.privavik.pulse.common.uninstall.shortcut.description.label";
    
    /**
     * map between the well-known blueprint ID and the shortcut set prepared
     * for that ID
     */
    protected Map<String, WellKnownShortcuts> blueprintToShortcuts = new HashMap<String, WellKnownShortcuts>();
    
    /**
     * Modification time of the shortcuts file as of our last load or persist; refreshIfNeeded
     * compares it with the file on disk to detect external changes.
     */
    private long shortcutsFileLastModified;

    // ========================
    // add/remove functions
    // ========================
    @Override
    public IStatus registerAddRemove(AddRemoveDefinition definition) {
        // The default does nothing and reports OK; subclasses that support Add/Remove entries
        // override this and the two methods below.
        return Status.OK_STATUS;
    }

    @Override
    public IStatus unregisterAddRemove(String keySuffix) {
        return Status.OK_STATUS;
    }
    
    @Override
    public AddRemoveDefinition getAddRemoveDefinition(String keySuffix) {
        // No Add/Remove entry is known by default, so callers must handle null.
        return null;
    }
    
    /**
     * Returns null and logs a SEVERE message both when the bundle has no entry under this name and
     * when the entry cannot be made local.
     */
    protected File getBundleResourceAsFile(String name, String ourBundleId) {
        URL url = Platform.getBundle(ourBundleId)
                .getEntry(name);
        if (url == null) {
            Logger.getLogger(AbstractShortcutServices.class.getName())
                    .log(Level.SEVERE,
                            "Could not find the resource: " + name);
            return null;
        }
        try {
            // FileLocator.toFileURL turns a bundle entry URL into a file: URL, extracting the
            // entry to disk when the bundle is not already unpacked, so that a java.io.File can
            // refer to it.
            url = FileLocator.toFileURL(url);
            return new File(url.getPath());
        } catch (IOException ie) {
            Logger.getLogger(AbstractShortcutServices.class.getName()).log(
                    Level.SEVERE, 
                    "Could make the resource local: " + name);
            return null;
        }
    }
    
    @Override
    public boolean hasCoexistentProfile(String blueprintId) {
        // not supported by default
        return false;
    }
    
    /**
     * Refreshes first so the rename applies to the current file contents and a later persist does
     * not overwrite external changes; it writes only when the old ID actually had an entry,
     * otherwise nothing changes.
     */
    protected void updateIDOfBlueprint(String oldBlueprintId, String newBlueprintId) {
        refreshIfNeeded();
        WellKnownShortcuts shortcuts = blueprintToShortcuts.remove(oldBlueprintId);
        if (shortcuts != null) {
            blueprintToShortcuts.put(newBlueprintId, shortcuts);
            persist();
        }
    }
    
    // =================================================
    //  Shortcut registration related functions
    //
    //  Use the blueprint ID to retrieve all the shortcuts
    //  which were previously created.  
    // =================================================
    protected void persist() {
        // Rebuilds the whole file from the in-memory map, so every blueprint left out of
        // blueprintToShortcuts is dropped from disk; SortedProperties is used for the written
        // properties.
        File shortcutFile = getShortcutPersistenceFile();
        Properties properties = new SortedProperties();
        for (String blueprintId : blueprintToShortcuts.keySet()) {
            WellKnownShortcuts definition = blueprintToShortcuts.get(blueprintId);
            // A key is written only when its set has entries, so a blueprint with neither kind of
            // shortcut leaves no line in the file.
            if (definition.hasLaunchShortcuts()) {
                // setup the pipe-delimited list
                properties.setProperty(LAUNCH_SHORTCUT_PREFIX + blueprintId, concatFilePaths(definition.getLaunchShortcuts()));
            }
            if (definition.hasUninstallShortcuts()) {
                properties.setProperty(UNINSTALL_SHORTCUT_PREFIX + blueprintId, concatFilePaths(definition.getUninstallShortcuts()));
            }
        }
        
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(shortcutFile));
            try {
                properties.store(os, "Generated by Pulse on " + new Date());
            } finally {
                os.close();
            }
            // Recording the timestamp only after the stream is closed makes refreshIfNeeded treat
            // our own write as already loaded; if the write fails the old timestamp stays, so a
            // later refresh reloads from disk.
            shortcutsFileLastModified = shortcutFile.lastModified();
        } catch (IOException ie) {
            Logger.getLogger(AbstractShortcutServices.class.getName()).log(Level.SEVERE, "Could not save installed shortcuts.", ie);
        }
    }

    /**
     * Joins absolute paths with "|" in the set's iteration order, e.g. {/a/x.lnk, /b/y.lnk} gives
     * "/a/x.lnk|/b/y.lnk"; an empty set gives "".
     */
    private String concatFilePaths(Set<File> files) {
        StringBuffer buf = new StringBuffer();
        for (File file : files) {
            if (buf.length() >0) 
                buf.append(BAR);
            buf.append(file.getAbsolutePath());
        }
        return buf.toString();
    }

    protected void load() {
        File shortcutFile = getShortcutPersistenceFile();
        if (!shortcutFile.exists()) {
            return;// no shortcut persisted
        }
        
        // The timestamp is recorded before reading, so if reading fails below, refreshIfNeeded
        // will not try again until the file changes once more.
        this.shortcutsFileLastModified = shortcutFile.lastModified();
        Properties properties = new Properties();
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(shortcutFile));
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Logger.getLogger(AbstractShortcutServices.class.getName()).log(Level.SEVERE, "Could not load installed shortcuts.", e);
            return;
        }
        
        // set our shortcuts
        this.blueprintToShortcuts = new HashMap<String, WellKnownShortcuts>();
        // Set when any listed shortcut file no longer exists, so the pruned lists are written back
        // once after all keys are processed.
        boolean needToSave = false;
        for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Each value becomes a set of File objects, which also collapses duplicate paths
            // listed under one key.
            Set<File> files = splitFilenames(properties.getProperty(key));
            // verify each of the parts and flush off if not needed
            for (Iterator<File> iterator2 = files.iterator(); iterator2.hasNext();) {
                File file = iterator2.next();
                // Stale entries are dropped on load: a path whose file was deleted outside this
                // code is removed from the set before it is stored.
                if (!file.exists()) {
                    iterator2.remove();// flush off from the list
                    needToSave = true;
                }
            }
            // Keys with neither prefix are ignored; getWellKnownShortcuts creates the blueprint
            // entry on first use, so launch and uninstall keys for the same ID end up in one
            // object.
            if (key.startsWith(LAUNCH_SHORTCUT_PREFIX)) {
                getWellKnownShortcuts(key.substring(LAUNCH_SHORTCUT_PREFIX.length()))
                        .setLaunchShortcuts(files);
            } else if (key.startsWith(UNINSTALL_SHORTCUT_PREFIX)) {
                getWellKnownShortcuts(key.substring(UNINSTALL_SHORTCUT_PREFIX.length()))
                        .setUninstallShortcuts(files);
            }
        }
        
        // Persisting here also updates shortcutsFileLastModified, so the pruned file is not
        // reloaded again on the next refresh.
        if (needToSave)
            persist();
    }

    protected void refreshIfNeeded() {
        File shortcutFile = getShortcutPersistenceFile();
        if (!shortcutFile.exists()) {
            return;
        }
        // Any difference in the timestamp triggers a full load, whether the file is newer or
        // older; if the file does not exist the in-memory map is kept as is.
        if (shortcutsFileLastModified != shortcutFile.lastModified()) {
            load();
        }
    }
    
    private Set<File> splitFilenames(String stringList) {
        // An empty value splits into one empty string and yields new File(""), which does not
        // exist and is then pruned by load.
        String[] parts = stringList.split(BAR_REGEX);
        Set<File> result = new HashSet<File>();
        for (String part : parts) {
            result.add(new File(part));
        }
        return result;
    }

    protected File getShortcutPersistenceFile() {
        return new File(getPluginConfigDir(), SHORTCUTS_PROPERTIES);
    }
    
    /**
     * Platform persistence location.
     */
    protected File getPluginConfigDir() {
        File configurationDir = null;
        // The static override wins when set; otherwise the directory is the
        // "com.privavik.pulse.client.common.shortcut" subfolder of the client configuration
        // directory.
        if (AbstractShortcutServices.configurationDirectory == null) {
            configurationDir = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY_SUFFIX);
        } else {
            configurationDir = AbstractShortcutServices.configurationDirectory;
        }
        // The directory is created on demand so persist can open its output file; the result of
        // mkdirs is not checked.
        if (!configurationDir.exists())
            configurationDir.mkdirs();
        return configurationDir;
    }

    /**
     * Affects all instances from their next getPluginConfigDir call; passing null restores the
     * default location.
     */
    public static void setConfigurationDirectory(File configurationDirectory) {
        AbstractShortcutServices.configurationDirectory = configurationDirectory;
    }
    
    public static File getConfigurationDirectory() {
        return AbstractShortcutServices.configurationDirectory;
    }
    
    /**
     * Never returns null: a missing ID gets a new empty WellKnownShortcuts that is stored in the
     * map, so even lookups add entries.
     */
    protected WellKnownShortcuts getWellKnownShortcuts(String profileId) {
        WellKnownShortcuts wkShortcuts = blueprintToShortcuts.get(profileId);
        if (wkShortcuts == null) {
            wkShortcuts = new WellKnownShortcuts();
            blueprintToShortcuts.put(profileId, wkShortcuts);
        }
        return wkShortcuts;
    }
    
    /**
     * Parents are collected into a set so a directory shared by several files is checked once; it
     * is deleted only if it still exists and is empty, and list() returning null counts as empty.
     */
    protected void deleteEmptyParentDirs(Set<File> files) {
        Set<File> dirs = new HashSet<File>();
        for (File file : files) {
            dirs.add(file.getParentFile());
        }
        for (File dir : dirs) {
            if (!dir.exists())
                continue;
            String[] listing = dir.list();
            if (listing == null || listing.length == 0) {
                dir.delete();
            }
        }
    }
    
    /**
     * @return the dir that all launch/uninstall shortcuts share
     */
    @Override
    public File getShortcutsRootDir(String blueprintId) {
        // Reads through getWellKnownShortcuts, so asking about an unknown blueprint leaves an
        // empty entry in the map.
        refreshIfNeeded();
        WellKnownShortcuts wkShortcuts = getWellKnownShortcuts(blueprintId);
        Map.Entry<File, IPath> shortest = null;
        // extract - get diff entries
        Map<File, IPath> entries = new HashMap<File, IPath>();
        
        // Only parents that exist as directories are considered, and the map keyed by parent File
        // merges shortcuts that share a folder.
        for (File launchPath : wkShortcuts.getLaunchShortcuts()) {
            if (launchPath.getParentFile().isDirectory())
                entries.put(launchPath.getParentFile(), new Path(launchPath.getParentFile().getAbsolutePath()));
        }
        for (File uninstallPath : wkShortcuts.getUninstallShortcuts()) {
            if (uninstallPath.getParentFile().isDirectory())
                entries.put(uninstallPath.getParentFile(), new Path(uninstallPath.getParentFile().getAbsolutePath()));
        }
        // Starts from an arbitrary parent and replaces it only when the new path is a prefix of
        // it; e.g. /menu/App and /menu/App/Tools keep /menu/App, while two unrelated paths keep
        // whichever came first in iteration.
        for (Map.Entry<File, IPath> entry : entries.entrySet()) {
            if (shortest == null)
                shortest = entry;// pick any if we start
            if (!shortest.getKey().equals(entry.getKey())) {
                IPath currShortest = shortest.getValue();
                IPath newValue = entry.getValue();
                if (currShortest.isPrefixOf(newValue)) {
                    ;// no change
                } else if (newValue.isPrefixOf(currShortest)) {
                    shortest = entry;
                }
            }
        }
        // No existing parent directory means there is no root to report.
        if (shortest == null)
            return null;
        
        return shortest.getKey();
    }

    protected String getUninstallArguments(String profileId) {
        // For profile ID "dev" this yields "-uninstallProfile dev".
        return "-uninstallProfile " + profileId;
    }

    /**
     * The pattern comes from a configurable property with default "Uninstall {0}", so profile ID
     * "dev" gives "Uninstall dev" unless the property overrides the text.
     */
    protected String getUninstallName(String profileId) {
        return MessageFormat.format(
                DelegatingPropertyService.getInstance().getStringProperty(UNINSTALL_PROPERTY_NAME, "Uninstall {0}"),
                profileId);
    }

    protected String getUninstallDescription(String profileId) {
        return MessageFormat
                .format(DelegatingPropertyService.getInstance()
                        .getStringProperty(UNINSTALL_DESCRIPTION_PROPERTY_NAME,
                                "Uninstalls {0}"), profileId);
    }
    
    /**
     * A null or empty v1 counts as changed only if v2 has text, so null versus "" is unchanged;
     * otherwise the strings must be equal, and a non-empty v1 against a null v2 is a change.
     */
    protected boolean changedValue(String v1, String v2) {
        if (v1 == null || v1.length() == 0) {
            if (v2 != null && v2.length() > 0)
                return true;
            else
                return false;
        } else {
            return !v1.equals(v2);
        }
    }

    /**
     * Compares file contents by checksum; one side null counts as changed, both null as unchanged.
     */
    protected boolean changedFile(String v1, File v2) {
        if (v1 == null) {
            if (v2 == null)
                return false;
            else
                return true;
        } else {
            if (v2 == null)
                return true;
        }
        String checksum1;
        String checksum2;
        try {
            checksum1 = ChecksumUtil.calculateChecksum(new File(v1));
            checksum2 = ChecksumUtil.calculateChecksum(v2);
        } catch (IOException e) {
            // When a checksum cannot be computed the files are treated as different.
            return true;// cannot tell
        }
        // Two null checksums count as equal; a null checksum against a non-null one, in either
        // order, counts as changed since equals(null) is false.
        if (checksum1 == null) {
            if (checksum2 == null)
                return false;// neither checksum available
            return true;
        }
        
        return !checksum1.equals(checksum2);
    }

    /**
     * Same rules as the String/File variant, but the second side is checksummed from the in-memory
     * bytes.
     */
    protected boolean changedFile(File v1, byte[] v2) {
        if (v1 == null) {
            if (v2 == null)
                return false;
            return true;
        }
        if (v2 == null) {
            return true;
        }
        String checksum1;
        String checksum2;
        try {
            checksum1 = ChecksumUtil.calculateChecksum(v1);
            checksum2 = ChecksumUtil.calculateChecksum(new ByteArrayInputStream(v2));
        } catch (IOException e) {
            return true;// cannot tell
        }
        if (checksum1 == null) {
            if (checksum2 == null)
                return false;// neither checksum available
            return true;
        }
        
        return !checksum1.equals(checksum2);
    }


    /**
     * Undo support: backupShortcuts must run first to fill originalShortcuts and the two backup
     * maps, which restoreBackupShortcuts then relies on; subclasses supply getIconForShortcut.
     */
    protected abstract class FileBasedUndoShortcutsDefinition implements
            IUndoShortcutsDefinition {
        protected String blueprintId;
        protected WellKnownShortcuts originalShortcuts;
        /**
         * map from the shortcut file to the backup file
         */
        protected Map<File, File> shortcutBackups = new HashMap<File, File>();
        /**
         * map from the shortcut file to an array of backup files. The first entry is the final destination for a restore 
         * while the second entry is the backup file that will be used.
         */
        protected Map<File, File[]> iconBackups = new HashMap<File, File[]>();

        @Override
        public String getBlueprintId() {
            return blueprintId;
        }

        @Override
        public void setBlueprintId(String blueprintId) {
            this.blueprintId = blueprintId;
        }

        public void restoreBackupShortcuts(IProgressMonitor monitor) throws IOException {
            SubMonitor progressMonitor = SubMonitor.convert(monitor, "Restoring shortcuts...", 6);
            // Deletes whatever is currently registered for the blueprint, uninstall shortcuts
            // before launch shortcuts, and only then recreates the backed-up originals.
            final WellKnownShortcuts currentKnownShortcuts = getWellKnownShortcuts(blueprintId);
            SubMonitor submonitor = SubMonitor.convert(progressMonitor.newChild(1), currentKnownShortcuts.getUninstallShortcuts().size());
            for (File file : currentKnownShortcuts.getUninstallShortcuts()) {
                deleteShortcut(file);
                submonitor.worked(1);
            }
            submonitor = SubMonitor.convert(progressMonitor.newChild(1), currentKnownShortcuts.getLaunchShortcuts().size());
            for (File file : currentKnownShortcuts.getLaunchShortcuts()) {
                deleteShortcut(file);
                submonitor.worked(1);
            }
            // Each original shortcut is copied back from its temp backup; a shortcut without an
            // entry in shortcutBackups would reach copy with a null source.
            submonitor = SubMonitor.convert(progressMonitor.newChild(1), originalShortcuts.getLaunchShortcuts().size());
            for (File file : originalShortcuts.getLaunchShortcuts()) {
                restoreShortcut(file, submonitor.newChild(1));
            }
            submonitor = SubMonitor.convert(progressMonitor.newChild(1), originalShortcuts.getUninstallShortcuts().size());
            for (File file : originalShortcuts.getUninstallShortcuts()) {
                restoreShortcut(file, submonitor.newChild(1));
            }
            // The backed-up set replaces the current map entry and is written to disk so the file
            // matches the restored shortcuts.
            blueprintToShortcuts.put(blueprintId, originalShortcuts);
            persist();
        }

        /**
         * delete a shortcut, clean up empty folders as well
         */
        protected boolean deleteShortcut(File shortcut) {
            // The return value reports only whether the shortcut itself was deleted; the parent
            // folder is removed only if it is left empty.
            boolean result = shortcut.delete();
            File dir = shortcut.getParentFile();
            if (dir.isDirectory() && dir.listFiles().length == 0) {
                dir.delete();
            }
            return result;
        }

        /**
         * The backup temp file is deleted after copying, so each backup can be restored once;
         * parent folders are recreated first because deleteShortcut may have removed them.
         */
        protected void restoreShortcut(File originalShortcutFile, IProgressMonitor monitor) throws IOException {
            final File backupShortcutFile = shortcutBackups.get(originalShortcutFile);
            originalShortcutFile.getParentFile().mkdirs();
            copy(backupShortcutFile, originalShortcutFile);
            backupShortcutFile.delete();
            // finally try icon restoration:
            File[] iconPaths = iconBackups.get(originalShortcutFile);
            if (iconPaths != null) {
                // Index 0 is the icon's original location and index 1 its temp backup, as stored
                // by backupShortcut.
                iconPaths[0].getParentFile().mkdirs();
                copy(iconPaths[1], iconPaths[0]);
                iconPaths[1].delete();
            }
        }

        /**
         * The map key is the original shortcut path, which restoreShortcut later uses to find both
         * the shortcut backup and the icon backup.
         */
        protected void backupShortcut(File originalShortcutFile,
                IProgressMonitor monitor) throws IOException {
            shortcutBackups.put(originalShortcutFile, backupFile(originalShortcutFile));
            File iconFile = getIconForShortcut(originalShortcutFile);
            if (iconFile != null) {
                iconBackups.put(originalShortcutFile, new File[] {
                        iconFile,
                        backupFile(iconFile)
                });
            }
        }
    
        protected abstract File getIconForShortcut(File shortcutFile);

        public void backupShortcuts(WellKnownShortcuts currentKnownShortcuts,
                IProgressMonitor monitor) throws IOException {
            // prepare a deep copy of all the well-knowns
            this.originalShortcuts = new WellKnownShortcuts(currentKnownShortcuts);
            // One unit of work per shortcut, e.g. 2 launch and 1 uninstall shortcut give 3 units.
            SubMonitor progress = SubMonitor.convert(monitor, "Backing up shortcuts...", this.originalShortcuts.getLaunchShortcuts().size() + this.originalShortcuts.getUninstallShortcuts().size());
            for (File shortcutFile : this.originalShortcuts.getLaunchShortcuts()) {
                backupShortcut(shortcutFile, progress.newChild(1));
            }
            for (File shortcutFile : this.originalShortcuts.getUninstallShortcuts()) {
                backupShortcut(shortcutFile, progress.newChild(1));
            }
        }

        protected File backupFile(File originalShortcutFile) throws IOException {
            File backupFile = File.createTempFile("pulse-shortcut",
                    "backup");
            // Backups that are never restored are removed when the JVM exits.
            backupFile.deleteOnExit();
            copy(originalShortcutFile, backupFile);
            return backupFile;
        }

        protected void copy(File fromFile, File toFile) throws IOException {
            byte buffer[] = new byte[32*1024];
            int count;
            InputStream is = new BufferedInputStream(new FileInputStream(fromFile));
            try {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(toFile));
                try {
                    // read returns -1 at end of stream, ending the loop; the nested finally blocks
                    // close the output before the input even when a write fails.
                    while ((count = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        }
    }
    
    

}
