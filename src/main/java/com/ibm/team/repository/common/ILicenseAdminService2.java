package com.ibm.team.repository.common;

/**
 * Administration of the floating licences.
 */
public interface ILicenseAdminService2 {

    /**
     * Ends the floating licence leases of the logged-in user.
     * 
     * @param licenseIds the licences whose leases end, or <code>null</code> for all
     */
    void terminateLeases(String[] licenseIds) throws TeamRepositoryException;
}
