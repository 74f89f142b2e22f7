package com.ibm.team.repository.common;

/**
 * A user of the external user registry.
 */
public interface IExternalUser {

    /**
     * A contributor is also named by a user id. This is the registry's form of it.
     */
    public String getUserId();

    public String getFullName();

    public String getEmailAddress();
}
