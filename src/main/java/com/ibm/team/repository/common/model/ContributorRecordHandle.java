/*
 * Handle type that names a contributor record by its ids, with no properties of its own.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecordHandle;

/**
 * Handle of a contributor record.
 */
public class ContributorRecordHandle extends ItemHandle implements IContributorRecordHandle {

    protected ContributorRecordHandle() {
        super();
    }
}
