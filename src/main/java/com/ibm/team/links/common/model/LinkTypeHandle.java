/*
 * Link type handle that a new link can hold instead of its type id.
 */
package com.ibm.team.links.common.model;

import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.repository.common.model.ItemHandle;

/**
 * Handle of a link type.
 */
public class LinkTypeHandle extends ItemHandle implements ILinkTypeHandle {

    protected LinkTypeHandle() {
        super();
    }
}
