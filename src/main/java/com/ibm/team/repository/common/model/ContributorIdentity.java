/*
 * Embedded identity entry that holds only a UUID. It is a model object rather than an item, and
 * ContributorRecord lists these under its identities property.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;

/**
 * An identity listed by a contributor record.
 */
public class ContributorIdentity extends ModelObject implements IContributorIdentity {

    protected ContributorIdentity() {
        super();
    }

    public UUID getId() {
        return (UUID) get("id"); //$NON-NLS-1$
    }

    public void setId(UUID id) {
        set("id", id); //$NON-NLS-1$
    }
}
