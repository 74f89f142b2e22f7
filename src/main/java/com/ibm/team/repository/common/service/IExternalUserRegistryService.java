package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;

/**
 * The external user registry of the server (the users and groups it authenticates).
 */
public interface IExternalUserRegistryService {

    ExternalRegistryConfigurationDTO fetchExternalRegistryConfiguration() throws TeamRepositoryException;

    /**
     * Creates the user and adds it to the groups.
     */
    void addExternalUser(String userId, String fullName, String email, String password, String[] groups)
            throws TeamRepositoryException;

    /**
     * Updates the details of the user and adds it to the groups it is not in yet.
     */
    void updateExternalUser(String userId, String fullName, String email, String[] groups) throws TeamRepositoryException;

    /**
     * updateExternalUser only adds groups the user is not in yet, so leaving a group takes
     * removeFromGroup.
     */
    void addToGroup(String userId, String groupName) throws TeamRepositoryException;

    void removeFromGroup(String userId, String groupName) throws TeamRepositoryException;

    /**
     * Checks one group; fetchGroupsForUser gives all groups of the user at once.
     */
    boolean isMember(String userId, String groupName) throws TeamRepositoryException;

    /**
     * @return the user (or none) and the names of its read-only properties
     */
    FetchUserDTO fetchUser2(String userId) throws TeamRepositoryException;

    String[] fetchGroupsForUser(String userId) throws TeamRepositoryException;

    /**
     * @param pattern user name or full name, with wildcards
     */
    ExternalUsersDTO findUsersByName2(String pattern) throws TeamRepositoryException;

    /**
     * @param pattern user name, full name or group name, with wildcards
     */
    ExternalUsersDTO findUsersByAnyName2(String pattern) throws TeamRepositoryException;

    /**
     * Needs the old password as well as the new one, unlike resetPassword, which sends a new
     * password to the given addresses.
     */
    void changePassword(String userId, String oldPassword, String newPassword) throws TeamRepositoryException;

    /**
     * @param emailAddresses where the new password goes
     */
    void resetPassword(String userId, String[] emailAddresses) throws TeamRepositoryException;
}
