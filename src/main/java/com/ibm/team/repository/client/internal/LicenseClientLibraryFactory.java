/*
 * Builds the license client library by handing the framework-supplied context to a new
 * LicenseClient.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class LicenseClientLibraryFactory extends ClientLibraryFactory {
    public Object createClientLibrary(IClientLibraryContext context) {
        return new LicenseClient(context);
    }
}
