package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Gives the commons-logging log of a name.
 */
public class LogFactory {

    public static Log getLog(String name) {
        // A thin delegate, so callers depend on this class rather than on the commons-logging
        // factory.
        return org.apache.commons.logging.LogFactory.getLog(name);
    }

    private LogFactory() {
        // static methods only
    }
}
