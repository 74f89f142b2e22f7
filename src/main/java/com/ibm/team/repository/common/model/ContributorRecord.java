/*
 * Auditable item whose only property of its own is a list of contributor identities.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;

import java.util.List;

/**
 * A contributor record item.
 */
public class ContributorRecord extends Auditable implements IContributorRecord {

    protected ContributorRecord() {
        super();
    }

    public List<IContributorIdentity> getIdentities() {
        // There is no setter, so the identities are reached only through the list that getList
        // returns.
        return getList("identities"); //$NON-NLS-1$
    }
}
