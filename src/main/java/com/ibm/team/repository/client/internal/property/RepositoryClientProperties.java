/*
 * Provides one shared ComponentProperties instance that reports the client internal constants
 * prefix through getPropertyPrefix.
 */
package com.ibm.team.repository.client.internal.property;

import com.ibm.team.repository.common.util.ComponentProperties;
import com.ibm.team.repository.common.util.IComponentProperties;

public class RepositoryClientProperties extends ComponentProperties {

	public final static IComponentProperties INSTANCE = new RepositoryClientProperties();
	
    protected String getPropertyPrefix() {
        return IRepositoryClientPropertyConstants.PREFIX;
    }

}
