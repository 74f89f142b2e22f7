/*
 * Embedded value holding a single user id string, which also serves as its text form.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorUserId;

/**
 * A user id naming a contributor record.
 */
public class ContributorUserId extends ModelObject implements IContributorUserId {

    protected ContributorUserId() {
        super();
    }

    public String getUserId() {
        return (String) get("userId"); //$NON-NLS-1$
    }

    public void setUserId(String userId) {
        set("userId", userId); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        // String.valueOf turns a missing user id into the text "null" instead of throwing.
        return String.valueOf(getUserId());
    }
}
