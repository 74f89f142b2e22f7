package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServerConfiguration;
import com.ibm.team.repository.common.util.ExtensionReader;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Provides access to TeamRepositories specified by the repository URI.
 */
public class TeamRepositoryService extends EventSource implements ITeamRepositoryService, IInternalTeamRepositoryService {
    /**
     * Maintain a strong reference to all repositories in this set.
     * This allows the listeners and other aspects of the teamrepository that will reference
     * the other teamrepositories to remain valid after the repository instance returned from this
     * service changes.
     */
    private final Collection<ITeamRepository> cachedRepositories = new HashSet<ITeamRepository>();
    
    /**
     * Maintains weak references to all shared repositories.  This allows multiple requests for
     * the same repository instance to be satisified as long as references are retained.
     */
    private final Collection<WeakReference<ITeamRepository>> sharedRepositories =
     new HashSet<WeakReference<ITeamRepository>>();
    /**
     * Receives shared weak references after their repository is garbage collected; cleanOrphans
     * drains it.
     */
    private final ReferenceQueue referenceQueue = new ReferenceQueue();
    
    private final EventListenerRegistry eventListenerRegistry = new EventListenerRegistry();
    
    private class EventListenerRegistry extends ExtensionReader {

        private static final String EXTENSION_POINT_ID = "eventListener"; //$NON-NLS-1$
        private final Map<IConfigurationElement, Descriptor> descriptors = new HashMap<IConfigurationElement, Descriptor>();
        
        private EventListenerRegistry() {
            super("com.ibm.team.repository.client", EXTENSION_POINT_ID); //$NON-NLS-1$
        }

        protected boolean handleExtensionAdded(IConfigurationElement element) {
            // Only listener elements are handled; returning false for any other element reports it
            // as not handled.
            if (element.getName().equals(Descriptor.LISTENER)) {
                Descriptor descriptor = new Descriptor(element);
                synchronized (descriptors) {
                    descriptors.put(element, descriptor);
                    addGenericListener(descriptor.getEventCategory(), descriptor);
                }
                return true;
            }
            return false;
        }

        protected boolean handleExtensionRemoved(IConfigurationElement element) {
            Descriptor descriptor = null;
            synchronized(descriptors) {
                descriptor = descriptors.remove(element);
                if (descriptor != null) {
                    String category = descriptor.getEventCategory();
                    removeGenericListener(descriptor.getEventCategory(), descriptor);
                    // Also remove the real listener for this descriptor, if one was
                    // created.
                    IListener listener = descriptor.getListener();
                    // Either the descriptor or, after its first batch, the real listener is
                    // registered for the category, so both are removed.
                    if (listener != null) {
                        removeGenericListener(category, listener);
                    }
                }
            }
            if (descriptor != null) {
                return true;
            }
            return false;
        }
        
        private class Descriptor implements IListener {
            public static final String LISTENER = "listener"; //$NON-NLS-1$
            public static final String EVENT_CATEGORY = "eventCategory"; //$NON-NLS-1$
            public static final String LISTENER_CLASS = "listenerClass"; //$NON-NLS-1$
            
            private final IConfigurationElement element;
            private IListener listener = null;
            
            public Descriptor(IConfigurationElement element) {
                this.element = element;
            }
            
            @Override
            public void handleEvents(List events) {
                IListener listener = createListener();
                if (listener != null) {
                    listener.handleEvents(events);
                    // Replace this lazy descriptor with the real listener.
                    String category = getEventCategory();
                    removeGenericListener(category, this);
                    addGenericListener(getEventCategory(), listener);
                }
            }
            
            /**
             * Synchronized so that concurrent batches create at most one listener instance. A
             * failure is logged through SafeRunner and leaves the field null.
             */
            synchronized IListener createListener() {
                if (listener == null) {
                    SafeRunner.run(new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            log.error(exception.getMessage(), exception);
                        }
                        public void run() throws Exception {
                            listener = (IListener) element.createExecutableExtension(LISTENER_CLASS);
                        }});
                }
                return listener;
            }
            
            synchronized IListener getListener() {
                return listener;
            }
            
            public String getEventCategory() {
                return element.getAttribute(EVENT_CATEGORY);
            }
            
        }
    }
    
    /**
     * Computed once at class load from the installed bundles. Instances created here are denied
     * JTS login whenever this is false.
     */
    private static final boolean allowJtsLogin = shouldAllowJtsLogin();
    
	private static final Log log = LogFactory.getLog("com.ibm.team.repository"); //$NON-NLS-1$

    /**
     * Construct a new service instance.
     */
    public TeamRepositoryService() {
        // Starts reading eventListener extensions, which registers a lazy descriptor for each
        // listener element.
        eventListenerRegistry.start();
    }
    
    /**
     * Returns true if jazz core APIs are allowed to log into jts.
     * Login is allowed when running under the Eclipse test bundle, or when
     * the Eclipse workbench bundle is not present.
     * @return boolean <code>true</code> if login is allowed; otherwise, <code>false</code>
     */
    private static boolean shouldAllowJtsLogin() {
        // The test bundle is checked first, so tests running with the workbench present may still
        // log in.
        if (Platform.getBundle("org.eclipse.test") != null) { //$NON-NLS-1$
            return true;
        }
        if (Platform.getBundle("org.eclipse.ui.workbench") != null) { //$NON-NLS-1$
            return false;
        }
        return true;
    }
    /**
     * Returns an instance of the team repository specified by the given URI.  The
     * instance returned from this method does not verify the repository or connect to it.
     * 
     * <p>
     * Flag bit 1 requests a new non-shared instance; flag bit 2 avoids registering the
     * default login handler; flag bit 4 only looks up an existing shared instance and
     * does not create one.
     * </p>
     * 
     * @param repositoryURI String uniquely identifies the team repository.
     * Never <code>null</code>
     * @param flags int
     * @return ITeamRepository representing the repository URI, or <code>null</code> if
     * flag bit 4 was given and no shared instance exists.
     */
    @Override
    public ITeamRepository getTeamRepository(String repositoryURI, int flags) {
        if (repositoryURI == null) {
            throw new IllegalArgumentException();
        }
        // Bit 1 returns a new instance that is never added to the shared or cached sets, so no
        // lock is taken.
        if ((flags & UNSHARED) != 0) {
            boolean autoLoginHandler = (flags & MANUAL_LOGIN_HANDLERS) == 0;
            ITeamRepository teamRepository = new TeamRepository(repositoryURI, autoLoginHandler);
            if (!allowJtsLogin) {
                teamRepository.setMayLogIntoJts(false);
            }
            return teamRepository;
        }
        try {
            acquire();
            cleanOrphans();
            ITeamRepository repository = getSharedTeamRepository(repositoryURI, allowJtsLogin);
            if (repository == null) {
                // With bit 4 this is a lookup only and may return null;
                // removeTeamRepository(String) relies on that.
                if ((flags & EXISTING_SHARED) == 0) {
                    repository = createSharedTeamRepository(repositoryURI, flags);
                }
            } else {
                // Sharing an instance that is already shared adds nothing, because
                // shareTeamRepository checks identity first.
                shareTeamRepository(repository);
            }
            return repository;
        } finally {
            release();
        }
    }
    
    /**
     * Shortcut invocation to @link getTeamRepository(String repositoryURI, int flags) with
     * a repositoryURI parameter and no flags, which returns a shared instance.
     * @param repositoryURI String never <code>null</code>
     * @return ITeamRepository never <code>null</code>
     */
    @Override
    public ITeamRepository getTeamRepository(String repositoryURI) {
        // Flags 0 returns the shared instance and creates one if needed, so the result is never
        // null.
        return getTeamRepository(repositoryURI, DEFAULT);
    }
    
    /**
     * Shortcut invocation to @link getTeamRepository(String repositoryURI, int flags) with
     * a repositoryURI parameter, requesting a non-shared instance without the default login handler.
     * @param repositoryURI String never <code>null</code>
     * @return ITeamRepository never <code>null</code>
     */
    @Override
    public ITeamRepository getUnmanagedRepository(String repositoryURI) {
        // 3 combines bits 1 and 2: a non-shared instance without the default login handler.
        return getTeamRepository(repositoryURI, UNSHARED | MANUAL_LOGIN_HANDLERS);
    }
    
    /**
     * Returns a shared instance of the repository specified by the given URI.  An existing
     * shared instance is reused if present; otherwise a cached repository with the same
     * repository id is reused, or a new instance is created.
     * @param repositoryURI String never <code>null</code>
     * @param monitor IProgressMonitor
     * @return ITeamRepository never <code>null</code>
     */
    @Override
    public ITeamRepository getTeamRepository(String repositoryURI, IProgressMonitor monitor) throws TeamRepositoryException {
        return internalGetTeamRepository(repositoryURI, -1, allowJtsLogin, monitor);
    }
    
    @Override
    public ITeamRepository getTeamRepository(String repositoryURI, int timeoutInSeconds, IProgressMonitor monitor) throws TeamRepositoryException {
        // -1 is reserved internally for keeping the current timeout, so negative values are
        // refused here.
        if (timeoutInSeconds < 0) {
            throw new IllegalArgumentException();
        }
        return internalGetTeamRepository(repositoryURI, timeoutInSeconds, allowJtsLogin, monitor);
    }
    
    
    @Override
    public ITeamRepository getTeamRepositoryWithOverride(String repositoryURI, IProgressMonitor monitor) throws TeamRepositoryException {
        // Unlike getTeamRepository, this resolves by repository id and moves the URI onto the
        // matched instance, changing that instance's URI if it differs.
        return connectToAndUpdateTeamRepository(repositoryURI, -1, allowJtsLogin, monitor);
    }
    
    @Override
    public ITeamRepository getApplicationTeamRepository(String repositoryURI, int timeoutInSeconds, IProgressMonitor monitor) throws TeamRepositoryException {
        if (timeoutInSeconds < 0) {
            throw new IllegalArgumentException();
        }
        // Application lookups never log into JTS, whatever allowJtsLogin says, and they match only
        // instances with that same setting.
        return internalGetTeamRepository(repositoryURI, timeoutInSeconds, false, monitor);
    }
    
    /**
     * Returns the currently known repositories of this service.
     * @return ITeamRepository[] representing the current list of team repositories being
     * held by this service instance.
     * Never <code>null</code>
     */
    @Override
    public ITeamRepository[] getTeamRepositories() {
        try {
            acquire();
            cleanOrphans();
            // Returns a copy, so callers can iterate while other threads add or remove
            // repositories.
            return cachedRepositories.toArray(new ITeamRepository[cachedRepositories.size()]);
        } finally {
            release();
        }
    }
    
    /**
     * Adds a team repository to the set of cached repositories returned
     * by this service instance.  Listeners are notified if the repository was not already cached.
     * @param repository ITeamRepository to add to the list.  It <em>must be the same instance</em>
     * as a shared repository provided by this service.
     * @exception IllegalArgumentException if the instance is not a shared instance of this service.
     */
    @Override
    public void addTeamRepository(ITeamRepository repository) {
        try {
            acquire();
            cleanOrphans();
            boolean found = false;
            for (WeakReference<ITeamRepository> weakRepository : sharedRepositories) {           
                ITeamRepository repo = weakRepository.get();
                if (repository == repo) {
                    found = true;
                    break;
                }
            }
            // Only instances handed out by the shared lookup can be cached; a non-shared instance
            // from flag bit 1 is rejected.
            if (!found) {
                throw new IllegalArgumentException("repository instance must be a shared instance"); //$NON-NLS-1$
            }
            // The add event is queued only on the first add, so repeated calls do not notify
            // listeners twice.
            if (!cachedRepositories.contains(repository)) {
                cachedRepositories.add(repository);
                queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyAdd", this, "repositories", null, repository)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            release();
        }
    }

    /**
     * Removes a team repository from the set of cached repositories returned
     * by this service instance.  Listeners are notified if the repository was removed.
     * @param repository ITeamRepository to remove from the list of current repositories.
     */
    @Override
    public void removeTeamRepository(ITeamRepository repository) {
        try {
            acquire();
            cleanOrphans();
            boolean removed = cachedRepositories.remove(repository);
            if (removed) {
                queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyRemove", this, "repositories", repository, null)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            release();
        }
    }

    /**
     * Same as {@link TeamRepositoryService#removeTeamRepository(ITeamRepository)}.
     */
    @Override
    public void removeRepository(ITeamRepository repository) {
        removeTeamRepository(repository);
    }

    @Override
    public void addRepositoryServiceListener(IRepositoryServiceListener listener) {
        addTypedListener("repositories", listener); //$NON-NLS-1$
    }

    @Override
    public void removeRepositoryServiceListener(IRepositoryServiceListener listener) {
        removeTypedListener("repositories", listener); //$NON-NLS-1$
    }
    
    /**
     * Returns the default connection timeout value associated with connections being created
     * from ITeamRepository instances provided by this service.
     * @return int the default socket timeout.
     */
    @Override
    public int getDefaultConnectionTimeout() {
        return TeamServerConfiguration.DEFAULT_SOCKET_TIMEOUT;
    }
    
    @Override
    protected void dispatchEvents(Object typedListener, List events) {
        // The cast holds because only IRepositoryServiceListener instances are registered under
        // the "repositories" type.
        IRepositoryServiceListener repositoryServiceListener = (IRepositoryServiceListener) typedListener;
        for (Iterator i = events.iterator(); i.hasNext();) {
            IEvent event = (IEvent) i.next();
            if (event instanceof IPropertyChangeEvent) {
                IPropertyChangeEvent propertyChangeEvent = (IPropertyChangeEvent) event;
                if (event.getEventType() == "com.ibm.team.repository.PropertyAdd") { //$NON-NLS-1$
                    repositoryServiceListener.addedRepository((ITeamRepository) propertyChangeEvent.getNewValue());
                } else if (event.getEventType() == "com.ibm.team.repository.PropertyRemove") { //$NON-NLS-1$
                    repositoryServiceListener.removedRepository((ITeamRepository) propertyChangeEvent.getOldValue());
                }
            }
        }
    }
    
    private ITeamRepository internalGetTeamRepository(String repositoryURI, int timeoutInSeconds, boolean mayLogIntoJts, IProgressMonitor monitor) {
        monitor = ClientUtil.beginMonitor(monitor, 100);
        try {
            // Only look for shared instances.
            ITeamRepository repository = getSharedTeamRepository(repositoryURI, mayLogIntoJts);
            if (repository == null) {
                // The temporary instance gets the id derived from the URI, so it can be matched
                // against cached repositories reached through a different URI for the same
                // repository.
                UUID newRepoId = RepositoryUtil.getRepositoryId(repositoryURI);
                // create a temporary repository with the repository id.  If we find an
                // existing one, then we'll throw this away and use it.
                ITeamRepository tmpRepository = new TeamRepository(repositoryURI, true);
                if (!mayLogIntoJts) {
                    tmpRepository.setMayLogIntoJts(false);
                }
                tmpRepository.setId(newRepoId);
                // look for an equivalent cached instance.
                ITeamRepository[] repositories = getTeamRepositories();
                for (int i = 0; i < repositories.length; i++) {
                    ITeamRepository r = repositories[i];
                    // A cached instance matches only with the same id and the same JTS login
                    // setting. The URI is recorded as an alias so later URI lookups find it
                    // directly.
                    if (r.getId() != null && r.getId().equals(newRepoId) && r.getMayLogIntoJts() == mayLogIntoJts) {
                        repository = r;
                        repository.addAliasRepositoryURI(repositoryURI);
                        break;
                    }
                }
                // if no cached instance was found, use our temp instance
                // from above.
                if (repository == null) {
                    // Only a newly created instance gets an empty user id and the default login
                    // handler; a reused cached instance keeps its own.
                    tmpRepository.setUserId(""); //$NON-NLS-1$
                    ((TeamRepository) tmpRepository).registerDefaultLoginHandler();
                    repository = tmpRepository;
                }
                // now, look for a shared instance again, just in case one was
                // created since the last check.  If so, return that as the
                // shared instance and throw away the one we just created.
                try {
                    // The first lookup ran without holding the lock, so another caller may have
                    // shared an instance for this URI in the meantime. Checking again under the
                    // lock gives every caller the same shared instance, and the temporary one is
                    // then dropped.
                    acquire();
                    tmpRepository = getSharedTeamRepository(repositoryURI, mayLogIntoJts);
                    if (tmpRepository != null) {
                        repository = tmpRepository;
                    }
                    shareTeamRepository(repository);
                } finally {
                    release();
                }
            } else {
                shareTeamRepository(repository);
            }
            // -1 means keep the instance's current timeout. The public overloads reject negative
            // values, so only internal callers pass it.
            if (timeoutInSeconds != -1) {
                repository.setConnectionTimeout(timeoutInSeconds);
            }
            return repository;
        } finally {
            monitor.done();
        }
    }
    
    private ITeamRepository connectToAndUpdateTeamRepository(String repositoryURI, int timeoutInSeconds, boolean mayLogIntoJts, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, 100);
        // Derived before the lock is taken; all three lookups below match against this id.
        UUID newRepoId = RepositoryUtil.getRepositoryId(repositoryURI);
        try {
            acquire();
            // Cached repositories are searched first, then shared ones by id, and only then is a
            // new instance created.
            ITeamRepository repository = null;
            //
            // First, look for the repository in the list of cached repositories
            //
            ITeamRepository[] repositories = getTeamRepositories();
            for (int i = 0; i < repositories.length; i++) {
                ITeamRepository r = repositories[i];
                if (r.getId() != null && r.getId().equals(newRepoId) && r.getMayLogIntoJts() == mayLogIntoJts) {
                    repository = r;
                    break;
                }
            }
            //
            // If not found, then try to find one in the list of shared instances
            //
            if (repository == null) {
                repository = getSharedTeamRepositoryById(newRepoId, mayLogIntoJts);
            }
            //
            // If not found, create a new TeamRepository object
            //
            if (repository == null) {
                repository = new TeamRepository(repositoryURI, true);
                if (!mayLogIntoJts) {
                    repository.setMayLogIntoJts(false);
                }
                repository.setId(newRepoId);
            }
            ITeamRepository repositoryWithAlias = getCachedTeamRepository(repositoryURI, mayLogIntoJts);
            if (repositoryWithAlias == null) {
                repositoryWithAlias = getSharedTeamRepository(repositoryURI, mayLogIntoJts);
            }
            // If there was a different repository with the same URI, then remove the alias
            // for it.
            if (repositoryWithAlias != null && repositoryWithAlias != repository) {
                repositoryWithAlias.removeAliasRepositoryURI(repositoryURI);
                if (repositoryURI.endsWith("/")) { //$NON-NLS-1$
                    repositoryWithAlias.removeAliasRepositoryURI(repositoryURI.substring(0, repositoryURI.length()-1));
                } else {
                    repositoryWithAlias.removeAliasRepositoryURI(repositoryURI+'/');
                }
            }
            shareTeamRepository(repository);
            if (timeoutInSeconds != -1) {
                repository.setConnectionTimeout(timeoutInSeconds);
            }
            String requested = repositoryURI;
            if (requested.endsWith("/")) { //$NON-NLS-1$
                requested = requested.substring(0, requested.length()-1);
            }
            String actual = repository.getRepositoryURI();
            if (actual.endsWith("/")) { //$NON-NLS-1$
                actual = actual.substring(0, actual.length()-1);
            }
            if (!actual.equals(requested)) {
                repository.changeRepositoryURI(repositoryURI);
            }
            return repository;
        } finally {
            release();
            monitor.done();
        }
    }
    
    private ITeamRepository getCachedTeamRepository(String repositoryURI, boolean mayLogIntoJts) {
        // Work through the list of cached ITeamRepository instances and return the first one with a
        // uri matching the one passed in.
        try {
            acquire();
            for (ITeamRepository repository : getTeamRepositories()) {
                // Matches the primary URI or any alias exactly; no trailing-slash normalization is
                // done here.
                if (repository.getRepositoryURI().equals(repositoryURI) || repository.getAliasRepositoryURIs().contains(repositoryURI)) {
                    if (repository.getMayLogIntoJts() == mayLogIntoJts) {
                        return repository;
                    }
                }
            }
            return null;
        } finally {
            release();
        }
    }
    
    private ITeamRepository getSharedTeamRepository(String repositoryURI, boolean mayLogIntoJts) {
        // Work through the list of shared ITeamRepository instances and return the first one with a
        // uri matching the one passed in.
        try {
            acquire();
            cleanOrphans();
            for (WeakReference<ITeamRepository> weakRepository : sharedRepositories) {
                ITeamRepository repository = weakRepository.get();
                if (repository != null) {
                    if (repository.getRepositoryURI().equals(repositoryURI) || repository.getAliasRepositoryURIs().contains(repositoryURI)) {
                        if (repository.getMayLogIntoJts() == mayLogIntoJts) {
                            return repository;
                        }
                    }
                }
            }
            return null;
        } finally {
            release();
        }
    }

    private ITeamRepository getSharedTeamRepositoryById(UUID repositoryId, boolean mayLogIntoJts) {
        // Work through the list of shared ITeamRepository instances and return the first one with a
        // repository id matching the one passed in.
        try {
            acquire();
            cleanOrphans();
            for (WeakReference<ITeamRepository> weakRepository : sharedRepositories) {
                ITeamRepository repository = weakRepository.get();
                if (repository != null) {
                    // Calling equals on repositoryId skips instances that have no id yet;
                    // repositoryId itself must not be null.
                    if (repositoryId.equals(repository.getId())) {
                        if (repository.getMayLogIntoJts() == mayLogIntoJts) {
                            return repository;
                        }
                    }
                }
            }
            return null;
        } finally {
            release();
        }
    }

    private ITeamRepository createSharedTeamRepository(String repositoryURI, int flags) {
        try {
            acquire();
            cleanOrphans();
            ITeamRepository repository = new TeamRepository(repositoryURI, (flags & MANUAL_LOGIN_HANDLERS) == 0);
            if (!allowJtsLogin) {
                repository.setMayLogIntoJts(false);
            }
            shareTeamRepository(repository);
            return repository;
        } finally {
            release();
        }
    }
    
    private void shareTeamRepository(ITeamRepository repository) {
        try {
            acquire();
            cleanOrphans();
            boolean found = false;
            for (WeakReference<ITeamRepository> weakRepository : sharedRepositories) {
                if (weakRepository.get() == repository) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Registering with the queue lets cleanOrphans remove this entry once the
                // repository is collected. The identity scan above keeps one entry per instance,
                // since distinct WeakReference objects never compare equal.
                sharedRepositories.add(new WeakReference<ITeamRepository>(repository, referenceQueue));
            }
        } finally {
            release();
        }
    }
    
    private void cleanOrphans() {
        // Free up all orphaned references
        WeakReference weakRepository = null;        
        // The queue holds references whose repository has been collected. Dropping them keeps the
        // shared set from filling with empty entries. Every method that reads or changes the
        // shared set calls this under the lock.
        while ((weakRepository = (WeakReference) referenceQueue.poll()) != null) {
            if (weakRepository.get() == null) {
                sharedRepositories.remove(weakRepository);
            }
        }
    }

    @Override
    public void removeTeamRepository(String repositoryURI) {
        try {
            acquire();
            // Only look up an existing shared instance.
            ITeamRepository repository = getTeamRepository(repositoryURI, EXISTING_SHARED);
            if (repository != null) {
                removeTeamRepository(repository);
                for (WeakReference<ITeamRepository> ref : sharedRepositories){
                    if (ref.get() == repository) {
                        sharedRepositories.remove(ref);
                        // Leaving the loop right after the removal is required, because continuing
                        // to iterate the modified HashSet would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        } finally {
            release();
        }
    }

    @Override
    public ITeamRepository getTeamRepository(UUID repositoryId) {
        for (ITeamRepository repository : getTeamRepositories()) {
            // repositoryId must not be null. Only cached repositories are searched, so a shared
            // instance never passed to addTeamRepository is not found.
            if (repositoryId.equals(repository.getId())) {
                return repository;
            }
        }
        return null;
    }
}
