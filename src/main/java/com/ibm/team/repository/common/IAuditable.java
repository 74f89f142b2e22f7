package com.ibm.team.repository.common;

/**
 * A managed item whose states are all kept; each saved state names its predecessor.
 */
public interface IAuditable extends IManagedItem, IAuditableHandle {

    public static final String PREDECESSOR_STATE_PROPERTY = "predecessor"; //$NON-NLS-1$

    public static final String MERGE_PREDECESSOR_STATE_PROPERTY = "mergePredecessor"; //$NON-NLS-1$

    /**
     * Narrows IManagedItem.getStateHandle so that the handle of this state is typed as an
     * auditable handle.
     */
    public IAuditableHandle getStateHandle();
}
