package com.privavik.pulse.client.common.shortcut;

/**
 * Hold a definition that can be used to undo particular shortcut definition.
 * Instances of this implementation must be obtained only from the 
 * {@link IShortcutServices}.
 */
public interface IUndoShortcutsDefinition {

    /**
     * Binds this undo data to one blueprint; restoring uses this ID.
     */
    public void setBlueprintId(String blueprintId);

    public String getBlueprintId();
}
