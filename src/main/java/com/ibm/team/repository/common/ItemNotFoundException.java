package com.ibm.team.repository.common;

/**
 * Thrown when an item or a location names nothing in the repository.
 */
public class ItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }

    /**
     * @param handle the handle of the missing item
     */
    public ItemNotFoundException(IItemHandle handle) {
        // The message names the item type and the item id. A handle with no type or no item id
        // throws NullPointerException here.
        super("Item not found: " + handle.getItemType().getName() + " " + handle.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
