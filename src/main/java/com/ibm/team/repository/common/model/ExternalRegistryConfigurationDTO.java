package com.ibm.team.repository.common.model;

import org.eclipse.emf.common.util.EList;

/**
 * Configuration of the external user registry as the server reports it.
 */
public class ExternalRegistryConfigurationDTO extends ModelObject {

    /**
     * There are no setters for the two lists; they are filled through the lists the getters
     * return.
     */
    protected ExternalRegistryConfigurationDTO() {
        super();
    }

    public boolean isQueryable() {
        // Reads the boolean that setQueryable stores boxed.
        return getBoolean("queryable"); //$NON-NLS-1$
    }

    public void setQueryable(boolean queryable) {
        set("queryable", Boolean.valueOf(queryable)); //$NON-NLS-1$
    }

    public boolean isWritable() {
        return getBoolean("writable"); //$NON-NLS-1$
    }

    public void setWritable(boolean writable) {
        set("writable", Boolean.valueOf(writable)); //$NON-NLS-1$
    }

    public int getMaxLimitForUserSearchQuery() {
        // The registry's upper bound for one user search; stored boxed as an Integer so that
        // getInt reads it back.
        return getInt("maxLimitForUserSearchQuery"); //$NON-NLS-1$
    }

    public void setMaxLimitForUserSearchQuery(int maxLimitForUserSearchQuery) {
        set("maxLimitForUserSearchQuery", Integer.valueOf(maxLimitForUserSearchQuery)); //$NON-NLS-1$
    }

    /**
     * @return the live list of the names (String) of user attributes that cannot be changed
     */
    public EList<String> getReadOnlyUserAttributes() {
        // Typed String, so it holds attribute names, not user objects.
        return getList("readOnlyUserAttributes"); //$NON-NLS-1$
    }

    /**
     * @return the live list of application groups
     */
    public EList<ExternalGroup> getGroups() {
        return getList("groups"); //$NON-NLS-1$
    }
}
