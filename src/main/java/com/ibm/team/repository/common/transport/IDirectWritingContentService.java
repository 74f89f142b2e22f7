package com.ibm.team.repository.common.transport;

/**
 * The content service whose bytes travel directly in the body of the HTTP requests.
 */
public interface IDirectWritingContentService extends ITeamContentService {
}
