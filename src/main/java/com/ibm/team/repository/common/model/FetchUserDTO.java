package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalUser;

import org.eclipse.emf.common.util.EList;

/**
 * A user of the external user registry, with the names of its read-only properties.
 */
public class FetchUserDTO extends ModelObject {

    protected FetchUserDTO() {
        super();
    }

    /**
     * @return the user, or null when the registry does not know it
     */
    public IExternalUser getExternaluser() {
        return (IExternalUser) get("externaluser"); //$NON-NLS-1$
    }

    public void setExternaluser(ExternalUser externaluser) {
        set("externaluser", externaluser); //$NON-NLS-1$
    }

    /**
     * @return the live list of property names (String) that cannot be changed
     */
    public EList<String> getReadOnlyProperties() {
        return getList("readOnlyProperties"); //$NON-NLS-1$
    }
}
