package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the text resources of the repository (e.g. buildId, productVersion, time).
 */
public interface IRepositoryRestService extends ITeamRestService {
}
