package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Compares stored contents.
 */
public interface IContentComparisonService {

    /**
     * @return true if the two contents have the same bytes
     */
    boolean areContentBytesIdentical(UUID contentId1, UUID contentId2) throws TeamRepositoryException;
}
