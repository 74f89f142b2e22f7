package com.ibm.team.repository.common.transport;

/**
 * A service offered by an {@link ITeamServer}.
 */
public interface ITeamService {

    /**
     * @return the object that implements the service interface
     */
    Object getImplementation();
}
