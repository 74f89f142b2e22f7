package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthSecretType;

/**
 * The OAuth service provider side of a repository.
 */
public interface IOAuthProviderService {

    /**
     * @return a request token for the consumer, already authorized for the logged-in user
     */
    String getAuthorizedRequestToken(String consumerKey) throws TeamRepositoryException;

    /**
     * Registers a consumer.
     * 
     * @param secretType what the secret is
     * @param secret the shared secret, or the consumer's public key
     * @return the new consumer key
     */
    String registerConsumer(OAuthSecretType secretType, String secret) throws TeamRepositoryException;

    /**
     * The logged-in user approves or denies the request token.
     */
    void authorizeRequestToken(String requestToken, boolean approve) throws TeamRepositoryException;

    /**
     * The logged-in user approves or denies the request token.
     * 
     * @return the verifier of the token
     */
    String authorizeRequestTokenWithVerifier(String requestToken, boolean approve) throws TeamRepositoryException;
}
