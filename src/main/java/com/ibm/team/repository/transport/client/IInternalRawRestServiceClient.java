package com.ibm.team.repository.transport.client;

/**
 * The raw REST client as the repository sets it up.
 */
public interface IInternalRawRestServiceClient extends ITeamRawRestServiceClient {

    /**
     * @param handler the OAuth handler of the repository, or <code>null</code>
     */
    void setOAuthHandler(IOAuthHandler handler);
}
