package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;

import java.security.PublicKey;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * OAuth client library API. Clients get a reference to an instance by passing {@link IOAuthClientLibrary}
 * to {@link ITeamRepository#getClientLibrary(Class)}.
 */
public interface IOAuthClientLibrary {
	/**
	 * Obtains an OAuth authentication token to add to the HTTP headers.
	 * @param repository The target repository
	 * @param monitor The progress monitor
	 * @return an OAuth authentication token to add to the HTTP headers
	 * @throws TeamRepositoryException
	 */
	public String getAuthenticationToken(ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Register a consumer with the server.
	 * @param consumerName Name of the consumer to be registered
	 * @param monitor Progress monitor for the registration
	 * @return Secret key for the consumer
	 * @throws TeamRepositoryException
	 */
	public String registerConsumer(String consumerName, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Register a consumer with the server.
	 * @param publicKey the public key of the consumer to be registered
	 * @param monitor Progress monitor for the registration
	 * @return key identifying the consumer
	 * @throws TeamRepositoryException
	 */
	public String registerConsumer(PublicKey publicKey, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Register the consumer with the server if it has not been registered already.
	 * @param repo the target repository
	 * @param monitor Progress monitor for the registration
	 * @return key identifying the consumer
	 * @throws TeamRepositoryException
	 */
	public String ensureConsumerIsRegistered(ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Get OAuth service provider information.
	 * @return Information about the OAuth service provider
	 * @throws TeamRepositoryException
	 */
	public OAuthServiceProviderInfo getServiceProviderInfo() throws TeamRepositoryException;

	/**
	 * Authorize an OAuth request token
	 * @param requestToken Request token to be authorized
	 * @param authorize true == authorize, false == deny
	 * @param monitor Progress monitor
	 * @throws TeamRepositoryException
	 */
	public void authorizeRequestToken(String requestToken, boolean authorize, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Authorize an OAuth request token
	 * @param requestToken Request token to be authorized
	 * @param authorize true == authorize, false == deny
	 * @param monitor Progress monitor
	 * @throws TeamRepositoryException
	 * @return OAuth request token verifier
	 */
	public String authorizeRequestTokenWithVerifier(String requestToken, boolean authorize, IProgressMonitor monitor) throws TeamRepositoryException;

}
