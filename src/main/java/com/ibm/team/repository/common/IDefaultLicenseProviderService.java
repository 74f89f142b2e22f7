package com.ibm.team.repository.common;

/**
 * Names the licences a user gets by default.
 */
public interface IDefaultLicenseProviderService {

    /**
     * @return the ids of the default licences of the logged-in user, never <code>null</code>
     */
    String[] getDefaultLicenseIds() throws TeamRepositoryException;
}
