/*
 * Base for client objects bound to a repository: the repository becomes the EventSource parent,
 * and every protected helper forwards to it. Each helper casts that parent back to TeamRepository,
 * so the parent must stay that class.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;

import org.eclipse.core.runtime.IProgressMonitor;

public class TeamPlatformObject extends EventSource {

	/**
	 * Package-private, so only classes in this package can bind an object to its repository.
	 */
	TeamPlatformObject(TeamRepository repository) {
		super(repository);
	}

	/**
	 * Exposes the parent through the public interface type rather than the internal class.
	 */
	public final ITeamRepository teamRepository() {
		return (ITeamRepository)this.getParent();
	}

	protected IRepositoryRemoteService getServerRepositoryRemoteService() {
		return ((TeamRepository)this.getParent()).getServerRepositoryRemoteService();
	}

	protected IQueryService getQueryService() {
		return ((TeamRepository)this.getParent()).getQueryService();
	}

	/**
	 * Passes the runnable and progress monitor straight to the repository; its result or
	 * TeamRepositoryException reaches the caller unchanged.
	 */
	protected <T> T callCancelableService(IClientLibraryContext.IServiceRunnable<T> runnable, IProgressMonitor progressMonitor) throws TeamRepositoryException {
		return ((TeamRepository)this.getParent()).callCancelableService(runnable, progressMonitor);
	}
	
    protected ITeamRestServiceClient getItemRestService() {
        return ((TeamRepository)this.getParent()).getItemRestService();
    }
}
