package com.ibm.team.repository.common.internal.util;

/**
 * A component of the platform: its services and its model.
 */
public interface IComponentElementDescriptor {

    /**
     * @return the model of the component, or <code>null</code> if its services use none
     */
    IModelElementDescriptor getModelElementDescriptor();
}
