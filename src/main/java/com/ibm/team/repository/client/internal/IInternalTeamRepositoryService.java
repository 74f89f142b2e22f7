package com.ibm.team.repository.client.internal;

/**
 * Internal methods of the team repository service.
 */
public interface IInternalTeamRepositoryService {

    /**
     * Removes the shared repository of the URI, if there is one.
     */
    public void removeTeamRepository(String repositoryURI);
}
