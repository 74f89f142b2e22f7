package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

/**
 * Stores and retrieves the bytes of contents.
 */
public interface ITeamContentService {

    /**
     * Store the bytes of the stream of the given content, which is read to its end before the
     * call returns, under the content id of the content.
     */
    void put(TeamContent content) throws TeamRepositoryException, IOException;

    /**
     * @param contentId the text of the content id
     * @return the content, whose stream gives the stored bytes
     */
    TeamContent get(String contentId) throws TeamRepositoryException, IOException;
}
