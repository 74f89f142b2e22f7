package com.ibm.team.repository.common.internal.util;

/**
 * The configuration of the components of this client.
 */
public class ComponentConfigurationRegistry {

    public static final ComponentConfigurationRegistry INSTANCE = new ComponentConfigurationRegistry();

    /**
     * The version this client gives in the version compatibility check of the server.
     */
    private static final String CLIENT_COMPATIBILITY_VERSION = "1.0.0"; //$NON-NLS-1$

    /**
     * Private so that INSTANCE stays the only instance. The object holds no state beyond the
     * version constant.
     */
    private ComponentConfigurationRegistry() {
    }

    /**
     * @return the version of this client, as the server's version compatibility check expects it
     */
    public String getClientCompatibilityVersion() {
        return CLIENT_COMPATIBILITY_VERSION;
    }
}
