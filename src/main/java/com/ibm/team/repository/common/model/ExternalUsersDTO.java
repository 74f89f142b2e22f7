package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalUser;

import java.util.List;

/**
 * Result of a user search in the external user registry.
 */
public class ExternalUsersDTO extends ModelObject {

    /**
     * Results come as a list; the limit says how many the registry would return at most.
     */
    protected ExternalUsersDTO() {
        super();
    }

    /**
     * @return the live list of the users found ({@link ExternalUser} objects)
     */
    public List<IExternalUser> getExternalUsers() {
        // Typed by interface; the elements are ExternalUser objects.
        return getList("externalUsers"); //$NON-NLS-1$
    }

    public int getMaxLimitOfReturnedUsers() {
        // Stored boxed as an Integer so that getInt reads it back.
        return getInt("maxLimitOfReturnedUsers"); //$NON-NLS-1$
    }

    public void setMaxLimitOfReturnedUsers(int maxLimitOfReturnedUsers) {
        set("maxLimitOfReturnedUsers", Integer.valueOf(maxLimitOfReturnedUsers)); //$NON-NLS-1$
    }
}
