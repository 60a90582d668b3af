/*
 * Public-field holder for the inputs of one shortcut; the working directory defaults to
 * java.io.tmpdir and iconIndex to 0.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;

public class CreateShortcutRequest {
    public File command;
    public String arguments;
    public String name, description;
    public File iconFile;
    public int iconIndex = 0;
    public ShortcutLocation type = null;
    public String group;
    public File workingDir =
        new File(System.getProperty("java.io.tmpdir"));
}
