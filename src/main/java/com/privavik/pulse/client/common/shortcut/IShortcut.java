package com.privavik.pulse.client.common.shortcut;

/**
 * Placeholder for platform-specific information about created shortcuts
 */
public interface IShortcut {

    /**
     * @return the name of the shortcut: used for unique naming purposes
     */
    public String getName();

    /**
     * Delete the shortcut
     */
    public void delete();
}
