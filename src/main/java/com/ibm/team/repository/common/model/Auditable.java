/*
 * Base for item types that record predecessor links between their states. Each predecessor setter
 * stores its value through setHandle, so the item keeps a handle of its own rather than sharing
 * the caller's object.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;

/**
 * Base of items whose states are all kept.
 */
public abstract class Auditable extends Item implements IAuditable {

    protected Auditable() {
        super();
    }

    @Override
    public IAuditableHandle getStateHandle() {
        // The handle comes from the registered item type, built from this item's item id and state
        // id. The cast holds only while that type's handle class implements IAuditableHandle.
        return (IAuditableHandle) super.getStateHandle();
    }

    public void setPredecessor(IAuditableHandle predecessor) {
        setHandle("predecessor", predecessor); //$NON-NLS-1$
    }

    public void setMergePredecessor(IAuditableHandle mergePredecessor) {
        setHandle("mergePredecessor", mergePredecessor); //$NON-NLS-1$
    }

    public void setWorkingCopyPredecessor(IAuditableHandle workingCopyPredecessor) {
        setHandle("workingCopyPredecessor", workingCopyPredecessor); //$NON-NLS-1$
    }

    public void setWorkingCopyMergePredecessor(IAuditableHandle workingCopyMergePredecessor) {
        setHandle("workingCopyMergePredecessor", workingCopyMergePredecessor); //$NON-NLS-1$
    }
}
