package com.ibm.team.links.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

/**
 * Each call builds a new AuditableLinkManager bound to the given context. No instance is cached
 * here.
 */
public class AuditableLinkManagerClientLibraryFactory extends ClientLibraryFactory {

	/**
	 * This method is called when a client wishes to create a client library
	 * 
	 * @param clientLibraryContext
	 *            the managed context for the client library
	 * @return an instance of the client library
	 */
	@Override
	public Object createClientLibrary(IClientLibraryContext clientLibraryContext) {
		return new AuditableLinkManager(clientLibraryContext);
	}

}
