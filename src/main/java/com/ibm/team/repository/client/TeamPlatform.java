package com.ibm.team.repository.client;

import com.ibm.team.repository.client.internal.ContentManager;
import com.ibm.team.repository.client.internal.TeamPlatformConstants;
import com.ibm.team.repository.client.internal.TeamRepositoryService;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;

/**
 * The team repository API entry point. The platform is started via {@link #startup()}
 * and shut down via {@link #shutdown()}.
 * 
 */
public final class TeamPlatform {

	/**
	 * The public team repository plugin id.
	 */
	public static final String PI_REPOSITORY = "com.ibm.team.repository";

    /**
     * The singleton reference to the repository service
     */
    private static ITeamRepositoryService repositoryService = null;

    /**
	 * Starts the platform. 
	 */
	public static final void startup() {
		// The internal platform is started before the event-source TPE is initialized.
		InternalTeamPlatform.getDefault().start(false);
		TeamPlatformConstants.initializeEventSourceTPE();
	}

	/**
	 * Shuts down the platform.
	 */
	public static final void shutdown() {
		// Shutdown follows the same order as startup: the internal platform first, then the
		// event-source TPE.
		InternalTeamPlatform.getDefault().shutdown();
		TeamPlatformConstants.shutDownEventSourceTPE();
	}

	/**
	 * Tells you whether the platform has been started yet.
	 * @return true if the platform has already been started, false otherwise
	 */
	public static final boolean isStarted() {
		return InternalTeamPlatform.getDefault().isStarted();
	}

	/**
	 * Change the maximum number of threads concurrently downloading content.
	 * @param size the number of simultaneous downloads
	 */
	public static void setMaxContentThreads(int size) {
		// This is a static setting in ContentManager, so it applies to every caller in this
		// process.
		ContentManager.setMaxSimultaneousDownloads(size);
	}

	/**
	 * The current maximum number of threads concurrently downloading content.
	 * @return  the maximum number of content download threads
	 */
	public static int getMaxContentThreads() {
		return ContentManager.getMaxSimultaneousDownloads();
	}
	
	/**
	 * @return a handle to the repository service
	 */
	public final static synchronized ITeamRepositoryService getTeamRepositoryService() {
	
		// The check runs before the cached service is returned, so calls fail whenever isStarted()
		// is false, even if the service was created earlier.
		if (!InternalTeamPlatform.getDefault().isStarted()) {
	        throw new IllegalStateException("Platform hasn't been started yet");
        }
		// The service is created lazily and only once. The synchronized method keeps two threads
		// from creating two instances. shutdown() does not clear it, so a restart reuses the same
		// instance.
		if (repositoryService == null) {
		    repositoryService = new TeamRepositoryService();
		}
		return repositoryService;
	}

	// no instances of this class can be created
	private TeamPlatform() {
	}
}
