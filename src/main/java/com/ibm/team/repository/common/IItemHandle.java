package com.ibm.team.repository.common;

/**
 * A lightweight reference to an item: its item id, optionally one of its states, and its type.
 */
public interface IItemHandle {

    /**
     * @return the id of the item, the same for all its states
     */
    public UUID getItemId();

    /**
     * @return the id of the state this handle names, or <code>null</code> when it names no state
     */
    public UUID getStateId();

    /**
     * @return the type of the item
     */
    public IItemType getItemType();

    /**
     * @return the repository this object came from, or <code>null</code>
     */
    public Object getOrigin();
}
