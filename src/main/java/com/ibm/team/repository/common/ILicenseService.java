package com.ibm.team.repository.common;

/**
 * Tells which licences the users hold.
 */
public interface ILicenseService {

    /**
     * Returns normally if the logged-in user holds the licence.
     * 
     * @throws LicenseNotGrantedException with the reason if not
     */
    void assertLicense(String licenseId) throws TeamRepositoryException;

    /**
     * @return for each licence id, at the same index: <code>null</code> if the logged-in user
     *         holds it, otherwise why not
     */
    String[] checkLicenses(String[] licenseIds) throws TeamRepositoryException;

    /**
     * Returns normally if the contributor holds the licence.
     * 
     * @throws LicenseNotGrantedException with the reason if not
     */
    void assertLicenseForContributor(String licenseId, IContributorHandle contributor) throws TeamRepositoryException;
}
