package com.ibm.team.repository.common.oauth;

import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * Helpers for repositories acting as OAuth service providers.
 */
public class OAuthHttpClient {

    /**
     * @return the description of the repository as a service provider, with no consumer key or
     *         secret yet; its realm is the repository URI ending with '/'
     */
    public static OAuthServiceProviderInfo createProviderInfo(String repositoryUri) {
        OAuthServiceProviderInfo info = RepositoryFactory.eINSTANCE.createOAuthServiceProviderInfo();
        // A URI that already ends with '/' is kept as it is, so "ccm" and "ccm/" both give the
        // realm "ccm/".
        info.setRealm(repositoryUri.endsWith("/") ? repositoryUri : repositoryUri + '/'); //$NON-NLS-1$
        return info;
    }
}
