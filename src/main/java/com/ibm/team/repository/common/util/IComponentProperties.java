package com.ibm.team.repository.common.util;

/**
 * The settings of a component.
 */
public interface IComponentProperties {

    /**
     * @param name the full name of the property, prefix included
     * @param defaultValue the value when the property is not set
     * @return the value of the property
     */
    boolean getBooleanProperty(String name, boolean defaultValue);
}
