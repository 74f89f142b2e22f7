package com.ibm.team.repository.common;

/**
 * Thrown when a service is called on a repository that is not logged in.
 */
public class NotLoggedInException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * @param repositoryUri the URI of the repository that is not logged in
     */
    public NotLoggedInException(String repositoryUri) {
        // A null repositoryUri gives the message "Not logged in to null".
        super("Not logged in to " + repositoryUri); //$NON-NLS-1$
    }
}
