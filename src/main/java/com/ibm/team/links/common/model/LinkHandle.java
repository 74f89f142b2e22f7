/*
 * Link handle class that the links model factory instantiates by its class name.
 */
package com.ibm.team.links.common.model;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.repository.common.model.ItemHandle;

/**
 * Handle of a link.
 */
public class LinkHandle extends ItemHandle implements ILinkHandle {

    protected LinkHandle() {
        super();
    }
}
