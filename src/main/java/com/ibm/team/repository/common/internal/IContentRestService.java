package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the contents, stored by POST to content and read by GET of content/&lt;id&gt;.
 */
public interface IContentRestService extends ITeamRestService {
}
