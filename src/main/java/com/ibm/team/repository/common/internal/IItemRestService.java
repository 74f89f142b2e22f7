package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the items, in their XMI form, at their locations.
 */
public interface IItemRestService extends ITeamRestService {
}
