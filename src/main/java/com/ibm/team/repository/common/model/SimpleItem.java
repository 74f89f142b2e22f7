package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItem;

/**
 * Base of managed items whose former states are not kept.
 */
public abstract class SimpleItem extends Item implements IManagedItem {

    /**
     * Abstract in the model as well, so the factory has no case for it.
     */
    protected SimpleItem() {
        super();
    }
}
