package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Manager for retrieving metadata about the team repository users
 * 
 */
public interface IContributorManager {
	
	/**
	 * Return the ITeamRepository associated with this contributor manager.
	 * 
	 * @return ITeamRepository
	 */
	public ITeamRepository teamRepository();
	
	/**
	 * Save an existing contributor.
	 * 
	 * @param contributor IContributor contributor to save
	 * @return IContributor saved contributor
	 * @throws TeamRepositoryException
	 */
	public IContributor saveContributor(IContributor contributor, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Saves a set of contributor records.  
	 * <p>
	 * Contributor records represent the contributor's association with the current contexts 
	 * (known to the client through their Auth token).
	 * @param add The contributor records to create.  If there is a current contributor record with the same 
	 *  identity the current record being returned
	 * @param delete The records to delete
	 * @throws TeamRepositoryException thrown if the replace failed
	 */
	public List<IContributorRecord> updateContributorRecords(List<IContributorRecord> add, List<IContributorRecordHandle> delete, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Delete an existing contributor.
	 * 
	 * @param handle IContributorHandle contributor to delete
	 * @throws TeamRepositoryException
	 */
	public void deleteContributor(IContributorHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetch a contributor based on the contributor's user id.
	 * 
	 * @param userId the user id of the contributor
	 * @return IContributor contributor for the user id, if found, <code>null</code> otherwise
	 * @throws TeamRepositoryException
	 */
	public IContributor fetchContributorByUserId(String userId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetch a contributor record based on the contributor's user id.
	 * @param userId
	 * @return <code>null</code> if no contributor with that id is found
	 * @throws TeamRepositoryException thrown if there is a server error
	 */
	public IContributorRecord fetchContributorRecordByUserId(IContributorUserId userId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/** 
	 * Fetch a contributor record based on the contributors identity.
	 * @return <code>null</code> if no contributor identity handle with that identity is found
	 * @throws TeamRepositoryException thrown if there is a server error
	 */
	public IContributorRecord fetchContributorRecordByIdentity(IContributorIdentity identity, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetch Contributor records based on the identities provoided.
	 * @param identities contributor identies
	 * @return <code>null</code> if no contributor identity handle with that identity is found
	 * @throws TeamRepositoryException thrown if there is a server error
	 */
	public List<IContributorRecord> fetchContributorRecordsByIdentities(Collection<IContributorIdentity> identities, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetch all contributors
	 * 
	 * @return List the contributors
	 * @throws TeamRepositoryException
	 */
	public List fetchAllContributors(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Persist user details to a contributor
	 * 
	 * @param handle IContributorHandle handle for a user
	 * @param details IContributorDetails details for a user
	 * @return IContributorDetails that were saved
	 * @throws TeamRepositoryException
	 */
	public IContributorDetails setContributorDetails(IContributorHandle handle, IContributorDetails details, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Same as setContributorDetails, but keyed by a contributor record handle instead of a
	 * contributor handle. Do not pass a handle of one kind to the method for the other.
	 */
	public IContributorDetails setContributorRecordDetails(IContributorRecordHandle handle, IContributorDetails details, IProgressMonitor monitor) throws TeamRepositoryException;
}
