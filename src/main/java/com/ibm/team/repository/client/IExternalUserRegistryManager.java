package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * External user registry manager interface
 *
 */
public interface IExternalUserRegistryManager {
	
	/**
	 * Is the external user registry available for queries
	 * @return true if the registry is queryable
	 */
	public boolean isExternalRegistryQueryable(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Is the external user registry writeable
	 * @return true if the registry is writeable
	 */
	public boolean isExternalRegistryWriteable(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * List all user attributes which are readonly
	 * @return String[] string array of attribute names 
	 */
	public String[] listAllReadOnlyAttributes(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Gets groups from the external user registry which are marked as application groups.
	 * @return IExternalGroup[] application groups available in external registry
	 */
	public IExternalGroup[] listApplicationGroups(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Gets group description
	 * @return String group description
	 */
	public String getGroupDescription(String groupName, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetches an existing user by user name from external user registries
	 * @return IExternalUser the user details
	 */	
	public IExternalUser fetchUser(String name, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Fetches all groups that belong to an user
	 * @return String[] the groups for the user
	 */	
	public String[] fetchGroupsForUser(String userName, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Checks if an user is member of a group
	 * @return boolean isMember
	 */	
	public boolean isMember(String userName, String groupName, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Finds all users based by name (full name or user name) from external user registries
	 * @return IExternalUser[] the external users
	 */	
	public IExternalUser[] findUsersByName(String name, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Finds all users based by any name (full name or user name) from external user registries. This query could return
	 * a different set of users than findUsersByName(String). For example, searching for "John*" may return all users with
	 * name starting with "John" and users that are a member of groups starting with "John".
	 * @return IExternalUser[] the external users
	 */	
	public IExternalUser[] findUsersByAnyName(String name, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Gets the maximum number of users that will be returned by a user search query
	 * @return int max results for a single query
	 */	
	public int getMaxLimitForUserSearchQuery(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Creates a new external user based on the details provided and if groups are provided will be added to them
	 */	
	public void addExternalUser(String name, String fullName, String email, String password, String[] groups, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Update an existing external user with the new details and if groups were provided, then adds the user to the groups unless the user is already a member
	 */	
	public void updateExternalUser(String name, String fullName, String email, String[] groups, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Adds an existing external user to an existing group in external user registry
	 */	
	public void addToGroup(String name, String groupName, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Removes an existing external user from an existing group in external user registry
	 */	
	public void removeFromGroup(String name, String groupName, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Changes the password of an existing external user
	 */	
	public void changePassword(String name, String oldPassword, String newPassword, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Resets the password of an external user
	 */	
	public void resetPassword(String name, String[] emailAddresses, IProgressMonitor monitor) throws TeamRepositoryException;
}
