package com.ibm.team.repository.common.transport;

/**
 * Marker of the service interfaces that are reached as REST resources under
 * <code>service/&lt;interface name&gt;/</code> of the repository; their implementation is a
 * REST client rather than a proxy of the interface.
 */
public interface ITeamRestService {
}
