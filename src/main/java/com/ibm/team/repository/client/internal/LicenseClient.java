/*
 * Checks client-side licenses for one repository. Each operation's result is cached in a map
 * guarded by its own lock: null means the license was granted, and a message means it was denied.
 * The server's default license ids are fetched lazily under a separate INIT_LOCK. A check goes to
 * the license service through a cancelable service call only when the cache has no entry for it,
 * and the reply fills the cache. A login participant registered in the constructor clears both
 * caches on every login and logout. On logout it also schedules a job that asks the admin service
 * to terminate leases on a helper thread.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ILicenseClient;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.IClientLibraryContext.IServiceRunnable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.RepositoryJobSchedulingRule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Default implementation of {@link ILicenseClient}
 */
public class LicenseClient extends EventSource implements ILicenseClient {

	public static final Log logger = LogFactory.getLog(LicenseClient.class);

	private final IClientLibraryContext context;

	private final ILicenseService licenseService;

	private final IDefaultLicenseProviderService defaultLicenseProviderService;

	private final ILicenseAdminService2 licenseAdminService;

	/**
	 * Maps an operation id to the server's denial message, or to null when the license was
	 * granted, so containsKey rather than get tells a cached grant apart from a miss. Every access
	 * synchronizes on the map itself.
	 */
	private final Map<String, String> cachedLicenseChecks = new HashMap<String, String>();

	/**
	 * Read and written only under INIT_LOCK, together with defaultLicenseIds. flushCache resets
	 * both so that the next lookup fetches again.
	 */
	private boolean isInitialized = false;

	private Object INIT_LOCK = new Object();

	/**
	 * Stays null before initialization, after a flush, and when the server does not offer the
	 * default license provider service.
	 */
	private List<String> defaultLicenseIds = null;

	/**
	 * Registered with the repository in the constructor, so each login and logout of that
	 * repository empties both caches.
	 */
	private final ITeamRepository.ILoginParticipant cacheFlusher = new ITeamRepository.ILoginParticipant() {

		public void handleLogout(ITeamRepository repository) {
			// Cached results belong to the user who is leaving, so they are dropped before
			// anything else happens.
			flushCache();
			final String userId = repository.getUserId();
			final String uri = repository.getRepositoryURI();
			// returnedAsync becomes true once run has handed back ASYNC_FINISH. finishedAsync is
			// claimed by whichever of the helper thread or canceling reports first, so done is
			// called at most once.
			final AtomicBoolean returnedAsync = new AtomicBoolean(false);
			final AtomicBoolean finishedAsync = new AtomicBoolean(false);
			String name = NLS.bind(Messages.getClientString("LicenseClient.ReleaseFloatingLicensesOnLogoutJobName"), //$NON-NLS-1$
					userId, new Object[] { uri });
			Job terminateJob = new Job(name) {
			
				protected IStatus run(final IProgressMonitor progress) {
					synchronized (LicenseClient.this) {// Precaution to ensure that if the cancel happens after this has returned ASYNC, we will get the finish
						try {
							progress.beginTask("Release Leases", IProgressMonitor.UNKNOWN);
							// The lease termination runs on its own thread so that run can return
							// within about a second instead of blocking for the whole service
							// call.
							Thread httpThread = new Thread(new Runnable() {

								public void run() {
									IStatus status = Status.OK_STATUS;
									try {
										licenseAdminService.terminateLeases(null);
									} catch (Throwable t) {
										String message = NLS
												.bind(Messages
														.getClientString("LicenseClient.FailureReleasingLeasesDuringLogout"), //$NON-NLS-1$
														userId, new Object[] { uri });
										status = new Status(IStatus.WARNING, "com.ibm.team.repository.client", //$NON-NLS-1$
												message, t);
									}
									if (!finishedAsync.getAndSet(true)) {
										done(status);
										progress.done();
									}
								}
							});
							httpThread.start();
							// Waits at most 1000 ms. A call that ends sooner reports done while
							// run still holds the client's lock.
							httpThread.join(1000);
							// Tells the job manager which thread carries on the job after run
							// returns ASYNC_FINISH.
							setThread(httpThread);
						} catch (InterruptedException t) {
							String message = NLS
									.bind(Messages.getClientString("LicenseClient.FailureReleasingLeasesDuringLogout"), //$NON-NLS-1$
											userId, new Object[] { uri });
							// On interruption the job ends with a warning and returnedAsync stays
							// false, so a later canceling does not call done.
							return new Status(IStatus.WARNING, "com.ibm.team.repository.client", message, t); //$NON-NLS-1$
						}
						returnedAsync.set(true);
						// Wakes handleLogout, which waits on this same job object, so logout can
						// continue as soon as the helper thread has had its first second.
						synchronized (this) {
							notifyAll();
						}
						return ASYNC_FINISH;
					}
				}

				public void canceling() {
					synchronized (LicenseClient.this) {
						// done is needed from here only after ASYNC_FINISH has been returned, and
						// only if the helper thread has not already reported.
						if (returnedAsync.get() && !finishedAsync.getAndSet(true)) {
							String message = NLS
									.bind(
											Messages.getClientString("LicenseClient.CancelReleasingLeasesDuringLogout"), //$NON-NLS-1$
											userId, new Object[] { uri });
							done(new Status(IStatus.CANCEL, "com.ibm.team.repository.client", message)); //$NON-NLS-1$
						}
					}
					super.canceling();
				}

			};
			terminateJob.setUser(true);
			// Schedules the job under the read-access rule for this repository's URI.
			terminateJob.setRule(RepositoryJobSchedulingRule.getReadAccessRule(uri));
			terminateJob.schedule();
			// The job finishes asynchronously; wait up to a second so the
			// lease release thread gets a start before logout continues.
			try {
				synchronized (terminateJob) {
					// If the job has not signalled within 1000 ms, logout goes on anyway, and an
					// interrupt ends the wait silently.
					terminateJob.wait(1000);
				}
	
			} catch (InterruptedException e) {
			}
		}

		public void handleLogin(ITeamRepository repository) {
			flushCache();
		}
	};

	/**
	 * 
	 * @param context
	 *            the context that will provide the ILicenseService needed for
	 *            service calls.
	 */
	public LicenseClient(IClientLibraryContext context) {
		this.context = context;
		licenseService = (ILicenseService) context.getServiceInterface(ILicenseService.class);
		defaultLicenseProviderService = (IDefaultLicenseProviderService) context
				.getServiceInterface(IDefaultLicenseProviderService.class);
		licenseAdminService = (ILicenseAdminService2) context.getServiceInterface(ILicenseAdminService2.class);
		// From this point on the repository's logins and logouts flush this client's caches.
		context.teamRepository().addLoginParticipant(cacheFlusher);
	}

	public void assertLicense(final String operationId) throws LicenseNotGrantedException, TeamRepositoryException {
		assertLicense(operationId, null);
	}

	/**
	 * Returns one entry per id, in the same order: null when the license is granted, otherwise the
	 * denial message. The cache answers only if every id is in it. The first miss sends the whole
	 * list to the server; for example, with [a, b] and only a cached, both a and b are asked and
	 * both entries are rewritten.
	 */
	public String[] checkLicenses(final List<String> operationIds, IProgressMonitor monitor)
			throws TeamRepositoryException {
		if (operationIds == null) {
			throw new IllegalArgumentException("The operationIds must not be null"); //$NON-NLS-1$
		}
		synchronized (cachedLicenseChecks) {
			String[] results = new String[operationIds.size()];
			boolean allCached = true;
			for (int i=0; i < operationIds.size(); i++) {
				String operationId = operationIds.get(i);
				// A null id is rejected as soon as it is reached, even if later ids are cached.
				if (operationId == null) {
					throw new IllegalArgumentException(
							NLS.bind(
									"Each operationId must be non-null, but element {0} was null", Integer.valueOf(i), new Object[0])); //$NON-NLS-1$
				}
				if (cachedLicenseChecks.containsKey(operationId)) {
					results[i] = cachedLicenseChecks.get(operationId);
				} else {
					allCached = false;
					break;
				}
			}
			if (allCached) {
				if (monitor != null) {
					// Even a pure cache hit begins and ends the monitor, so callers see the task
					// complete.
					monitor.beginTask(null, IProgressMonitor.UNKNOWN);
				}
				try {
					return results;
				} finally {
					if (monitor != null) {
						monitor.done();
					}
				}
			}
		}
		// The server round trip runs outside the cache lock, so other checks are not blocked while
		// it is in flight.
		return context.callCancelableService(new IServiceRunnable<String[]>() {
			public String[] run(IProgressMonitor mon) throws TeamRepositoryException {
				String[] checkLicenses = licenseService.checkLicenses(operationIds.toArray(new String[operationIds.size()]));
				synchronized (cachedLicenseChecks) {
					for (int i=0;i<operationIds.size(); i++) {
						// The reply is taken to line up index by index with the ids that were
						// sent.
						cachedLicenseChecks.put(operationIds.get(i), checkLicenses[i]);
					}
					return checkLicenses;
				}
			}
		}, monitor);
	}

	/**
	 * Not cached, because the answer concerns another contributor, while the cache holds results
	 * for the current user's operations.
	 */
	public void assertLicenseForContributor(final String operationId, final IContributorHandle contributor,
			IProgressMonitor monitor) throws LicenseNotGrantedException, TeamRepositoryException {
		if (operationId == null) {
			throw new IllegalArgumentException("The operationId must not be null"); //$NON-NLS-1$
		}
		if (contributor == null) {
			throw new IllegalArgumentException("The contributor must not be null"); //$NON-NLS-1$
		}
		context.callCancelableService(new IServiceRunnable<Object>() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				licenseService.assertLicenseForContributor(operationId, contributor);
				return null;
			}
		}, monitor);
	}

	/**
	 * On a cache hit, a null entry returns and a message throws LicenseNotGrantedException without
	 * calling the server. On a miss, success caches null, and a denial caches its message and is
	 * rethrown. Other TeamRepositoryExceptions are not cached, so the next call asks again.
	 */
	public void assertLicense(final String operationId, IProgressMonitor monitor) throws LicenseNotGrantedException,
			TeamRepositoryException {

		if (operationId == null) {
			throw new IllegalArgumentException("The operationId must not be null"); //$NON-NLS-1$
		}
		synchronized (cachedLicenseChecks) {
			if (cachedLicenseChecks.containsKey(operationId)) {
				if (monitor != null) {
					monitor.beginTask(null, IProgressMonitor.UNKNOWN);
				}
				try {
					String message = cachedLicenseChecks.get(operationId);
					if (message != null) {
						throw new LicenseNotGrantedException(message);
					}
				} finally {
					if (monitor != null) {
						monitor.done();
					}
				}
				return;
			}
		}
		try {
			context.callCancelableService(new IServiceRunnable<Object>() {
				public Object run(IProgressMonitor mon) throws TeamRepositoryException {
					licenseService.assertLicense(operationId);
					synchronized (cachedLicenseChecks) {
						cachedLicenseChecks.put(operationId, null);
					}
					return null;
				}
			}, monitor);
		} catch (LicenseNotGrantedException exp) {
			synchronized (cachedLicenseChecks) {
				cachedLicenseChecks.put(operationId, exp.getMessage());
			}
			throw exp;
		}

	}

	/**
	 * Takes the two locks one after the other and never holds both at once.
	 */
	public void flushCache() {
		synchronized (cachedLicenseChecks) {
			cachedLicenseChecks.clear();
		}
		synchronized (INIT_LOCK) {
			isInitialized = false;
			defaultLicenseIds = null;
		}
	}

	/**
	 * Returns the first default id, or null when the server returned none or lacks the service.
	 */
	public String getDefaultLicenseId(final IProgressMonitor monitor) throws TeamRepositoryException {
		initializeIfNecessary(monitor);
		synchronized (INIT_LOCK) {
			if (defaultLicenseIds == null || defaultLicenseIds.isEmpty()) {
				return null;
			}
			return defaultLicenseIds.get(0);
		}
	}

	/**
	 * Returns a new array each time, which is empty when there are no default ids.
	 */
	public String[] getDefaultLicenseIds(final IProgressMonitor monitor) throws TeamRepositoryException {
		initializeIfNecessary(monitor);
		synchronized (INIT_LOCK) {
			if (defaultLicenseIds == null) {
				return new String[0];
			}
			return defaultLicenseIds.toArray(new String[0]);
		}
	}

	/**
	 * The check and the fetch are not atomic, so two threads may both fetch, and the later result
	 * then stands.
	 */
	private void initializeIfNecessary(final IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (INIT_LOCK) {
			if (isInitialized) {
				return;
			}
		}
		doInitialize(monitor);
	}

	/**
	 * If the server lacks the service, the client is marked initialized with a null list, so it is
	 * not asked again until a flush. Any other failure leaves the client uninitialized and is
	 * rethrown, so the next lookup retries.
	 */
	private void doInitialize(final IProgressMonitor monitor) 
			throws TeamRepositoryException {
		IServiceRunnable<List<String>> licensesToAssign = new IServiceRunnable<List<String>>() {
			
			public List<String> run(IProgressMonitor mon) throws TeamRepositoryException {
				// Arrays.asList gives a fixed-size list backed by the returned array.
				return Arrays.asList(defaultLicenseProviderService
						.getDefaultLicenseIds());
			}
		};
		List<String> licenseIds = null;
		try {
			licenseIds = callCancelableService(licensesToAssign, monitor);
			initializeLicenseId(licenseIds);
		} catch (ServiceNotAvailableException e) {
			
			// the server doesn't support the default license service
			initializeLicenseId(null);
		} catch (TeamRepositoryException e) {
			synchronized(INIT_LOCK) {
				isInitialized=false;
				defaultLicenseIds = null;
			}
			throw e;
		}
		
	}

	/** Runs the given service call through the team repository. */
	protected <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		// Requires the repository from the context to be a TeamRepository, or the cast fails.
		return ((TeamRepository) context.teamRepository()).callCancelableService(runnable, monitor);
	}
	
	/**
	 * Sets the list and the flag together under INIT_LOCK, so readers never see one without the
	 * other.
	 */
	private void initializeLicenseId(List<String> licenseIds) {
		synchronized(INIT_LOCK) {
			defaultLicenseIds = licenseIds;
			isInitialized = true;
		}
	}
}
