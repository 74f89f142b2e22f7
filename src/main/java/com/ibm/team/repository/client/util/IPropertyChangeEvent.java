package com.ibm.team.repository.client.util;

/**
 * An event telling that a property of an object changed.
 */
public interface IPropertyChangeEvent extends IEvent {

    /**
     * @return the value after the change
     */
    public Object getNewValue();

    /**
     * @return the value before the change
     */
    public Object getOldValue();
}
