/*
 * Caches the external user registry settings that the server reports (whether the registry can be
 * queried or written, the search result limit, read-only user attributes and application groups)
 * and forwards user and group operations to the registry service. Every public method first makes
 * sure the settings have been fetched once through initializeIfNecessary, so the first call
 * triggers a server round trip and later calls read the cache. All cached fields are read and
 * written under INIT_LOCK. The cache is cleared on logout or a failed fetch, and it is refetched
 * when a service call reports that the registry is unknown or unmodifiable, so the next query sees
 * fresh server settings.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IExternalUserRegistryManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepository.ILoginParticipant;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.IClientLibraryContext.IServiceRunnable;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserRegistryException;
import com.ibm.team.repository.common.UnmodifiableUserRegistryException;
import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Provides methods for accessing/manipulating external user registry.  This
 * class is thread safe.
 */
public class ExternalUserRegistryManager extends TeamPlatformObject implements IExternalUserRegistryManager, ILoginParticipant {
    
    /**
     * Obtained from the repository in the constructor; the constructor throws if it is null, so
     * every method below can use it without a check.
     */
    private final IExternalUserRegistryService externalUserRegistryService;
    /**
     * Guards every cached field below, including the initialized flag and both collections; any
     * new cached field must be read and written inside this lock too.
     */
    private Object INIT_LOCK = new Object();
    /**
     * Set to true only when a configuration DTO is applied. It is cleared on logout, on a failed
     * fetch and at the start of reinitialize, and clearing it makes the next public call fetch the
     * settings again.
     */
    private boolean isInitialized = false;
    
    private boolean isQueryable = false;
    private boolean isWritable = false;
    /**
     * Stays -1 until the configuration is loaded and after a reset. Each name search also
     * overwrites it with the limit returned alongside the results.
     */
    private int maxLimitForUserSearch = -1;
    /**
     * Replaced with a new list on each update rather than edited in place, so a list handed in
     * from a DTO is never shared; on reset the current list is cleared.
     */
    private List<String> readOnlyAttributes;
    /**
     * Keyed by group name, which lets getGroupDescription find a group with a single map lookup.
     */
    private Map<String, IExternalGroup> applicationGroupMap;
    
    /**
     * Fails fast with IllegalStateException when the repository offers no registry service, so a
     * manager never exists without one.
     */
    public ExternalUserRegistryManager(TeamRepository teamRepository) {
        super(teamRepository);
        externalUserRegistryService = (IExternalUserRegistryService) teamRepository.getServiceInterface(IExternalUserRegistryService.class);
        if (externalUserRegistryService == null) {
            throw new IllegalStateException("Unable to initialize external user registry service");
        }
        readOnlyAttributes = new ArrayList<String>(3);
        applicationGroupMap = new HashMap<String, IExternalGroup>(4);
        
        // Registering as a login participant is what lets handleLogout clear the cache when the
        // session ends.
        teamRepository().addLoginParticipant(this);
    }
    
    /**
     * Nothing to do on login, because the settings are fetched lazily on the first call that needs
     * them.
     */
    @Override
    public void handleLogin(ITeamRepository repo) {
    }

    /**
     * Passing null to the configuration method resets every cached value, so after logging in
     * again the next call fetches the settings afresh.
     */
    @Override
    public void handleLogout(ITeamRepository repo) {
        // reset our state
        initializeExternalRegistryConfiguration(null);
    }

    /**
     * The lock is held only for the flag check and released before the fetch, so the server call
     * does not run while holding INIT_LOCK. Two threads that both see false may each fetch;
     * whichever applies its DTO last determines the cached values.
     */
    private void initializeIfNecessary(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        synchronized(INIT_LOCK) {
            if (isInitialized) {
                // already initialized
                return;
            }
        }
        
        // not yet initialized, fetch settings from the server
        doInitialize(progressMonitor);
    }
    
    /**
     * Fetches the configuration through the overridden callCancelableService and applies it. On
     * failure the cache is reset before the exception is rethrown, so a half-loaded state is never
     * left behind and the next call tries again.
     */
    private void doInitialize(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IServiceRunnable<ExternalRegistryConfigurationDTO> dtoFetch = new IServiceRunnable<ExternalRegistryConfigurationDTO>() {
            public ExternalRegistryConfigurationDTO run(IProgressMonitor monitor) throws TeamRepositoryException {
                return externalUserRegistryService.fetchExternalRegistryConfiguration();
            }
        };
        ExternalRegistryConfigurationDTO dto = null;
        
        try {
            // ClientUtil.getMonitor is applied to the caller's monitor before it is handed to the
            // service call.
            dto = callCancelableService(dtoFetch, ClientUtil.getMonitor(progressMonitor));
        } catch (TeamRepositoryException e) {
            // if an exception was thrown, reset
            initializeExternalRegistryConfiguration(null);
            throw e;
        }
        // Applied only after a successful fetch; the DTO sets the initialized flag as well as the
        // values.
        initializeExternalRegistryConfiguration(dto);
    }
    
    /**
     * Forces re-initialization of the registry state from the server.
     */
    private void reinitialize(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        synchronized (INIT_LOCK) {
            isInitialized = false;
        }
        // The flag is cleared before the fetch, so if the fetch fails doInitialize's reset keeps
        // the manager uninitialized and the next call retries.
        doInitialize(ClientUtil.getMonitor(progressMonitor));
    }
    
    /**
     * A null DTO means reset to defaults (false, false, -1 and empty collections), while a
     * non-null DTO copies its values in. Both branches run under INIT_LOCK, so readers never see a
     * mix of old and new settings.
     */
    private void initializeExternalRegistryConfiguration(ExternalRegistryConfigurationDTO dto) {
        synchronized(INIT_LOCK) {
            if (dto == null) {
                // reset to initial state
                isInitialized = false;
                isQueryable = false;
                isWritable = false;
                applicationGroupMap.clear();
                maxLimitForUserSearch = -1;
                readOnlyAttributes.clear();
            } else {
                // The flag is set before the collections are filled, but because the whole branch
                // holds the lock no reader can observe the gap.
                isInitialized = true;
                isQueryable = dto.isQueryable();
                isWritable = dto.isWritable();
                maxLimitForUserSearch = dto.getMaxLimitForUserSearchQuery();
                updateReadOnlyAttributes(dto.getReadOnlyUserAttributes());
                updateApplicationGroups(dto.getGroups());
            }
        }
    }
    
    /**
     * The incoming list is copied into a new ArrayList; passing null would make the ArrayList
     * constructor throw NullPointerException.
     */
    private void updateReadOnlyAttributes(List<String> readOnlyAttributes) {
        synchronized(INIT_LOCK) {
            this.readOnlyAttributes = new ArrayList<String>(readOnlyAttributes);
        }
    }

    /**
     * Each getter follows the same pattern: it ensures the settings are loaded (which may contact
     * the server and may throw), then reads the cached value under the lock.
     */
    @Override
    public boolean isExternalRegistryQueryable(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized (INIT_LOCK) {
            return isQueryable;
        }
    }
    @Override
    public boolean isExternalRegistryWriteable(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized (INIT_LOCK) {
            return isWritable;
        }

    }

    @Override
    public int getMaxLimitForUserSearchQuery(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized (INIT_LOCK) {
            return maxLimitForUserSearch;
        }
    }

    @Override
    public String[] listAllReadOnlyAttributes(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized (INIT_LOCK) {
            // Returns a new array each time, so callers cannot change the cached list through the
            // result.
            return readOnlyAttributes.toArray(new String[readOnlyAttributes.size()]);
        }

    }

    @Override
    public IExternalGroup[] listApplicationGroups(IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized(INIT_LOCK) {
            // HashMap iteration order is unspecified, so the returned array is not in any
            // guaranteed order.
            Collection<IExternalGroup> groupValues = applicationGroupMap.values();
            return groupValues.toArray(new IExternalGroup[groupValues.size()]);
        }
    }
    
    /**
     * Rebuilds the map from scratch, so groups that the server no longer reports are dropped.
     */
    private void updateApplicationGroups(List<ExternalGroup> groups) {
        synchronized(INIT_LOCK) {
            this.applicationGroupMap.clear();
            // Later entries with the same name replace earlier ones. For example, groups A
            // (description x) and then A (description y) leave one entry A with description y.
            for (IExternalGroup group : groups) {
                applicationGroupMap.put(group.getName(), group);
            }
        }
    }

    @Override
    public String getGroupDescription(final String groupName, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        initializeIfNecessary(progressMonitor);
        synchronized(INIT_LOCK) {
            IExternalGroup group = applicationGroupMap.get(groupName);
            // Returns null both for an unknown group and for a known group whose description is
            // null.
            return group == null ? null : group.getDescription();
        }
    }

    /**
     * Each mutating or lookup method uses the same pattern: it begins 100 units of work on the
     * caller's monitor, spends 50 on loading the settings and 50 on the service call, and calls
     * done in the finally block. The settings load runs before the try block, so done in the
     * finally block covers only the service call.
     */
    @Override
    public void addExternalUser(final String userId, final String fullName, final String email, final String password, final String[] groups, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        // Settings are loaded first even though this call does not read them. A registry error
        // from the call below triggers a refetch through the overridden callCancelableService.
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.addExternalUser(userId, fullName, email, password, groups);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public void updateExternalUser(final String userId, final String name, final String emailAddress, final String[] groups, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.updateExternalUser(userId, name, emailAddress, groups);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public void addToGroup(final String userId, final String groupName, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.addToGroup(userId, groupName);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }

    }
    
    @Override
    public void removeFromGroup(final String userId, final String groupName, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.removeFromGroup(userId, groupName);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }
    
    @Override
    public boolean isMember(final String userId, final String groupName, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            // The service result is unboxed with booleanValue, so a null Boolean from the service
            // would throw NullPointerException here.
            return callCancelableService(new IServiceRunnable<Boolean>(){
                public Boolean run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return externalUserRegistryService.isMember(userId, groupName);
                }
            }, new SubProgressMonitor(localMonitor, 50)).booleanValue();
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public IExternalUser fetchUser(final String userId, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            FetchUserDTO fetchUserDTO = callCancelableService(new IServiceRunnable<FetchUserDTO>(){
                public FetchUserDTO run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return externalUserRegistryService.fetchUser2(userId);
                }
            }, new SubProgressMonitor(localMonitor, 50));
            IExternalUser user = fetchUserDTO.getExternaluser();
            // The user-specific read-only properties replace the whole cached list, so a later
            // listAllReadOnlyAttributes call returns what this fetch reported rather than the
            // configuration value.
            updateReadOnlyAttributes(fetchUserDTO.getReadOnlyProperties());
            return user;
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public String[] fetchGroupsForUser(final String userId, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            return callCancelableService(new IServiceRunnable<String[]>(){
                public String[] run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return externalUserRegistryService.fetchGroupsForUser(userId);
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public IExternalUser[] findUsersByName(final String name, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            ExternalUsersDTO externalUsersDTO = callCancelableService(new IServiceRunnable<ExternalUsersDTO>(){
                public ExternalUsersDTO run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return externalUserRegistryService.findUsersByName2(name);
                }
            }, new SubProgressMonitor(localMonitor, 50));
            return processExternalUsersDTO(externalUsersDTO);
        } finally {
            localMonitor.done();
        }

    }
    @Override
    public IExternalUser[] findUsersByAnyName(final String name, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            ExternalUsersDTO externalUsersDTO = callCancelableService(new IServiceRunnable<ExternalUsersDTO>(){
                public ExternalUsersDTO run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return externalUserRegistryService.findUsersByAnyName2(name);
                }
            }, new SubProgressMonitor(localMonitor, 50));
            return processExternalUsersDTO(externalUsersDTO);
        } finally {
            localMonitor.done();
        }
    }
    
    private IExternalUser[] processExternalUsersDTO(ExternalUsersDTO externalUsersDTO) {
        List<IExternalUser> externalUsers = externalUsersDTO.getExternalUsers();
        // The limit that came back with these search results overwrites the cached value that
        // getMaxLimitForUserSearchQuery returns.
        updateMaxLimitForUserSearchQuery(externalUsersDTO.getMaxLimitOfReturnedUsers());
        return externalUsers.toArray(new IExternalUser[externalUsers.size()]);
    }

    @Override
    public void changePassword(final String userId, final String oldPassword, final String newPassword, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.changePassword(userId, oldPassword, newPassword);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }

    @Override
    public void resetPassword(final String userId, final String[] emailAddresses, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        // Arguments are validated before any monitor work or server contact. An empty address
        // array passes these checks.
        if (userId == null) {
            throw new IllegalArgumentException("User ID must not be null");
        }
        if (emailAddresses == null) {
            throw new IllegalArgumentException("Email Address must not be null");
        }
        
        IProgressMonitor localMonitor = ClientUtil.beginMonitor(progressMonitor, 100);
        initializeIfNecessary(new SubProgressMonitor(localMonitor, 50));
        try {
            callCancelableService(new IServiceRunnable(){
                public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                    externalUserRegistryService.resetPassword(userId, emailAddresses);
                    return null;
                }
            }, new SubProgressMonitor(localMonitor, 50));
        } finally {
            localMonitor.done();
        }
    }

    /**
     * Every service call in this class goes through this override, including the configuration
     * fetch. When the server reports an unmodifiable or unknown registry, the settings are
     * refetched before the original exception is rethrown. If that refetch itself fails, its
     * exception propagates instead of the original one.
     */
    @Override
    protected <T> T callCancelableService(IServiceRunnable<T> service, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        try {
            return super.callCancelableService(service, progressMonitor);
        } catch (UnmodifiableUserRegistryException e) {
            // The same monitor that the failed call used is passed on to the refetch.
            reinitialize(progressMonitor);
            throw e;
        } catch (UnknownUserRegistryException e) {
            reinitialize(progressMonitor);
            throw e;
        }
    }
    
    /**
     * Called only from processExternalUsersDTO; it takes the lock so the write does not race with
     * the getter or a reset.
     */
    private void updateMaxLimitForUserSearchQuery(int maxLimit) {
        synchronized(INIT_LOCK) {
            maxLimitForUserSearch = maxLimit;
        }
    }

}
