/*
 * Plain value for one user of the external registry: user id, full name and email address, each
 * stored as a named string property. ExternalUsersDTO returns lists of these from a search, and
 * FetchUserDTO wraps one together with the names of its read-only properties.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalUser;

/**
 * A user of the external user registry.
 */
public class ExternalUser extends ModelObject implements IExternalUser {

    protected ExternalUser() {
        super();
    }

    public String getUserId() {
        return (String) get("userId"); //$NON-NLS-1$
    }

    public void setUserId(String userId) {
        set("userId", userId); //$NON-NLS-1$
    }

    public String getFullName() {
        return (String) get("fullName"); //$NON-NLS-1$
    }

    public void setFullName(String fullName) {
        set("fullName", fullName); //$NON-NLS-1$
    }

    public String getEmailAddress() {
        return (String) get("emailAddress"); //$NON-NLS-1$
    }

    public void setEmailAddress(String emailAddress) {
        set("emailAddress", emailAddress); //$NON-NLS-1$
    }
}
