package com.ibm.team.links.client.internal;

import com.ibm.team.repository.common.util.CommonMessages;

/**
 * The strings of the link manager, from its message bundle.
 */
public class Messages {

    /**
     * Base name of the bundle that getServerString looks its keys up in.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.links.client.internal.messages"; //$NON-NLS-1$

    /**
     * @return the string of the key, or "!key!" when the bundle has none
     */
    public static String getServerString(String key) {
        return CommonMessages.getString(Messages.class, BUNDLE_NAME, key);
    }

    /**
     * Not instantiable; the strings are read only through getServerString.
     */
    private Messages() {
        // static methods only
    }
}
