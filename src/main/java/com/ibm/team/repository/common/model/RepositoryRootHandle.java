package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItemHandle;

/**
 * Handle of the repository root item.
 */
public class RepositoryRootHandle extends ItemHandle implements IManagedItemHandle {

    /**
     * Extends ItemHandle directly, not AuditableHandle, as the model declares for the root.
     */
    protected RepositoryRootHandle() {
        super();
    }
}
