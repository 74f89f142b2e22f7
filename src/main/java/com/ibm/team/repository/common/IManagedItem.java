package com.ibm.team.repository.common;

/**
 * An item that the repository manages.
 */
public interface IManagedItem extends IItem, IManagedItemHandle {

    /**
     * @return a handle to this state of the item (item id and state id)
     */
    public IItemHandle getStateHandle();
}
