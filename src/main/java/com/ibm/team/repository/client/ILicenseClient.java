package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * Provides a client implementation for checking licenses on the server.
 * </p>
 */
public interface ILicenseClient {

	/**
	 * Assert if a license is granted.
	 * 
	 * @param licenseId 
	 * @param monitor
	 * @exception LicenseNotGrantedException
	 * @throws TeamRepositoryException
	 */
	public void assertLicense(String licenseId, IProgressMonitor monitor) throws LicenseNotGrantedException, TeamRepositoryException;
	
	/**
	 * Checks multiple licenses and returns the array of licenses that are not granted.
	 *
	 * @param licenseIds 
	 * @param monitor
	 * @return string array of licenses that are not granted.
	 * @throws TeamRepositoryException
	 */
	public String[] checkLicenses(List<String> licenseIds, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Asserts if a license is granted for the specified contributor.
	 * 
	 * @param licenseId the license id
	 * @param contributor handle of the contributor
	 * @param monitor
	 * @exception LicenseNotGrantedException
	 * @throws TeamRepositoryException
	 */
	public void assertLicenseForContributor(String licenseId, IContributorHandle contributor, IProgressMonitor monitor) throws LicenseNotGrantedException, TeamRepositoryException;

	/**
	 * Flush the client cache of granted licenses. 
	 */
	public void flushCache();

	/**
	 * Get the default license ID for the current user.
	 */
	public String getDefaultLicenseId(IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Get the list of default license IDs for the current user.
	 */
	public String[] getDefaultLicenseIds(IProgressMonitor monitor) throws TeamRepositoryException;

}
