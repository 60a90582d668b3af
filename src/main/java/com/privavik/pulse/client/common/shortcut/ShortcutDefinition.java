/*
 * Mutable holder for one shortcut's settings: name, description, group, icon bytes and timestamp,
 * target executable, arguments, type and platform-specific extras. The profile-based constructors
 * take the name and description from the profile's properties when they are not given. They derive
 * the install directory from an absolute executable path or, failing that, from the profile's
 * install folder. All other fields are set through setters. clone() copies field values one by
 * one, so arrays and other objects are shared with the copy.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.Date;

import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.p2.engine.IProfile;

public class ShortcutDefinition {

    private File installDir;
    private String group;
    private String description;
    private byte[] iconBytes;
    private Date iconPropLastModified;
    private String name;
    private String profileId;
    private String blueprintId;
    private String executablePath;
    /**
     * Null means no branded icon file has been set.
     */
    private File brandedIconFile = null;
    private String arguments;
    /**
     * Starts as true for every constructor until setUninstallNeedArgs changes it.
     */
    private boolean uninstallNeedArgs = true;
    private File overriddenShortcutLocation;
    private ShortcutType type;

    private String bundleJREDir;
    private String macIniPath;
    private boolean macCleanShowLocation;

    public ShortcutDefinition() {
    }

    /**
     * The name and description come from the profile's PROP_NAME and PROP_DESCRIPTION properties
     * and are null when the profile lacks them.
     */
    public ShortcutDefinition(IProfile profile, String executablePath, String group, byte[] iconBytes,
            Date iconLastModified, ShortcutType type) {
        this(profile.getProperty(IProfile.PROP_NAME), profile.getProperty(IProfile.PROP_DESCRIPTION), profile,
                executablePath, group, iconBytes, iconLastModified, type);
    }

    /**
     * profile must not be null, because its ID and properties are read here. For example,
     * "/opt/app/run" gives the install directory "/opt/app", while a relative "bin/run" or a null
     * path uses the profile's install folder. In that second case, a missing install-folder
     * property makes new File(null) throw NullPointerException.
     */
    public ShortcutDefinition(String name, String description, IProfile profile, String executablePath,
            String group, byte[] iconBytes, Date iconLastModified, ShortcutType type) {
        this();

        this.executablePath = executablePath;
        // an absolute executable path determines the install directory, otherwise the profile's install folder is used
        if (executablePath != null && new Path(executablePath).isAbsolute()) {
            installDir = new File(executablePath).getParentFile();
        } else {
            installDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
        }

        this.group = group;
        this.description = description;
        this.iconBytes = iconBytes;
        // A null timestamp is replaced by the current time, so this field is non-null after these
        // constructors, though the no-argument constructor and the setter can leave it null.
        this.iconPropLastModified = iconLastModified == null ? new Date() : iconLastModified;
        this.name = name;
        this.profileId = profile.getProfileId();
        this.type = type;
    }

    @Override
    public ShortcutDefinition clone() {
        ShortcutDefinition res = new ShortcutDefinition();
        res.installDir = installDir;
        res.group = group;
        res.description = description;
        res.iconBytes = iconBytes;
        res.iconPropLastModified = iconPropLastModified;
        res.name = name;
        res.profileId = profileId;
        res.blueprintId = blueprintId;
        res.executablePath = executablePath;
        res.brandedIconFile = brandedIconFile;
        res.arguments = arguments;
        res.uninstallNeedArgs = uninstallNeedArgs;
        res.overriddenShortcutLocation = overriddenShortcutLocation;
        res.type = type;
        return res;
    }

    public void setBrandedIconFile(File brandedIconFile) {
        this.brandedIconFile = brandedIconFile;
    }

    public File getBrandedIconFile() {
        return brandedIconFile;
    }

    public String getExecutablePath() {
        return executablePath;
    }

    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    public File getInstallDir() {
        return installDir;
    }

    public void setInstallDir(File installDir) {
        this.installDir = installDir;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The array is returned and stored without copying, so callers share it with this definition.
     */
    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getBlueprintId() {
        return blueprintId;
    }

    public void setBlueprintId(String blueprintId) {
        this.blueprintId = blueprintId;
    }

    public Date getIconPropLastModified() {
        return iconPropLastModified;
    }

    public void setIconPropLastModified(Date iconPropLastModified) {
        this.iconPropLastModified = iconPropLastModified;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public boolean isUninstallNeedArgs() {
        return uninstallNeedArgs;
    }

    public void setUninstallNeedArgs(boolean uninstallNeedArgs) {
        this.uninstallNeedArgs = uninstallNeedArgs;
    }

    public File getOverriddenShortcutLocation() {
        return overriddenShortcutLocation;
    }

    public void setOverriddenShortcutLocation(File overriddenShortcutLocation) {
        this.overriddenShortcutLocation = overriddenShortcutLocation;
    }

    public ShortcutType getType() {
        return type;
    }

    public void setType(ShortcutType type) {
        this.type = type;
    }

    public String getBundleJREDir() {
        return bundleJREDir;
    }

    public void setBundleJREDir(String bundleJREDir) {
        this.bundleJREDir = bundleJREDir;
    }

    public String getMacIniPath() {
        return macIniPath;
    }

    public void setMacIniPath(String macIniPath) {
        this.macIniPath = macIniPath;
    }

    public boolean isMacCleanShowLocation() {
        return macCleanShowLocation;
    }

    public void setMacCleanShowLocation(boolean macCleanShowLocation) {
        this.macCleanShowLocation = macCleanShowLocation;
    }

}
