package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;

/**
 * The OAuth consumer side of a repository: the providers it is registered with.
 */
public interface IRemoteOAuthConsumerService {

    /**
     * @return the consumer key stored for the provider of the realm, or <code>null</code>
     */
    String getConsumerKey(String realm) throws TeamRepositoryException;

    /**
     * Stores the provider info (realm, consumer key and secret).
     */
    void register(OAuthServiceProviderInfo providerInfo) throws TeamRepositoryException;
}
