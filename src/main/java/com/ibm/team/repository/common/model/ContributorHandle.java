/*
 * Handle type that names a contributor by item id and, optionally, state id, without carrying its
 * properties.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;

/**
 * Handle of a contributor.
 */
public class ContributorHandle extends ItemHandle implements IContributorHandle {

    protected ContributorHandle() {
        super();
    }
}
