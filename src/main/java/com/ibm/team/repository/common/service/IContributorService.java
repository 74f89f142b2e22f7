package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Maintains contributors, their details and contributor records.
 */
public interface IContributorService {

    /**
     * Creates or updates the contributor.
     * 
     * @return the saved state
     */
    IContributor saveContributor(IContributor contributor) throws TeamRepositoryException;

    /**
     * Takes a handle rather than the item: only which contributor to delete is needed, whereas
     * saveContributor needs the state it stores.
     */
    void deleteContributor(IContributorHandle contributor) throws TeamRepositoryException;

    /**
     * @return the contributor with the user id, or <code>null</code>
     */
    IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;

    /**
     * Saves the details of the contributor.
     * 
     * @return the saved details
     */
    IContributorDetails setContributorDetails(IContributorHandle contributor, IContributorDetails details)
            throws TeamRepositoryException;

    /**
     * Saves the details of the contributor record.
     * 
     * @return the saved details
     */
    IContributorDetails setContributorRecordDetails(IContributorRecordHandle record, IContributorDetails details)
            throws TeamRepositoryException;

    /**
     * @return the record that lists the identity, or <code>null</code>
     */
    IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity) throws TeamRepositoryException;

    /**
     * @return the records that list any of the identities; <code>null</code> or empty if none
     */
    IContributorRecordHandle[] fetchContributorRecordsByIdentities(IContributorIdentity[] identities)
            throws TeamRepositoryException;

    /**
     * @return the record of the user id, or <code>null</code>
     */
    IContributorRecordHandle fetchContributorRecordByUserId(IContributorUserId userId) throws TeamRepositoryException;

    /**
     * Saves and deletes records; either array may be <code>null</code>.
     * 
     * @return the saved states, parallel to the records to save
     */
    IContributorRecord[] updateContributorRecords(IContributorRecord[] toSave, IContributorRecordHandle[] toDelete)
            throws TeamRepositoryException;
}
