package com.ibm.team.repository.common;

/**
 * Handle of an item that the repository manages (keeps and shares between clients).
 */
public interface IManagedItemHandle extends IItemHandle {

    /**
     * @return whether this handle names a state
     */
    public boolean hasStateId();

    /**
     * @return the full item behind this handle when this object holds one, otherwise <code>null</code>
     */
    public IItem getFullState();

    /**
     * @return whether the other handle names the same state of the same item
     */
    public boolean sameStateId(IItemHandle other);
}
