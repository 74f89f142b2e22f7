package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ServerDescription;

/**
 * The repository service: login description and fetching of items.
 */
public interface IRepositoryRemoteService {

    /**
     * @return the description of the server for the logged-in user: the contributor, the
     *         repository root, the public URI root, the model packages and the server state
     */
    ServerDescription describe() throws TeamRepositoryException;

    /**
     * @param nsURIs namespace URIs of model packages
     * @return the XMI text of each package, in the order of the URIs
     */
    String[] fetchDynamicPackages(String[] nsURIs) throws TeamRepositoryException;

    /**
     * @param handles the items to fetch
     * @param propertyNames the properties to fill, or <code>null</code> for all
     * @return the current states of the items, and the handles that were not found or not
     *         readable
     */
    IFetchResult fetchOrRefreshItems(IManagedItemHandle[] handles, String[] propertyNames) throws TeamRepositoryException;

    /**
     * @param stateHandles handles with the state ids to fetch
     * @param propertyNames the properties to fill, or <code>null</code> for all
     * @return the states, and the handles that were not found or not readable
     */
    IFetchResult fetchStates(IAuditableHandle[] stateHandles, String[] propertyNames) throws TeamRepositoryException;

    /**
     * @return handles of all states of the item
     */
    IAuditableHandle[] fetchAllStates(IAuditableHandle handle) throws TeamRepositoryException;

    /**
     * @param relativeUris locations relative to the repository URI
     * @return the handle of each location, <code>null</code> where it names no item
     */
    IItemHandle[] fetchHandlesByLocation(String[] relativeUris) throws TeamRepositoryException;
}
