package com.ibm.team.repository.common;

/**
 * A group of the external user registry.
 */
public interface IExternalGroup {

    /**
     * The name as the external registry knows it.
     */
    public String getName();

    public String getDescription();
}
