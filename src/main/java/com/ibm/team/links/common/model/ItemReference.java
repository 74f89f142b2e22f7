package com.ibm.team.links.common.model;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ModelObject;

/**
 * A reference to an item: it contains a handle of the item.
 */
public class ItemReference extends ModelObject implements IItemReference {

    protected ItemReference() {
        super();
    }

    public IItemHandle getReferencedItem() {
        // The handle is contained in the reference, so copying the reference copies the handle
        // too.
        return (IItemHandle) get("referencedItem"); //$NON-NLS-1$
    }

    /**
     * Package-private, so only the factory sets it, and it passes a new handle made from the
     * item's ids.
     */
    void setReferencedItem(IItemHandle handle) {
        set("referencedItem", handle); //$NON-NLS-1$
    }
}
