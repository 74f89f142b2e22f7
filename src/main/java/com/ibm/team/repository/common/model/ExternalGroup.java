/*
 * Plain value describing one group of the external user registry by name and description.
 * ExternalRegistryConfigurationDTO lists these as its groups, and the value carries no item id or
 * state.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalGroup;

/**
 * A group of the external user registry.
 */
public class ExternalGroup extends ModelObject implements IExternalGroup {

    protected ExternalGroup() {
        super();
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public String getDescription() {
        return (String) get("description"); //$NON-NLS-1$
    }

    public void setDescription(String description) {
        set("description", description); //$NON-NLS-1$
    }
}
