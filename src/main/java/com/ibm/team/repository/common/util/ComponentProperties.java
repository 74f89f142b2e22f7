package com.ibm.team.repository.common.util;

/**
 * Component settings read from the system properties. Property names are full names that start
 * with the component's prefix.
 */
public abstract class ComponentProperties implements IComponentProperties {

    /**
     * @return the prefix of the names of this component's properties, e.g. "a.b.internal."
     */
    protected abstract String getPropertyPrefix();

    @Override
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        // The name is looked up as given; the prefix is not added here.
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        // Only "true" in any case, after trimming, gives true; any other set value gives false,
        // not the default.
        return Boolean.parseBoolean(value.trim());
    }
}
