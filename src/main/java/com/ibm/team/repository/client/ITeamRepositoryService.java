package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * Gives access to ITeamRepository objects.
 * </p>
 * 
 */
public interface ITeamRepositoryService extends IEventSource {
	/**
	 * Name of the event for repository added/removed events
	 */
	public static final String REPOSITORIES = "repositories"; //$NON-NLS-1$

	/**
	 * Default TeamRepository flags
	 */
	public static final int DEFAULT = 0x000;
	
	/**
	 * Do not persist the given repository.
	 */
	public static final int UNSHARED = 0x001;

	/**
	 * Use manual login handlers.
	 */
	public static final int MANUAL_LOGIN_HANDLERS = 0x002;

	/**
	 * Use an existing shared repository.
	 * 
	 */
	public static final int EXISTING_SHARED= 0x004;

	/**
	 * Retrieve the TeamRepository connected to the given repository URI
	 * @param uri the repository URI
	 * @return the TeamRepository connected to the given URI
	 */
    ITeamRepository getTeamRepository(String uri);
    
	/**
	 * Retrieve the TeamRepository connected to the given repository URI with certain flags
	 * @param uri the repository URI
	 * @param flags a combination of {@link #DEFAULT}, {@link #UNSHARED}, {@link #MANUAL_LOGIN_HANDLERS}
	 *  and {@link #EXISTING_SHARED}
	 * @return the TeamRepository connected to the given URI
	 */
	ITeamRepository getTeamRepository(String uri, int flags);
	
	/**
	 * Retrieve a TeamRepository that is not managed by this service for the given repository URI 
	 * @param uri the repository URI
	 * @return the unmanaged TeamRepository connected to the given URI
	 */
	ITeamRepository getUnmanagedRepository(String uri);
	
	/**
	 * Retrieve the TeamRepository connected to the given repository URI.
	 * 
	 * @param uri the repository URI
	 * @param monitor the progress monitor
	 * @return the TeamRepository connected to the given URI
	 * @throws TeamRepositoryException
	 */
	ITeamRepository getTeamRepository(String uri, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve the TeamRepository connected to the given repository URI with certain flags.
	 * 
	 * @param uri the repository URI
	 * @param flags a combination of {@link #DEFAULT}, {@link #UNSHARED}, {@link #MANUAL_LOGIN_HANDLERS}
	 *  and {@link #EXISTING_SHARED}
	 * @param monitor the progress monitor
	 * @return the TeamRepository connected to the given URI
	 * @throws TeamRepositoryException
	 */
	ITeamRepository getTeamRepository(String uri, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve the TeamRepository connected to the given repository URI, with override.
	 * 
	 * @param uri the repository URI
	 * @param monitor the progress monitor
	 * @return the TeamRepository connected to the given URI
	 * @throws TeamRepositoryException
	 */
	ITeamRepository getTeamRepositoryWithOverride(String uri, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve an application TeamRepository for the given repository URI with certain flags.
	 * @param uri the repository URI
	 * @param flags the repository flags
	 * @param monitor the progress monitor
	 * @return the application TeamRepository
	 * @throws TeamRepositoryException
	 */

	ITeamRepository getApplicationTeamRepository(String uri, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Adds a repository to the service.
	 * 
	 * @param teamRepository the team repository
	 */
	public void addTeamRepository (ITeamRepository teamRepository);
	
	/** 
	 * Removes a repository from the service.
	 *
	 * @see #addTeamRepository(ITeamRepository)
	 * @param repository the team repository
	 */
	public void removeTeamRepository (ITeamRepository repository)  ;

	/** 
	 * Removes a repository from the service.
	 * @param repository the team repository
	 * @deprecated use {@link #removeTeamRepository(ITeamRepository)} instead.
	 * @see #addTeamRepository(ITeamRepository)
	 */
	@Deprecated
	public void removeRepository(ITeamRepository repository)  ;

	/**
	 * Return all of the repositories.
	 * 
	 * @return an array of repositories
	 */
    ITeamRepository[] getTeamRepositories();

	/**
	 * Get the default connection timeout set for the repository service.
	 * @return int
	 */
    int getDefaultConnectionTimeout();
    
	/**
	 * Adds a listener that is notified when repositories are added and removed.
	 * 
	 * @param listener the listener to be added
	 */
	public void addRepositoryServiceListener(IRepositoryServiceListener listener);
	
	/**
	 * Removes a listener that is notified when repositories are added and removed.
	 * 
	 * @param listener the listener to be removed
	 */
	public void removeRepositoryServiceListener(IRepositoryServiceListener listener);

	/**
	 * <p>
	 * Listener notified when repositories are added and removed.
	 * </p>
	 */
	public interface IRepositoryServiceListener {
		/**
		 * Indicate that a repository has been added
		 * @param repo the added repo
		 */
		public void addedRepository(ITeamRepository repo);
		
		/**
		 * Indicate that a repository has been removed
		 * @param repo the removed repo
		 */
		public void removedRepository(ITeamRepository repo);
		
	}

	/**
	 * Get the team repository for a given repository id
	 * @param id the repository id
	 * @return {@link ITeamRepository} for the given id
	 */
	ITeamRepository getTeamRepository(UUID id);

}
