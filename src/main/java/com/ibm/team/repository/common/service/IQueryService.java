package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;

/**
 * Runs item queries.
 */
public interface IQueryService {

    /**
     * @param query the query
     * @param parameters the values of the parameters of the query
     * @param pageSize the maximum number of handles on a page
     * @return the first page of the result
     */
    IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    /**
     * @return the page after the given one
     */
    IItemQueryPage fetchNextPage(IItemQueryPage page) throws TeamRepositoryException;
}
