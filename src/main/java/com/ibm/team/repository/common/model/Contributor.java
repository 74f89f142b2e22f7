/*
 * Contributor item with a name, user id, email address and a link to a details item. It inherits
 * predecessor tracking from Auditable.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;

/**
 * A contributor item.
 */
public class Contributor extends Auditable implements IContributor {

    protected Contributor() {
        super();
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public String getUserId() {
        return (String) get("userId"); //$NON-NLS-1$
    }

    public void setUserId(String userId) {
        set("userId", userId); //$NON-NLS-1$
    }

    public String getEmailAddress() {
        return (String) get("emailAddress"); //$NON-NLS-1$
    }

    public void setEmailAddress(String emailAddress) {
        set("emailAddress", emailAddress); //$NON-NLS-1$
    }

    public IContributorDetailsHandle getDetails() {
        // Returns the handle that setDetails stored. That may be a fresh copy rather than the
        // object passed in, when the caller passed a full item or a handle already owned by
        // another object.
        return (IContributorDetailsHandle) get(DETAILS_PROPERTY);
    }

    public void setDetails(IContributorDetailsHandle details) {
        setHandle(DETAILS_PROPERTY, details);
    }
}
