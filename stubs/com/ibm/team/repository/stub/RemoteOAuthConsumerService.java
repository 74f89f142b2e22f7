// Stand-in for the repository server: the OAuth consumer side, the service providers it is
// registered with, kept in memory.
package com.ibm.team.repository.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService;

/**
 * The stand-in's {@link IRemoteOAuthConsumerService}: the provider infos, by realm.
 */
public class RemoteOAuthConsumerService implements IRemoteOAuthConsumerService {

    private final Map<String, OAuthServiceProviderInfo> providers = new ConcurrentHashMap<>();

    /** The info registered for the realm, or null. */
    public OAuthServiceProviderInfo getProviderInfo(String realm) {
        return providers.get(realm);
    }

    @Override
    public String getConsumerKey(String realm) throws TeamRepositoryException {
        OAuthServiceProviderInfo info = realm == null ? null : providers.get(realm);
        return info == null ? null : info.getConsumerKey();
    }

    /** Needs the realm, the consumer key and the secret; replaces the info held for the realm. */
    @Override
    public void register(OAuthServiceProviderInfo providerInfo) throws TeamRepositoryException {
        if (providerInfo == null || providerInfo.getRealm() == null || providerInfo.getConsumerKey() == null
                || providerInfo.getConsumerSecret() == null)
            throw new TeamRepositoryException("A provider info needs a realm, a consumer key and a secret.");
        providers.put(providerInfo.getRealm(), providerInfo);
    }
}
