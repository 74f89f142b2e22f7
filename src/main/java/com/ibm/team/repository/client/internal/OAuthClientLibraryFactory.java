/*
 * Creates the OAuth client library for a context; each call builds a new instance bound to the
 * context passed in.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class OAuthClientLibraryFactory extends ClientLibraryFactory {

    public Object createClientLibrary(IClientLibraryContext context) {
        return new OAuthClientLibrary(context);
    }
}
