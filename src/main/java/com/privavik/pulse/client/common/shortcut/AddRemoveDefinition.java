/*
 * Mutable holder for the fields of one entry in the "Add/Remove Programs" panel; callers fill it
 * through setters and pass it to registerAddRemove, and getAddRemoveDefinition returns one for a
 * key suffix.
 */
package com.privavik.pulse.client.common.shortcut;

/**
 * Definition of an entry to be added to the "Add/Remove Programs" panel
 *
 */
public class AddRemoveDefinition {
    
    /**
     * Identifies the entry; the same suffix is what unregisterAddRemove and getAddRemoveDefinition
     * in AbstractShortcutServices take as their parameter.
     */
    private String keySuffix;
    
    private String displayIcon;
    private String displayName;
    private String uninstallPath;
    private String installPath;
    private String publisher;
    private String displayVersion;
    private String helpLink;
    private String helpTelephone;
    private String readmeLocation;
    private String urlInfoAbout;
    private String comments;
    /**
     * Both version numbers start at -1 rather than zero until a setter assigns them, so callers
     * can tell an unset version from an explicit 0.
     */
    private int versionMajor = -1;
    private int versionMinor = -1;

    /**
     * Setters store values as given, with no validation or trimming, and every string field stays
     * null until set.
     */
    public String getKeySuffix() {
        return keySuffix;
    }

    public void setKeySuffix(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUninstallPath() {
        return uninstallPath;
    }

    public void setUninstallPath(String uninstallPath) {
        this.uninstallPath = uninstallPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public String getHelpLink() {
        return helpLink;
    }

    public void setHelpLink(String helpLink) {
        this.helpLink = helpLink;
    }

    public String getHelpTelephone() {
        return helpTelephone;
    }

    public void setHelpTelephone(String helpTelephone) {
        this.helpTelephone = helpTelephone;
    }

    public String getReadmeLocation() {
        return readmeLocation;
    }

    public void setReadmeLocation(String readmeLocation) {
        this.readmeLocation = readmeLocation;
    }

    public String getUrlInfoAbout() {
        return urlInfoAbout;
    }

    public void setUrlInfoAbout(String urlInfoAbout) {
        this.urlInfoAbout = urlInfoAbout;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }
    
    public String getDisplayIcon() {
        return displayIcon;
    }

    public void setDisplayIcon(String displayIcon) {
        this.displayIcon = displayIcon;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

}
