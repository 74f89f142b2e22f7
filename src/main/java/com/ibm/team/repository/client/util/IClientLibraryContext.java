package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a client library gets from its repository: the repository, its services, and a way to
 * call them that can be cancelled.
 */
public interface IClientLibraryContext {

    /**
     * Code that calls services.
     */
    public interface IServiceRunnable<T> {

        /**
         * Gets the monitor that was passed to callCancelableService. Whatever it throws is
         * rethrown to the caller of callCancelableService, and whatever it returns becomes that
         * call's result.
         */
        public T run(IProgressMonitor monitor) throws TeamRepositoryException;
    }

    /**
     * @return the repository
     */
    public ITeamRepository teamRepository();

    /**
     * @param interfaceClass the service interface
     * @return the service, or <code>null</code> if the repository has none of that interface
     */
    public Object getServiceInterface(Class interfaceClass);

    /**
     * Runs <code>runnable</code> so that cancelling the monitor cancels it.
     *
     * @return what the runnable returns
     * @throws TeamRepositoryException what the runnable throws
     */
    public <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException;
}
