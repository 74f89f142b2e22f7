package com.ibm.team.repository.client.util;

/**
 * Makes the client library of one interface for a repository. Subclasses are named in the
 * clientLibraryFactory extension point and need a public no-argument constructor.
 */
public abstract class ClientLibraryFactory {

    /**
     * The clientLibraryFactory extension point creates subclasses through this public no-argument
     * constructor, so every subclass must keep one.
     */
    public ClientLibraryFactory() {
        super();
    }

    /**
     * @param context the repository the library works with
     * @return the client library
     */
    public abstract Object createClientLibrary(IClientLibraryContext context);
}
