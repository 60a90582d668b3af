package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Common function signatures (implemented differently on each platforms)
 */
public interface IShortcutServices {
    /**
     * The shortcut (uninstall or start menu) per profile is put into the
     * starting menu group specified by this property value.
     */
    public final static String WINDOWS_STARTMENU_PROGRAMGROUP = "startmenu.programgroup";

    /**
     * The shortcut (start menu) per profile is put on the desktop shortcuts
     * folder by this property value (if property value is true only, otherwise
     * the start menu shortcuts are created)
     */
    public final static String WINDOWS_DESKTOP_SHORTCUT = "desktop.shortcut";

    /**
     * The shortcut (home) per profile is located in the scripts
     * directory for the current user.
     */
    public final static String LINUX_SCRIPTS_FOLDER = "scripts.folder";
    
    /**
     * The application (startup) is created in application folder for the current user
     */
    public final static String OSX_APPLICATION_FOLDER = "application.folder";

    /**
     * Location where branding images can be found
     */
    public final static String BRANDING_IMAGE_LOCATION = "/configuration/";

    
    /**
     * Returns the binary property suffix that can be used with the branding information to find the correct
     * image in the branding directory: {@link #BRANDING_IMAGE_LOCATION}
     */
    String getBinaryPropertySuffix();
    
    /**
     * Delete all shortcuts associated with the given blueprint Id. Also delete all
     * other additional structures associated with the blueprint Id.
     * @param blueprint
     */
    public void deleteShortcuts(String blueprint);
    
    /**
     * Creates the launch shortcut described by the definition.
     */
    public void createLauncherShortcut(ShortcutDefinition definition);

    public void createLauncherUninstallShortcut(ShortcutDefinition definition);
    
    /**
     * Brings the blueprint's shortcuts into line with the given launch definitions and
     * uninstaller.
     */
    public void syncShortcuts(String blueprintId, List<ShortcutDefinition> launchDefinition,
            ShortcutDefinition uninstaller);
    
    /**
     * 
     * @param blueprintId
     * @return the name of the shortcut for the blueprint
     */
    public String getShortcutName(String blueprintId);

    /**
     * Register the given entry in the "Add/Remove Programs" UI section
     */
    public IStatus registerAddRemove(AddRemoveDefinition definition);

    /**
     * unregister the given entry from the "Add/Remove Programs" UI section
     */
    public IStatus unregisterAddRemove(String profileID);
    
    /**
     * @param profileId
     * @return the AddRemoveDefinition for the given id
     */
    public AddRemoveDefinition getAddRemoveDefinition(String profileId);
    
    /**
     * @param blueprintId
     * @param progress
     * @return  an object that holds backup of the shortcut definition for the 
     * given profile 
     * @throws CoreException  -- in all error cases
     */
    public IUndoShortcutsDefinition getUndoShortcutsDefinition(
            String blueprintId,
            IProgressMonitor progress) throws CoreException;
    
    /**
     * Restore the shortcuts to the state prior change
     * @param undoDefinition
     * @param progress
     * @throws CoreException  -- if an error occurs
     */
    public void restoreShortcutDefinitions(
            IUndoShortcutsDefinition undoDefinition, 
            IProgressMonitor progress) throws CoreException;
    
    /**
     * Get the shortcut main location (directory in case of Windows, file in
     * case of LINUX/OSX) for the blueprint
     * @param blueprintId
     */
    File getShortcutsRootDir(String blueprintId);
    
    /**
     * @return true if both 32 and 64 bit version of the same profile 
     *  are installed
     */
    public boolean hasCoexistentProfile(String blueprintId);

    /**
     * Returns the file the uninstaller shortcut of the blueprint points to.
     */
    public File getUninstallerTarget(String blueprintId);
    
    /**
     * remove the uninstaller and related shortcuts for the give blueprint
     * @param blueprintId
     */
    public void removeUninstallerShortcut(String blueprintId);
}
