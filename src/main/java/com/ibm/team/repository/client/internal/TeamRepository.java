/*
 * Client-side handle for one repository server: it builds a transport from the repository URI,
 * wraps that transport's remote and REST services in proxies, and creates item, content,
 * contributor and registry managers on top of them. Login goes through login(), which retries
 * internalLogin(). An attempt challenges the login handler, optionally asks the server about
 * version compatibility, applies credentials under a dedicated lock, and fetches the server
 * description to record contributor, root, aliases, EMF packages and server state. Mutable fields
 * share one monitor, and each observable setter swaps its value between acquire() and release()
 * and queues a PropertyChangeEvent carrying the old and new values. Service calls go through
 * callCancelableService, which may first log in again if the retry policy allows it.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ICertificateHandler;
import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContributorManager;
import com.ibm.team.repository.client.IExternalUserRegistryManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ILicenseClient;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.IRetryPolicy;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.ServerStateCheckException;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.ServerVersionCheckException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IContentRestService;
import com.ibm.team.repository.common.internal.IItemRestService;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.model.ServerStateDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.AbstractTeamServer;
import com.ibm.team.repository.common.transport.CancelableCaller;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ICancelableRunnable;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.InsecureProtocolException;
import com.ibm.team.repository.common.transport.TeamServerConfiguration;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.IInternalRawRestServiceClient;
import com.ibm.team.repository.transport.client.IOAuthHandler;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.InvalidUserCredentialsException;
import com.ibm.team.repository.transport.client.RemoteTeamServer;
import com.ibm.team.repository.transport.client.TeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.FeatureNotFoundException;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.xml.sax.SAXParseException;

/**
 * Serves both as the repository handle and as the context handed to service proxies and client
 * libraries; its parent event source is the platform's repository service, passed to super.
 */
public class TeamRepository extends EventSource implements ITeamRepository, IClientLibraryContext {

    private final IItemManager itemManager;
    private IContentManager contentManager;
    private final IContributorManager contributorManager;
    private final IExternalUserRegistryManager externalUserRegistryManager;
    private final IStatistics statistics;

    /**
     * Transport to the server: every service proxy, credential, HTTP proxy and socket timeout
     * setting goes through it, and changeRepositoryURI points it at a new URL without replacing
     * it.
     */
    private ITeamServer teamServer;
    private IRepositoryRemoteService serverRepositoryRemoteService;
    private IQueryService queryService;
    private IExternalUserRegistryService externalRegistryService;
    /**
     * Unlike the four services checked in the constructor, these REST clients are stored without a
     * null check.
     */
    private ITeamRestServiceClient itemRestService;
    private ITeamRawRestServiceClient rawRestService;
    private ITeamRestServiceClient repositoryRestService;
    private ITeamRestServiceClient contentRestService;

    /**
     * Used as an identity set: each participant is stored as both key and value, so two equal but
     * distinct participants are both kept.
     */
    private final Map loginParticipants = new IdentityHashMap();
    /**
     * Cache of client libraries keyed by interface class identity; guarded by its own monitor
     * rather than by lock.
     */
    private final Map clientLibraries = new IdentityHashMap();

    /**
     * Monitor guarding state, error state, identity, alias, login and version fields; callers take
     * it for short reads and swaps.
     */
    private final Object lock = new Object();
    /**
     * Lets only one thread at a time run the credential and describe phase of internalLogin; taken
     * with a polling tryLock so a canceled monitor can end the wait.
     */
    private final Lock loginLock = new ReentrantLock();

    private ILoginHandler2 loginHandler;
    private IContributor loggedInContributor;
    private IRepositoryRoot repositoryRoot;
    private String publicUriRoot;
    /**
     * Holds one of the STATE_ constants. Login moves it from LOGGED_OUT to LOGGING_IN to
     * LOGGED_IN, and logout moves it through LOGGING_OUT back to LOGGED_OUT.
     */
    private int state = STATE_LOGGED_OUT;
    /**
     * ERROR_STATE_AUTH survives login retries and stops callCancelableService from logging in
     * again automatically.
     */
    private int errorState = ERROR_STATE_NONE;
    private Throwable lastError = null;
    private String name = null;
    private UUID id = null;
    private String localRepositoryURI;
    /**
     * Every address this repository answers to: the given and actual URLs, each with and without a
     * trailing slash, the public URI root after login, and any explicitly added aliases.
     */
    private final Collection aliasRepositoryURIs = new HashSet();
    private String userId = null;
    private boolean rememberPassword = false;
    private boolean autoLogin = false;
    /**
     * Whether internalLogin may fall back to an extension-registered login handler when none was
     * registered explicitly.
     */
    private final boolean autoLoginHander;
    private static final int DEFAULT_LOGIN_RETRIES = 3;
    /**
     * Filled lazily by getLoginRetires and then shared by every instance in the class loader.
     */
    private static Integer LOGIN_RETRIES = null;
    private static final String LOGIN_RETRIES_PROPERTY = "com.ibm.team.repository.client.loginRetries"; //$NON-NLS-1$
    /**
     * Model versions the server reported at login, keyed by namespace URI; read by
     * getRemoteVersion.
     */
    private final Map nsURIToVersionMap = new HashMap();

    private String repositoryBuildId;
    private String repositoryVersion;

    /**
     * Either DEBUG_NONE or DEBUG_BLOCKING_SERVICEMETHODS, and changeable only on instances the
     * platform does not manage.
     */
    private int debugMode = DEBUG_NONE;
    /**
     * Static, so it applies to certificate validation in every instance, including ones already
     * built.
     */
    private static boolean acceptAllCertificates = false;
    /**
     * When false, checkServerVersionMatches refuses a server whose compatibility answer has isJTS
     * set to true.
     */
    private boolean mayLogIntoJts = true;

    private ILoginInfo2 loginInfo = null;
    /**
     * Server state id remembered after the first successful login; a later login that reports a
     * different id is rejected.
     */
    private String serverStateId;

    /**
     * Never null: setRetryPolicy replaces null with the default policy.
     */
    private IRetryPolicy retryPolicy;

    // JSON fields from server describing the range of compatible clients.
    private static final String JSON_PROP_COMPATIBLE = "compatible"; //$NON-NLS-1$
    private static final String JSON_PROP_IS_JTS = "isJTS"; //$NON-NLS-1$
    private static final String JSON_PROP_SERVER_VERSION = "serverVersion"; //$NON-NLS-1$
    private static final String JSON_PROP_MESSAGE = "message"; //$NON-NLS-1$
    private static final String JSON_PROP_URI = "uri"; //$NON-NLS-1$
    /**
     * Upgrade link placed in the ServerVersionCheckException thrown when the compatibility request
     * fails authentication.
     */
    private static final String DEFAULT_COMPATIBILITY_URL = "https://galbenia.net/downloads/workflow-management"; //$NON-NLS-1$

    /**
     * System property read through Boolean.getBoolean; when it is "true", version checks are
     * relaxed for the setup command and package compatibility checks are skipped.
     */
    private static final String EXECUTING_REPOTOOLS_SETUP_COMMAND_PROPERTY =
            "com.ibm.team.repository.service.internal.executingRepotoolsSetupCommand"; //$NON-NLS-1$
    /**
     * Set at the start of every login from its skipVersionCheck flag and read through
     * checkCompatibility() while packages are refreshed.
     */
    private boolean checkCompatibility = true;

    /**
     * Fails fast with IllegalArgumentException when the URI yields no transport or when any of the
     * four required services is missing; the message names the URI or the missing service
     * interface.
     */
    TeamRepository(String repositoryURI, boolean autoLoginHandler) {
        super((EventSource) TeamPlatform.getTeamRepositoryService());
        // The certificate validator is created once here, so the highest-priority certificate
        // handler is fixed for the life of this instance.
        teamServer = TeamServerFactory.INSTANCE.newTeamServerFromURL(repositoryURI, getCertificateHandler());
        if (teamServer == null)
        {
            final String errMessage = NLS.bind(Messages.getServerString("TeamRepository.InvalidServerAddress"), repositoryURI); //$NON-NLS-1$
            throw new IllegalArgumentException(errMessage);
        }

        // Must follow the transport's creation, because initialize also aliases the URL the
        // transport reports.
        initialize(repositoryURI);

        // Services are created with empty (anonymous) credentials.
        teamServer.setCredentials("", ""); //$NON-NLS-1$ //$NON-NLS-2$

        // Services are looked up only after the anonymous credentials are in place. Each required
        // one is checked, and a missing one aborts construction.
        serverRepositoryRemoteService =
                (IRepositoryRemoteService) getServiceInterface(IRepositoryRemoteService.class);
        if (serverRepositoryRemoteService == null)
        {
            String errMessage = NLS.bind(Messages.getServerString("TeamRepository.InvalidService"), //$NON-NLS-1$
                    IRepositoryRemoteService.class.getName());
            throw new IllegalArgumentException(errMessage);
        }
        queryService = (IQueryService) getServiceInterface(IQueryService.class);
        if (queryService == null)
        {
            String errMessage = NLS.bind(Messages.getServerString("TeamRepository.InvalidService"), //$NON-NLS-1$
                    IQueryService.class.getName());
            throw new IllegalArgumentException(errMessage);
        }
        externalRegistryService = (IExternalUserRegistryService)
                getServiceInterface(IExternalUserRegistryService.class);
        if (externalRegistryService == null)
        {
            String errMessage = NLS.bind(Messages.getServerString("TeamRepository.InvalidService"), //$NON-NLS-1$
                    IExternalUserRegistryService.class.getName());
            throw new IllegalArgumentException(errMessage);
        }

        // Looked up under IDirectWritingContentService but used as an ITeamContentService by
        // ContentManager.
        ITeamContentService contentService = (ITeamContentService) getServiceInterface(
                IDirectWritingContentService.class);
        if (contentService == null)
        {
            String errMessage = NLS.bind(Messages.getServerString("TeamRepository.InvalidService"), //$NON-NLS-1$
                    IDirectWritingContentService.class.getName());
            throw new IllegalArgumentException(errMessage);
        }

        itemRestService =
                (ITeamRestServiceClient) getServiceInterface(IItemRestService.class);

        contentRestService =
                (ITeamRestServiceClient) getServiceInterface(IContentRestService.class);

        repositoryRestService =
                (ITeamRestServiceClient) getServiceInterface(IRepositoryRestService.class);

        rawRestService =
                (ITeamRawRestServiceClient) getServiceInterface(ITeamRawRestServiceClient.class);

        // Managers are created only after every service field is assigned; ContentManager receives
        // the content service and the content REST client directly.
        contentManager = new ContentManager(this, contentService, contentRestService);
        itemManager = new ItemManager(this);
        contributorManager = new ContributorManager(this);
        statistics = new Statistics(this);
        this.autoLoginHander = autoLoginHandler;
        externalUserRegistryManager = new ExternalUserRegistryManager(this);
        // Starts with the default policy, which callCancelableService consults before every
        // service call.
        this.retryPolicy = IRetryPolicy.DEFAULT;
    }

    /**
     * Records every spelling of the repository address as an alias. For example, a URI u without a
     * trailing slash adds u and u + '/', then the transport's reported URL and its form with the
     * trailing slash toggled; the set drops duplicates. localRepositoryURI is kept only for
     * local:/ URIs and reset to null otherwise, so getRepositoryURI reports it instead of the
     * server URL.
     */
    private void initialize(String repositoryURI) {
        if (repositoryURI.startsWith("local:/")) //$NON-NLS-1$
            localRepositoryURI = repositoryURI;
        else
            localRepositoryURI = null;

        aliasRepositoryURIs.add(repositoryURI);
        if (repositoryURI.endsWith("/")) //$NON-NLS-1$
            aliasRepositoryURIs.add(repositoryURI.substring(0, repositoryURI.length() - 1));
        else
            aliasRepositoryURIs.add(repositoryURI + '/');

        String actualRepositoryURI = teamServer.getRepositoryURL();
        aliasRepositoryURIs.add(actualRepositoryURI);
        if (actualRepositoryURI.endsWith("/")) //$NON-NLS-1$
            aliasRepositoryURIs.add(actualRepositoryURI.substring(0, actualRepositoryURI.length() - 1));
        else
            aliasRepositoryURIs.add(actualRepositoryURI + '/');
    }

    /**
     * Null until a successful login stores the server's repository root.
     */
    public IRepositoryRoot root() {
        synchronized (lock) {
            return repositoryRoot;
        }
    }

    /**
     * Null until login copies it from the server description.
     */
    public String publicUriRoot() {
        synchronized (lock) {
            return publicUriRoot;
        }
    }

    public IContentManager contentManager() {
        return this.contentManager;
    }

    public IItemManager itemManager() {
        return this.itemManager;
    }

    public IContributorManager contributorManager() {
        return this.contributorManager;
    }

    public IExternalUserRegistryManager externalUserRegistryManager()
    {
        return externalUserRegistryManager;
    }

    /**
     * Creates at most one library per interface through the factory registry and caches it. If the
     * factory returns null, null is stored, and the next call asks the factory again because a
     * null lookup looks like a miss. A null interface class is rejected.
     */
    public Object getClientLibrary(Class interfaceClass) {
        if (interfaceClass == null)
            throw new IllegalArgumentException();

        Object clientLibrary = null;
        synchronized (clientLibraries) {
            clientLibrary = clientLibraries.get(interfaceClass);
            if (clientLibrary == null) {
                clientLibrary = ClientLibraryFactoryRegistry.INSTANCE.getClientLibrary(this, interfaceClass);
                clientLibraries.put(interfaceClass, clientLibrary);
            }
        }

        return clientLibrary;
    }

    /**
     * Adapts an older ILoginHandler to ILoginHandler2, so internalLogin deals only with the newer
     * interface.
     */
    public void registerLoginHandler(final ILoginHandler handler) {
        synchronized (lock) {
            this.loginHandler = new LoginHandlerWrapper(handler);
        }
    }

    public void registerLoginHandler(final ILoginHandler2 handler) {
        synchronized (lock) {
            this.loginHandler = handler;
        }
    }

    /**
     * Installs the handler on the raw REST client and, for remote transports, on the transport as
     * well; throws IllegalStateException when no raw REST client was obtained.
     */
    public void registerOAuthHandler(IOAuthHandler handler) {
        if (this.rawRestService == null)
            throw new IllegalStateException("Setting an OAuth handler on a non-existent RawRestServiceClient");

        ((IInternalRawRestServiceClient) rawRestService).setOAuthHandler(handler);
        if (this.teamServer instanceof RemoteTeamServer) {
            ((RemoteTeamServer)teamServer).setOAuthHandler(handler);
        }
    }

    /**
     * Keeps the extension handler with the smallest non-zero priority number, skipping descriptors
     * whose priority is 0 or that have no login handler. Example: priorities 5, 0, 2 in that order
     * register the 5 handler, skip the 0, then replace it with the 2 handler. Each replacement
     * also installs that descriptor's OAuth handler, which may be null.
     */
    public void registerDefaultLoginHandler() {
        LoginHandlerExtensionReader.Descriptor[] loginHandlers = LoginHandlerExtensionReader.INSTANCE.getLoginHandlers();
        int highestPriority = 0;
        for (int i = 0; i < loginHandlers.length; i++) {
            LoginHandlerExtensionReader.Descriptor descriptor = loginHandlers[i];
            ILoginHandler2 loginHandler2 = descriptor.getLoginHandler2();
            IOAuthHandler oauthHandler = descriptor.getOAuthHandler();
            if (loginHandler2 != null) {
                int priority = descriptor.getPriority();
                if (priority != 0) {
                    if (highestPriority == 0 || highestPriority > priority) {
                        highestPriority = priority;
                        synchronized (lock) {
                            registerLoginHandler(loginHandler2);
                            registerOAuthHandler(oauthHandler);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keyed by identity, so adding the same participant twice keeps a single entry.
     */
    public void addLoginParticipant(ILoginParticipant participant) {
        synchronized (lock) {
            this.loginParticipants.put(participant, participant);
        }
    }

    public void removeLoginParticipant(ILoginParticipant participant) {
        synchronized (lock) {
            this.loginParticipants.remove(participant);
        }
    }

    /**
     * Runs the server version check; the overload below can skip it.
     */
    public void login(IProgressMonitor monitor) throws TeamRepositoryException {
        login(monitor, false);
    }

    /**
     * Retries internalLogin up to the configured count, then runs the login participants and reads
     * the repository build id and version. Returns at once when already logged in without an
     * error. Cancellation at any point logs out and rethrows OperationCanceledException.
     */
    public void login(IProgressMonitor monitor, boolean skipVersionCheck) throws TeamRepositoryException {
        // Assigned before the early return, so checkCompatibility() reflects the latest request
        // even when the login is a no-op.
        checkCompatibility = !skipVersionCheck;
        monitor = ClientUtil.beginMonitor(monitor, -1);
        try {
            synchronized (lock) {
                // we are already logged in, perform a no op
                if (state == STATE_LOGGED_IN && errorState == ERROR_STATE_NONE) {
                    return;
                }
            }

            // Moving to LOGGING_IN before any attempt also keeps callCancelableService from
            // starting a nested automatic login during internalLogin's own service calls, since it
            // logs in only from LOGGED_OUT.
            setState(STATE_LOGGING_IN);
            setErrorState(ERROR_STATE_NONE, null);

            final int retires = getLoginRetires();
            // Attempts are numbered from 1. With the default of 3, failures on attempts 1 and 2
            // reset the state and try again, and a failure on attempt 3 is rethrown.
            for (int i = 1; i <= retires; i++) {
                // another caller may have completed the login in the meantime
                synchronized (lock) {
                    if (state == STATE_LOGGED_IN && errorState == ERROR_STATE_NONE)
                        break;
                }
                try {
                    monitor.worked(1);
                    internalLogin(new SubProgressMonitor(monitor, -1), skipVersionCheck);
                    monitor.worked(1);

                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }

                    break;// success
                } catch (VersionMismatchException versionMismatch) {
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    throw versionMismatch;
                } catch (ServerVersionCheckException serverVersionCheck) {
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    throw serverVersionCheck;
                } catch(ServerStateCheckException serverStateCheck)	{
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    throw serverStateCheck;
                } catch (InsecureProtocolException ex) {
                    throw ex;
                } catch (TeamRepositoryException e) {
                    // if we've been canceled, get out of here
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    // out of retries, rethrow the exception
                    if (i == LOGIN_RETRIES) {
                        throw e;
                    }

                    // reset to the initial state; keep a login failure error state
                    setState(STATE_LOGGING_IN);
                    // internalLogin has already logged out, so the state goes back to LOGGING_IN;
                    // an ERROR_STATE_AUTH set by the failed attempt is kept, and any other error
                    // state is cleared.
                    if (getErrorState()!= ERROR_STATE_AUTH) {
                        setErrorState(ERROR_STATE_NONE, null);
                    }
                }
            }

            // ensure we have a license client
            getClientLibrary(ILicenseClient.class);

            // Participants are copied to an array under lock, so a participant may add or remove
            // participants from handleLogin, as the server-state participant does.
            ILoginParticipant[] participants = null;
            synchronized (lock) {
                participants = (ILoginParticipant[])
                        loginParticipants.keySet().toArray(new ILoginParticipant[loginParticipants.size()]);
            }
            for (int i = 0; i < participants.length; i++) {
                final ILoginParticipant participant = participants[i];
                // SafeRunner isolates each participant, and its exceptions are swallowed, so one
                // failing participant neither stops the others nor fails the login.
                SafeRunner.run(new ISafeRunnable() {
                    public void handleException(Throwable exception) {
                        // ignore any exception from login participants
                    }

                    public void run() throws Exception {
                        participant.handleLogin(TeamRepository.this);
                    }
                });
                monitor.worked(1);
                // external calls do not check or respect monitor.isCanceled() so we do
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
            }

            try {
                // When ItemNotFoundException is thrown, the previous build id and version stay in
                // place and the login still succeeds.
                final String repoBuildId = RepositoryUtil.getRepositoryBuildId(this, monitor);
                monitor.worked(1);

                final String repoVersion = RepositoryUtil.getRepositoryVersion(this, monitor);
                synchronized (lock) {
                    repositoryBuildId = repoBuildId;
                    repositoryVersion = repoVersion;
                }
            } catch (ItemNotFoundException e) {
                // build id and version are not available
            }

        } catch (OperationCanceledException e) {
            // Catches cancellation from the attempts, the participants and the version reads;
            // other failures from internalLogin have already logged out there.
            internalLogout();
            throw e;
        } finally {
            monitor.done();
        }
    }

    /**
     * Returns Max number of login Retries. Attempts to get property
     * LOGIN_RETRIES_PROPERTY, if it fails then returns DEFAULT_LOGIN_RETRIES
     */
    private int getLoginRetires() {
        //get the number of retries
        if (LOGIN_RETRIES == null)
            LOGIN_RETRIES = Integer.getInteger(LOGIN_RETRIES_PROPERTY, DEFAULT_LOGIN_RETRIES);

        // Because the value is cached in a static field, the system property is read once, and
        // later changes to it have no effect.
        return LOGIN_RETRIES;
    }

    /**
     * Acts only from LOGGED_IN. The state goes to LOGGING_OUT first, and loggedIn() still returns
     * true then, so participants run before internalLogout closes the connections.
     */
    public void logout() {
        synchronized (lock) {
            if (state != STATE_LOGGED_IN)
                return;
        }

        setState(STATE_LOGGING_OUT);

        ILoginParticipant[] participants = null;
        synchronized (lock) {
            participants = (ILoginParticipant[])
                    loginParticipants.keySet().toArray(new ILoginParticipant[loginParticipants.size()]);
        }
        for (int i = 0; i < participants.length; i++) {
            final ILoginParticipant participant = participants[i];
            SafeRunner.run(new ISafeRunnable() {
                public void handleException(Throwable exception) {
                    // ignore any exception from login participants
                }

                public void run() throws Exception {
                    participant.handleLogout(TeamRepository.this);
                }
            });
        }

        //ensures that connections get closed after we notify login listeners
        internalLogout();
    }

    /**
     * The monitor is only begun and ended; logout itself reports no progress.
     */
    public void logout(IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, 100);
        try {
            logout();
        } finally {
            monitor.done();
        }
    }

    /**
     * LOGGING_OUT counts as logged in, so participants running during logout see an active
     * session.
     */
    public boolean loggedIn() {
        synchronized (lock) {
            return state == STATE_LOGGED_IN || state == STATE_LOGGING_OUT;
        }
    }

    public IContributor loggedInContributor() {
        synchronized (lock) {
            return loggedInContributor;
        }
    }

    /**
     * A local:/ URI given at construction wins over the transport's URL.
     */
    public String getRepositoryURI() {
        return localRepositoryURI == null ? teamServer.getRepositoryURL() : localRepositoryURI;
    }

    /**
     * All observable setters follow this pattern. They return early under lock when nothing
     * changes; otherwise they call acquire(), swap the value under lock, and queue a
     * PropertyChangeEvent with the old and new values, calling release() in finally.
     */
    public void setState(int state) {
        synchronized (lock) {
            if (state == this.state)
                return;
        }

        try {
            acquire();

            int oldState = STATE_LOGGED_OUT;
            synchronized (lock) {
                oldState = this.state;
                this.state = state;
            }

            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", //$NON-NLS-1$
                    this, "state", Integer.valueOf(oldState), Integer.valueOf(this.state))); //$NON-NLS-1$

        } finally {
            release();
        }
    }

    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    public int getErrorState() {
        synchronized (lock) {
            return errorState;
        }
    }

    /**
     * lastError is updated even when the error state code is unchanged, in which case no event is
     * queued.
     */
    public void setErrorState(int errorState, Throwable lastError) {
        synchronized (lock) {
            this.lastError = lastError;
            if (errorState == this.errorState)
                return;
        }

        try {
            acquire();

            int oldState = ERROR_STATE_NONE;
            synchronized (lock) {
                oldState = this.errorState;
                this.errorState = errorState;
            }

            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", //$NON-NLS-1$
                    this, "error_state", Integer.valueOf(oldState), Integer.valueOf(this.errorState))); //$NON-NLS-1$

        } finally {
            release();
        }
    }

    public Throwable getLastError() {
        synchronized (lock) {
            return lastError;
        }
    }

    /**
     * When the current login info holds no password, the flag is forced to true. Example:
     * setSavePassword(false) during a token login stores true, and an event fires only if the flag
     * was false before.
     */
    public void setSavePassword(boolean rememberPassword) {
        synchronized(lock){
            if ((loginInfo != null) && !loginInfo.hasPassword()) {
                // No password available: using other token so force "remember password" to true
                rememberPassword = true;
            }
            if (rememberPassword == this.rememberPassword)
                return;
        }

        try {
            acquire();

            boolean oldRememberPassword = false;
            synchronized (lock) {
                oldRememberPassword = this.rememberPassword;
                this.rememberPassword = rememberPassword;
            }

            queueEvent(new PropertyChangeEvent(this,
                    "com.ibm.team.repository.PropertySet", this, //$NON-NLS-1$
                    "savePassword", //$NON-NLS-1$
                    Boolean.valueOf(oldRememberPassword),
                    Boolean.valueOf(this.rememberPassword)));

        } finally {
            release();
        }
    }

    public boolean getSavePassword() {
        synchronized (lock) {
            return rememberPassword;
        }
    }

    public void setMayLogIntoJts(boolean mayLogIntoJts) {
        synchronized (lock) {
            if (mayLogIntoJts == this.mayLogIntoJts)
                return;
        }

        try {
            acquire();

            boolean oldMayLogIntoJts = false;
            synchronized (lock) {
                oldMayLogIntoJts = this.mayLogIntoJts;
                this.mayLogIntoJts = mayLogIntoJts;
            }

            queueEvent(new PropertyChangeEvent(this,
                    "com.ibm.team.repository.PropertySet", this, //$NON-NLS-1$
                    "mayLogIntoJts", //$NON-NLS-1$
                    Boolean.valueOf(oldMayLogIntoJts),
                    Boolean.valueOf(this.mayLogIntoJts)));

        } finally {
            release();
        }
    }

    public boolean getMayLogIntoJts() {
        synchronized (lock) {
            return mayLogIntoJts;
        }
    }

    public void setAutoLogin(boolean autoLogin) {
        synchronized (lock) {
            if (autoLogin == this.autoLogin)
                return;
        }

        try {
            acquire();

            boolean oldAutoLogin = false;
            synchronized (lock) {
                oldAutoLogin = this.autoLogin;
                this.autoLogin = autoLogin;
            }

            queueEvent(new PropertyChangeEvent(this,
                    "com.ibm.team.repository.PropertySet", this, //$NON-NLS-1$
                    "autoLogin", //$NON-NLS-1$
                    Boolean.valueOf(oldAutoLogin),
                    Boolean.valueOf(this.autoLogin)));

        } finally {
            release();
        }
    }

    public boolean getAutoLogin() {
        synchronized (lock) {
            return autoLogin;
        }
    }

    /**
     * Names that are equal but are distinct String objects also return early, so no event fires
     * for them.
     */
    public void setName(String name) {
        synchronized (lock) {
            if (name == this.name)
                // still do the check for equals incase there is some subtle (meaningless case)
                // below we must have a non null name, and must be different after this case since
                // we know names are not the same
                return;
            if (name != null && name.equals(this.name))
                return;
        }

        try {
            acquire();

            String oldName = null;
            synchronized(lock) {
                oldName = this.name;
                this.name = name;
            }

            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", //$NON-NLS-1$
                    this, "name", oldName, this.name)); //$NON-NLS-1$

        } finally {
            release();
        }
    }

    public String getName() {
        synchronized (lock) {
            return this.name;
        }
    }

    /**
     * Once a repository root is known, only its item id or null is accepted, and any other id
     * throws IllegalArgumentException. When that happens during login, internalLogin reports it as
     * a stale connection id.
     */
    public void setId(UUID id) {
        IRepositoryRoot root = root();
        if (root != null && id != null) {
            if (!id.equals(root.getItemId()))
                throw new IllegalArgumentException();
        }

        synchronized (lock) {
            if (id == this.id)
                // still do the check for equals incase there is some subtle (meaningless case)
                // below we must have a non null id, and must be different after this case since
                // we know ids are not the same
                return;
            if (id != null && id.equals(this.id))
                return;
        }

        try {
            acquire();

            UUID oldId = null;
            synchronized(lock){
                oldId = this.id;
                this.id = id;
            }

            queueEvent(new PropertyChangeEvent(this,
                    "com.ibm.team.repository.PropertySet", this, //$NON-NLS-1$
                    "id", oldId, this.id)); //$NON-NLS-1$

        } finally {
            release();
        }
    }

    public UUID getId() {
        synchronized (lock) {
            return this.id;
        }
    }

    /**
     * Null is rejected. An event fires only when the set actually changes, so adding an existing
     * alias is silent.
     */
    public void addAliasRepositoryURI(String uri) {
        if (uri == null)
            throw new IllegalArgumentException();

        try {
            acquire();

            boolean added = false;
            synchronized (lock) {
                if (!aliasRepositoryURIs.contains(uri)) {
                    aliasRepositoryURIs.add(uri);
                    added = true;
                }
            }

            if (added) {
                queueEvent(new PropertyChangeEvent(this,
                        "com.ibm.team.repository.PropertyAdd", this, //$NON-NLS-1$
                        "aliasRepositoryURIs", null, uri)); //$NON-NLS-1$
            }

        } finally {
            release();
        }
    }

    /**
     * Null is rejected, and removing an unknown alias fires no event.
     */
    public void removeAliasRepositoryURI(String uri) {
        if (uri == null)
            throw new IllegalArgumentException();

        try {
            acquire();

            boolean removed = false;
            synchronized (lock) {
                if (aliasRepositoryURIs.contains(uri)) {
                    aliasRepositoryURIs.remove(uri);
                    removed = true;
                }
            }

            if (removed) {
                queueEvent(new PropertyChangeEvent(this,
                        "com.ibm.team.repository.PropertyRemove", //$NON-NLS-1$
                        this, "aliasRepositoryURIs", uri, null)); //$NON-NLS-1$
            }

        } finally {
            release();
        }
    }

    /**
     * Returns an unmodifiable snapshot; later alias changes do not show up in it.
     */
    public Collection getAliasRepositoryURIs() {
        synchronized (lock) {
            return Collections.unmodifiableCollection(new HashSet(aliasRepositoryURIs));
        }
    }

    /**
     * internalLogout clears userId directly rather than through this setter, so that change queues
     * no event.
     */
    public void setUserId(String userId) {
        synchronized (lock) {
            if (userId == this.userId)
                // still do the check for equals incase there is some subtle (meaningless case)
                // below we must have a non null userId, and must be different after this case since
                // we know userIds are not the same
                return;
            if (userId != null && userId.equals(this.userId))
                return;
        }

        try {
            acquire();

            String oldUserId = null;
            synchronized (lock) {
                oldUserId = this.userId;
                this.userId = userId;
            }

            queueEvent(new PropertyChangeEvent(this,
                    "com.ibm.team.repository.PropertySet", this, //$NON-NLS-1$
                    "userId", oldUserId, this.userId)); //$NON-NLS-1$

        } finally {
            release();
        }
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Stored in milliseconds: 30 seconds becomes 30000. Negative values throw, and 0 is passed
     * through to the transport.
     */
    public void setConnectionTimeout(int timeoutInSeconds) {
        if (timeoutInSeconds < 0)
            throw new IllegalArgumentException();

        TeamServerConfiguration config = teamServer.getConfiguration();
        config.setSocketTimeout(timeoutInSeconds * 1000);

    }

    /**
     * Converts back to whole seconds with truncation: 1500 ms reads as 1, and a zero or negative
     * socket timeout reads as 0.
     */
    public int getConnectionTimeout() {
        int timeout = teamServer.getConfiguration().getSocketTimeout();
        if (timeout <= 0)
            return 0;

        return timeout / 1000;
    }

    public IStatistics statistics() {
        return statistics;
    }

    public ITeamRepository teamRepository() {
        return this;
    }

    /**
     * Wraps the transport's implementation in a proxy chosen by its kind: a structured REST
     * client, a raw REST client, or an ordinary service interface. The raw branch builds a fresh
     * raw client on the transport, and its cast requires a RemoteTeamServer. Returns null when the
     * transport has no such service or the service has no implementation.
     */
    public Object getServiceInterface(Class interfaceClass) {
        ITeamService service = getTeamService(interfaceClass);
        if (service == null)
            return null;

        Object serviceImplementation = service.getImplementation();
        if (serviceImplementation == null)
            return null;

        Object wrappedServiceProxy;
        if (serviceImplementation instanceof ITeamRestServiceClient) {
            wrappedServiceProxy = RestServiceClientProxy.newRestServiceClientProxy(
                    interfaceClass, (ITeamRestServiceClient) serviceImplementation, this);
        } else if (serviceImplementation instanceof ITeamRawRestServiceClient) {
            wrappedServiceProxy = RawRestServiceClientProxy.newRawRestServiceClientProxy(
                    new TeamRawRestServiceClient((RemoteTeamServer) teamServer), this);
        } else {
            wrappedServiceProxy =
                    ServiceInterfaceProxy.newServiceInterfaceProxy(interfaceClass, serviceImplementation, this);
        }

        return wrappedServiceProxy;
    }

    /**
     * Runs a service call under CancelableCaller so the monitor can cancel it. A checked
     * TeamRepositoryException is carried out of the runnable inside a RuntimeException and
     * unwrapped here; other runtime exceptions pass through unchanged.
     */
    public <T> T callCancelableService(final IServiceRunnable<T> runnable, IProgressMonitor monitor)
            throws TeamRepositoryException {
        final Object[] object = new Object[1];

        // log in first if the retry policy allows automatic re-login
        IProgressMonitor progress = ClientUtil.getMonitor(monitor);
        try {
            try {
                // Logs in again only when the policy allows automatic re-login, the repository is
                // fully logged out, and the last failure was not an authentication error. A failed
                // login is swallowed, and the service call goes ahead.
                if (getRetryPolicy().autoReLogin() && getState() == STATE_LOGGED_OUT &&
                        getErrorState() != ERROR_STATE_AUTH) {
                    login(new SubProgressMonitor(progress, -1));
                }
            } catch (TeamRepositoryException e) {
                // ignored, the service call proceeds
            }

            try {
                CancelableCaller.call(new SubProgressMonitor(progress, -1), new ICancelableRunnable() {
                    public void run(IProgressMonitor progressMonitor) throws OperationCanceledException {
                        try {
                            object[0] = runnable.run(progressMonitor);
                        } catch (TeamRepositoryException e) {
                            // cannot throw checked exceptions from cancelable caller
                            throw new RuntimeException(e);
                        }
                    }
                    });
            } catch(RuntimeException e) {
                // Any RuntimeException whose cause is a TeamRepositoryException is unwrapped,
                // including one thrown directly by the runnable.
                Throwable cause = e.getCause();
                if(cause instanceof TeamRepositoryException) {
                    throw (TeamRepositoryException) cause;
                } else {
                    throw e;
                }
            }
        } finally {
            progress.done();
        }
        //noinspection unchecked
        return (T) object[0];
    }

    public IRepositoryRemoteService getServerRepositoryRemoteService()
    {
        return serverRepositoryRemoteService;
    }

    public IQueryService getQueryService()
    {
        return queryService;
    }

    @Deprecated
    public IExternalUserRegistryService getExternalUserRegistryService()
    {
        return externalRegistryService;
    }

    public ITeamRestServiceClient getItemRestService()
    {
        return itemRestService;
    }

    public ITeamRestServiceClient getRepositoryRestService()
    {
        return repositoryRestService;
    }

    public String getLocalVersion(String modelUri) {
        return ComponentRegistry.INSTANCE.getModelVersion(modelUri);
    }

    /**
     * Prefers the version the server reported at login, and falls back to the local model version
     * when none was recorded, for example before login or with compatibility checks turned off.
     */
    public String getRemoteVersion(String nsURI) {
        String version = null;
        synchronized (lock) {
            version = (String) nsURIToVersionMap.get(nsURI);
        }
        if (version == null) {
            version = getLocalVersion(nsURI);
        }
        return version;
    }

    public String getRepositoryBuildId() {
        synchronized (lock) {
            return repositoryBuildId;
        }
    }

    public String getRepositoryVersion() {
        synchronized (lock) {
            return repositoryVersion;
        }
    }

    public int getDebugMode() {
        return this.debugMode;
    }

    /**
     * Allowed only on instances not listed by the platform's repository service, and only for
     * DEBUG_NONE or DEBUG_BLOCKING_SERVICEMETHODS; any other mode throws IllegalArgumentException.
     */
    public void setDebugMode(int mode) {
        ITeamRepository[] managedRepos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        for (int i = 0; i < managedRepos.length; i++) {
            ITeamRepository repository = managedRepos[i];
            if (repository == this) {
                throw new IllegalStateException("Debug settings are only allowed on unmanaged repository instances."); //$NON-NLS-1$
            }
        }

        if (mode != DEBUG_BLOCKING_SERVICEMETHODS && mode != DEBUG_NONE) {
            throw new IllegalArgumentException(String.format("%s is not a valid debug mode.",mode)); //$NON-NLS-1$
        }

        this.debugMode = mode;
    }

    public void setProxy(String host, String type, int port, String userName, String password) {
        this.teamServer.setProxy(host, type, port, userName, password);
    }

    /**
     * Passes a null proxy type to the transport.
     */
    public void setProxy(String host, int port, String userName, String password) {
        setProxy(host, null, port, userName, password);
    }

    /**
     * Performs one login attempt, in a fixed order: the handler is challenged before the version
     * check, credentials reach the transport only once the login lock is held, and LOGGED_IN is
     * set only after the contributor, root, packages and server state are all in place. Any
     * failure logs out and may be replaced by a clearer exception.
     */
    private void internalLogin(IProgressMonitor monitor, boolean skipVersionCheck) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, 100);
        try {
            ILoginHandler2 handler = null;

            synchronized (lock) {
                handler = this.loginHandler;
            }

            // fall back to the registered default login handler if allowed
            if (handler == null && autoLoginHander) {
                registerDefaultLoginHandler();
            }

            // Read again because registerDefaultLoginHandler may have installed a handler. If
            // there is still none, the IllegalStateException is rethrown after logout by the
            // RuntimeException handler below.
            synchronized (lock) {
                handler = this.loginHandler;
            }

            if (handler == null)
                throw new IllegalStateException();

            monitor.worked(10);

            if (monitor.isCanceled())
                throw new OperationCanceledException();

            // A null challenge result is treated as cancellation.
            ILoginInfo2 loginInfo2 = handler.challenge(this);
            if (loginInfo2 == null)
                throw new OperationCanceledException();

            // Runs before this attempt's credentials are applied to the transport, so the
            // compatibility request goes out with whatever credentials the transport already
            // holds.
            if (!skipVersionCheck) {
                checkServerVersionMatches(monitor);
            }
            monitor.worked(10);

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            // Stored before the validity check, so getLoginInfo reflects this attempt even when it
            // is then rejected as invalid.
            loginInfo2.initialize();
            setLoginInfo(loginInfo2);
            if (!loginInfo2.isValidLoginInfo()) {
                throw new OperationCanceledException();
            }

            // do the login one at a time
            boolean wasAcquired = false;
            try {
                // Waits in one-second steps so that a canceled monitor ends the wait. Interruption
                // and cancellation both become OperationCanceledException, and unlock in the
                // finally below runs only after the lock was acquired.
                do {
                    wasAcquired = loginLock.tryLock(1, TimeUnit.SECONDS);
                } while (!wasAcquired && !monitor.isCanceled());
            } catch (InterruptedException e) {
                throw new OperationCanceledException();
            }
            if (!wasAcquired) {
                throw new OperationCanceledException();
            }

            try {
                //If some else login before we get there, just move along
                synchronized (lock) {
                    // After waiting for the lock, another thread may already have finished logging
                    // in; returning here still unlocks in the finally block.
                    if (state == STATE_LOGGED_IN && errorState == ERROR_STATE_NONE)
                        return;
                }

                loginInfo2.handleCredentials(teamServer);
                this.setUserId(teamServer.getUserid());

                // Goes through callCancelableService; because the state is LOGGING_IN, this does
                // not trigger a nested automatic login.
                final ServerDescription serverDescription =
                        callCancelableService(new IServiceRunnable<ServerDescription>() {
                            @Override
                            public ServerDescription run(IProgressMonitor progressMonitor)
                                    throws TeamRepositoryException, OperationCanceledException {
                                return getServerRepositoryRemoteService().describe();
                            }
                        }, new SubProgressMonitor(monitor, 40));

                // Successful login, tell loginInfo that fact
                loginInfo2.successfulLogin();

                this.setUserId(teamServer.getUserid());

                // If an earlier login stored a root whose item id differs from the one just
                // described, setId throws IllegalArgumentException, which the RuntimeException
                // handler below reports as a stale connection id.
                this.setId(serverDescription.getRepositoryRoot().getItemId());

                // Pass the contributor to the client, then pass to the login info to ensure
                // the contributor matches the userId, password we used to log in
                String contributorName = null;
                String contributorUserId = null;
                synchronized (lock) {
                    // The public URI root is aliased with and without its trailing slash, like the
                    // addresses in initialize; a null or empty root adds nothing.
                    publicUriRoot = serverDescription.getPublicUriRoot();
                    if (publicUriRoot != null && publicUriRoot.length() > 0) {
                        aliasRepositoryURIs.add(publicUriRoot);
                        if (publicUriRoot.endsWith("/")) //$NON-NLS-1$
                            aliasRepositoryURIs.add(publicUriRoot.substring(0, publicUriRoot.length() - 1));
                        else
                            aliasRepositoryURIs.add(publicUriRoot + '/');
                    }

                    // Both server items pass through itemManager.applyItemUpdates, and the first
                    // returned element is kept; the contributor's name and user id are read while
                    // still under lock.
                    loggedInContributor = (IContributor) itemManager.applyItemUpdates(
                            Collections.singletonList(serverDescription.getAuthenticatedContributor())).get(0);
                    repositoryRoot = (IRepositoryRoot) itemManager.applyItemUpdates(
                            Collections.singletonList(serverDescription.getRepositoryRoot())).get(0);

                    contributorName = loggedInContributor.getName();
                    contributorUserId = loggedInContributor.getUserId();
                }

                // A rejected user sets ERROR_STATE_AUTH before throwing, and the catch below logs
                // out and rethrows.
                if (!loginInfo2.validateLoggedInUser(contributorName, contributorUserId)) {
                    LoginFailureException exception =
                            new LoginFailureException(NLS.bind(
                                    Messages.getServerString("TeamRepository.UnknownUser"), //$NON-NLS-1$
                                    getUserId()), null);
                    setErrorState(ERROR_STATE_AUTH, exception);
                    throw exception;
                }

                // take the contributor's userId when none is set or it differs only in case
                if (userId == null || userId.isEmpty() || userId.equalsIgnoreCase(contributorUserId)) {
                    // Example: a stored user id "ADMIN" with contributor user id "admin" becomes
                    // "admin", while an id that differs in more than case is left as it was.
                    setUserId(contributorUserId);
                }

                setLoginInfo(loginInfo2);

                monitor.worked(10);

                // external calls do not check or respect monitor.isCanceled() so we do
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }

                // Packages are refreshed and the server state is checked before the state changes,
                // so a model mismatch or a server state mismatch fails the login.
                final List packageDescriptions = serverDescription.getPackageDescriptions();
                refreshPackages(packageDescriptions, new SubProgressMonitor(monitor, 20));

                checkServerState(serverDescription);

                // if we have a contributor we are logged in
                boolean loggedIn = false;
                synchronized (lock) {
                    loggedIn = loggedInContributor != null;
                }
                if (loggedIn) {
                    setState(STATE_LOGGED_IN);
                    setErrorState(ERROR_STATE_NONE, null);
                }

            } finally {
                loginLock.unlock();
            }

        } catch(TeamRepositoryException e) {
            internalLogout();
            Throwable rootCause;
            // break down the kinds of exceptions we think we care about here
            rootCause = getRootCause(e);
            // The checks form one chain, so ERROR_STATE_AUTH is set only when the root cause is
            // neither a parse error nor a missing feature.
            if (rootCause instanceof SAXParseException) {
                e = new TeamRepositoryException(e.getOrigin(),
                        Messages.getClientString("TeamRepository.UriParsingError"), e); //$NON-NLS-1$
            }
            else if (rootCause instanceof FeatureNotFoundException) {
                // Only a missing feature on a ServerDescription is reported as a login version
                // mismatch; for any other object the original exception is kept.
                EObject object = ((FeatureNotFoundException) rootCause).getObject();
                if (object instanceof ServerDescription) {
                    e = new TeamRepositoryException(e.getOrigin(),
                            Messages.getClientString("TeamRepository.LoginVersionMismatch"), e); //$NON-NLS-1$
                }
            } else if (e instanceof SavedPasswordNotObtainedException ||
                    e instanceof InvalidUserCredentialsException) {
                setErrorState(ERROR_STATE_AUTH, e);
            }
            throw e;
        } catch (RuntimeException e) {
            internalLogout();
            if (e instanceof IllegalArgumentException) {
                // an illegal argument here points to a stale connection id
                throw new TeamRepositoryException(
                        Messages.getClientString("TeamRepository.StaleConnectionId"), e); //$NON-NLS-1$
            }
            // Other runtime exceptions, including OperationCanceledException and the
            // IllegalStateException for a missing handler, propagate unchanged after logout.
            throw e;
        }
        finally {
            monitor.done();
        }
    }

    /**
     * Appends the compatibility query directly to the repository URL, turning spaces in the client
     * version into '+'; for example, version "A B" is sent as clientVersion=A+B. A URI that cannot
     * be parsed becomes a TeamRepositoryException naming the URL root.
     */
    private ITeamRawRestServiceClient.IRawRestClientConnection buildConnection(String clientVersionString) throws TeamRepositoryException {
        // Now get the compatibility information
        String uriRoot = this.teamServer.getRepositoryURL();
        String uriString = uriRoot + "versionCompatibility?clientVersion=" + clientVersionString.replace(' ', '+');    //$NON-NLS-1$

        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            String pattern = Messages.getClientString("TeamRepository.InvalidVersionCompatibilityUri"); //$NON-NLS-1$
            String message = NLS.bind(pattern, uriRoot, e.getMessage());
            throw new TeamRepositoryException(message);
        }

        return getRawRestServiceClient().getConnection(uri);
    }

    /**
     * Performs the GET and parses the body as UTF-8 JSON. An authentication failure is reported as
     * a version check failure pointing to the default compatibility link. HTTP 404 means the
     * server has no compatibility service and gives a ConnectionException, and any other non-200
     * status gives a TeamRepositoryException such as "500 Internal Server Error". Once the GET has
     * returned, the response stream is closed whatever happens.
     */
    private JSONObject fetchClientVersionJSONObject(ITeamRawRestServiceClient.IRawRestClientConnection connection, String clientVersionString, IProgressMonitor monitor) throws TeamRepositoryException {
        JSONObject object;
        ITeamRawRestServiceClient.IRawRestClientConnection.Response resp = null;

        try {
            resp = connection.doGet();
        } catch (InsecureProtocolException ex) {
            throw ex;
        } catch (AuthenticationException e) {
            // report authentication problems as a version check failure
            String message = Messages.getClientString("TeamRepository.ServerAuthenticationException"); //$NON-NLS-1$
            throw new ServerVersionCheckException(message, DEFAULT_COMPATIBILITY_URL, "", clientVersionString, this, e); //$NON-NLS-1$
        }

        try {
            if(monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            int statusCode = resp.getStatusCode();
            if(monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            if (statusCode != HttpURLConnection.HTTP_OK) {
                //404 is Not found
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    String message = NLS.bind(Messages.getClientString("TeamRepository.ServerHasNoCompatibilityService"), //$NON-NLS-1$
                            this.teamServer.getRepositoryURL());
                    throw new ConnectionException(message);
                } else {
                    String errorMessage = Integer.toString(resp.getStatusCode());
                    if (resp.getStatusText() != null) {
                        errorMessage += " " + resp.getStatusText(); //$NON-NLS-1$
                    }
                    String pattern = Messages.getClientString("TeamRepository.ErrorInvokingVersionCompatibilityService"); //$NON-NLS-1$
                    String message = NLS.bind(pattern, errorMessage);
                    throw new TeamRepositoryException(message);
                }
            }
            Reader responseReader;
            try {
                responseReader = new InputStreamReader(resp.getResponseStream(), "UTF-8");   //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new TeamRepositoryException("UTF-8 encoding is not supported"); //$NON-NLS-1$
            }

            if(monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            try {
                object = JSONObject.parse(responseReader);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        } finally {
            try {
                InputStream responseStream = resp.getResponseStream();
                if(responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException ignored) {
                ;
            }
        }
        return object;
    }

    /**
     * Asks the server whether this client version is compatible. The isJTS refusal is checked
     * first, then the compatible flag. An incompatible answer passes only for the setup command
     * with a close major version; otherwise the response must carry uri, message and serverVersion
     * to build the ServerVersionCheckException.
     */
    private void checkServerVersionMatches(IProgressMonitor monitor) throws TeamRepositoryException {
        final String clientVersionString = getClientVersionString();
        if (clientVersionString == null)
            throw new TeamRepositoryException("Badly configured client.  Missing a foundation component tag."); //$NON-NLS-1$

        final ITeamRawRestServiceClient.IRawRestClientConnection connection = buildConnection(clientVersionString);
        IServiceRunnable<JSONObject> r = new IServiceRunnable<JSONObject>() {
            public JSONObject run(IProgressMonitor mon) throws TeamRepositoryException {
                return fetchClientVersionJSONObject(connection, clientVersionString, mon);
            }
        };

        // Runs through callCancelableService while the state is LOGGING_IN, so it does not trigger
        // an automatic login.
        JSONObject responseObject = callCancelableService(r, monitor);
        if(!this.mayLogIntoJts) {
            // A missing isJTS field counts as not JTS.
            Boolean isJTS = (Boolean) responseObject.get(JSON_PROP_IS_JTS);
            if (isJTS != null && isJTS ) {
                String message = Messages.getClientString("TeamRepository.ClientNotAllowedToConnectToJTS"); //$NON-NLS-1$
                throw new TeamRepositoryException(message);
            }
        }
        // A response without the compatible flag is treated as invalid rather than as compatible.
        Boolean compatible = (Boolean) responseObject.get(JSON_PROP_COMPATIBLE);
        if (compatible == null) {
            String message = Messages.getClientString("TeamRepository.InvalidResonseInvokingVersionCompatibilityService"); //$NON-NLS-1$
            throw new TeamRepositoryException(message);
        }
        if (!compatible) {
            String serverVersion = (String) responseObject.get(JSON_PROP_SERVER_VERSION);
            if (!serverVersionCompatibleForSetup(clientVersionString, serverVersion)) {
                String upgradeURI = (String)responseObject.get(JSON_PROP_URI);
                String upgradeMessage = (String)responseObject.get(JSON_PROP_MESSAGE);
                if (upgradeURI == null || upgradeMessage == null || serverVersion == null) {
                    String message = Messages.getClientString("TeamRepository.InvalidResonseInvokingVersionCompatibilityService"); //$NON-NLS-1$
                    throw new TeamRepositoryException(message);
                }
                throw new ServerVersionCheckException(upgradeMessage, upgradeURI, serverVersion, clientVersionString, this);
            }
        }
    }

    private String getClientVersionString() {
        return ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityVersion();
    }

    /**
     * Setup tools may access a server whose compatibility version doesn't exactly
     * match the client's, as long as the major versions are close enough.
     */
    private boolean serverVersionCompatibleForSetup(String clientVersionString, String serverVersionString) {
        // Outside the setup command this never relaxes the check.
        if (!isExecutingRepotoolsSetupCommand()) {
            return false;
        }

        if(serverVersionString == null || serverVersionString.isEmpty()) {
            return false;
        }

        // Only the first dot-separated field is compared. Example: client "7.0.2" with server
        // "6.0.6" compares majors 7 and 6 and passes, while server "5.0" fails, as does a
        // non-numeric first field.
        String[] clientFields = clientVersionString.split("\\.");   //$NON-NLS-1$
        String[] serverFields = serverVersionString.split("\\.");   //$NON-NLS-1$

        try {
            int clientMajorVersion = Integer.parseInt(clientFields[0]);
            int serverMajorVersion = Integer.parseInt(serverFields[0]);

            // We should allow repotools > debug setup to access servers with the same or
            // the prior major version changes (e.g. 3.x and 2.x are allowed by
            // debug setup, but 3.x and 1.x are not).
            if (!(serverMajorVersion == clientMajorVersion || serverMajorVersion == clientMajorVersion - 1)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    private boolean isExecutingRepotoolsSetupCommand() {
        return Boolean.getBoolean(EXECUTING_REPOTOOLS_SETUP_COMMAND_PROPERTY);
    }

    /**
     * Follows getCause to the innermost throwable, and returns e itself when it has no cause.
     */
    private Throwable getRootCause(TeamRepositoryException e) {
        Throwable th = e;
        while (th.getCause() != null) {
            th = th.getCause();
        }
        return th;
    }

    /**
     * Clears only the contributor and user id; repositoryRoot, id and loginInfo keep their values
     * for the next login.
     */
    private void internalLogout() {
        synchronized (lock) {
            loggedInContributor = null;
            userId = null;
        }

        setState(STATE_LOGGED_OUT);
        //ensures that connections get closed after we notify login listeners
        teamServer.closeConnections();
    }

    private ITeamService getTeamService(Class serviceInterface) {
        ITeamService result = teamServer.getService(serviceInterface);
        if (teamServer.isLocal())
            return result;

        return result;
    }

    /**
     * Sorts the server's packages into those already in the EMF registry and unknown ones. Known
     * packages are registered as remote models and, when compatibility checking is on, have their
     * remote version recorded. Unknown ones are fetched and registered afterwards.
     */
    private void refreshPackages(List packageDescriptions, IProgressMonitor monitor) throws TeamRepositoryException {
        Set unknownPackageURIs = new HashSet();
        synchronized (lock) {
            for (Iterator i = packageDescriptions.iterator(); i.hasNext();) {
                PackageDescription description = (PackageDescription) i.next();
                if (!isPackageRegistered(description.getNsURI())) {
                    unknownPackageURIs.add(description.getNsURI());
                } else {
                    String nsURI = description.getNsURI();
                    if (nsURI == null)
                        continue;

                    ComponentRegistry.INSTANCE.registerRemoteModel(null, null, null, nsURI);

                    // Remote versions are recorded and compared only when compatibility checking
                    // is on; otherwise getRemoteVersion falls back to local versions.
                    if(checkCompatibility()) {
                        String remoteVersion = description.getVersion();
                        if (remoteVersion == null)
                            continue;

                        nsURIToVersionMap.put(nsURI, remoteVersion);

                        Object object = EPackage.Registry.INSTANCE.get(nsURI);
                        // Only the core repository package is compared, and its component's model
                        // descriptor decides whether the local and remote versions match.
                        if (object == RepositoryPackage.eINSTANCE) {
                            IComponentElementDescriptor componentElementDescriptor =
                                    ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(nsURI);
                            IModelElementDescriptor modelElementDescriptor = componentElementDescriptor.getModelElementDescriptor();

                            String localVersion = getLocalVersion(nsURI);
                            if (!modelElementDescriptor.isClientAndServerCompatible(localVersion, remoteVersion)) {
                                String message = NLS
                                        .bind(
                                        Messages
                                                .getServerString("TeamRepository.VersionMismatch"), nsURI, new Object[] { remoteVersion, localVersion }); //$NON-NLS-1$
                                // A plain TeamRepositoryException, not one of the types login()
                                // refuses to retry, so a mismatch is retried like other failures.
                                throw new TeamRepositoryException(this, message);
                            }
                        }
                    }
                }
            }
        }

        // Unknown packages are fetched in one server call after the lock is released, and each is
        // registered under the namespace URI it declares.
        if (!unknownPackageURIs.isEmpty()) {
            EPackage[] newPackages = getPackages((String[]) unknownPackageURIs
                    .toArray(new String[unknownPackageURIs.size()]), monitor);
            for (int i = 0; i < newPackages.length; i++) {
                registerPackage(newPackages[i].getNsURI(), newPackages[i]);
            }
        }
    }

    /**
     * Fetches serialized packages for the given namespace URIs and turns each string into an
     * EPackage; an IOException while loading one fails the whole call with a
     * TeamRepositoryException carrying its message.
     */
    private EPackage[] getPackages(final String[] nsURIs, IProgressMonitor monitor) throws TeamRepositoryException {
        String[] packageContents = callCancelableService(new IServiceRunnable<String[]>() {
            public String[] run(IProgressMonitor progressMonitor) throws TeamRepositoryException, OperationCanceledException {
                return getServerRepositoryRemoteService().fetchDynamicPackages(nsURIs);
            }
        }, monitor);

        EPackage[] dynamicPackages = new EPackage[packageContents.length];
        for (int i = 0; i < packageContents.length; i++) {
            try {
                dynamicPackages[i] = demarshal(packageContents[i]);
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages
                        .getServerString("TeamRepository.PackageRetrievalError"), //$NON-NLS-1$
                        EPackage.class.getName(), new Object[] { e.getMessage() }), e);
            }
        }
        return dynamicPackages;
    }

    /**
     * Loads the UTF-8 bytes of an XMI string into a fresh resource and returns its first root
     * object as the package.
     */
    private EPackage demarshal(String packageContents) throws IOException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(packageContents
                .getBytes(HttpUtil.CharsetEncoding.UTF8.toString()));
        Resource resource = new XMIResourceFactoryImpl().createResource(org.eclipse.emf.common.util.URI
                .createURI("")); //$NON-NLS-1$
        resource.load(inputStream, new HashMap());

        // the first content element is the package
        return (EPackage) resource.getContents().get(0);
    }

    private boolean isPackageRegistered(String nsURI) {
        return EPackage.Registry.INSTANCE.containsKey(nsURI);
    }

    /**
     * An existing registration under the package's own namespace URI is never replaced.
     */
    private void registerPackage(String nsURI, EPackage ePackage) {
        if (!isPackageRegistered(ePackage.getNsURI())) {
            EPackage.Registry.INSTANCE.put(nsURI, ePackage);
        }
    }

    /**
     * Generates a certificate handler which will use the certificate handler extension points present
     * in the platform.
     */
    private ICertificateValidator getCertificateHandler() {
        // The handler is looked up once, when the validator is created.
        final ICertificateHandler handler = CertificateHandlerExtensionReader.INSTANCE.getHighestPriorityHandler();
        return new ICertificateValidator() {

            public Trust validate(X509Certificate certificate, CertificateException problem) {
                // Checked on every validation, so changing the static flag affects connections of
                // all instances.
                if (acceptAllCertificates)
                    return Trust.ACCEPT_CONNECTION;

                // With no handler installed, every certificate problem is rejected.
                if (handler == null)
                    return Trust.REJECT;

                ICertificateHandler.Trust result = handler.evaluate(TeamRepository.this, certificate, problem);
                // The handler's trust value is mapped by constant name, so both enums must share
                // names; valueOf throws IllegalArgumentException otherwise.
                return Trust.valueOf(result.name());
            }

        };
    }

    public static void setAcceptAllCertificates(boolean acceptAll) {
        acceptAllCertificates = acceptAll;
    }

    private static final String FORM_AUTH_USER_FIELD = "j_username";
    private static final String FORM_AUTH_PASSWORD_FIELD = "j_password";
    private static final String UTF8_CHARSET_NAME = "UTF-8";

    /**
     * Posts the transport's HTTP credentials as a URL-encoded form body and then connects.
     * Encoding keeps the body unambiguous: a user "a&b c" is written as j_username=a%26b+c. The
     * caller must enable output on the connection, since getOutputStream requires it, and the
     * transport must be a RemoteTeamServer. The stream is closed before connect() is called.
     */
    public void formBasedAuthenticate(HttpURLConnection authConnection) throws IOException {
        OutputStream stream = authConnection.getOutputStream();
        try {
            String[] creds = ((RemoteTeamServer)teamServer).getHttpCredentials();
            StringBuilder content = new StringBuilder();

            content.append(FORM_AUTH_USER_FIELD);
            content.append('=');
            content.append(URLEncoder.encode(creds[0], UTF8_CHARSET_NAME));

            content.append('&');

            content.append(FORM_AUTH_PASSWORD_FIELD);
            content.append('=');
            content.append(URLEncoder.encode(creds[1], UTF8_CHARSET_NAME));

            stream.write(content.toString().getBytes(UTF8_CHARSET_NAME));
        }
        finally {
            stream.close();
        }

        authConnection.connect();
    }

    public X509Certificate[] getServerCertificatePath() {
        return teamServer.getServerCertificatePath();
    }

    public ITeamRawRestServiceClient getRawRestServiceClient() {
        return rawRestService;
    }

    public ILoginInfo2 getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(ILoginInfo2 loginInfo) {
        synchronized(lock) {
            this.loginInfo = loginInfo;
        }
    }

    /**
     * Example: a current URL ending in "/ccm/" and a new URI ending in "/ccm" are equal after
     * normalization, so nothing happens. Otherwise the transport is retargeted, initialize adds
     * the new aliases without removing the old ones, a "uri" event is queued, and the session is
     * logged out.
     */
    public void changeRepositoryURI(String newURI) {
        // make sure we end the uri in a '/'
        if (!newURI.endsWith("/")) //$NON-NLS-1$
            newURI = newURI + '/';

        synchronized (lock) {
            String currentURI = teamServer.getRepositoryURL();
            if (currentURI.equals(newURI))
                return;
        }

        try {
            acquire();

            String oldURI = null;
            synchronized (lock) {
                oldURI = teamServer.getRepositoryURL();
                ((AbstractTeamServer) teamServer).setRepositoryURL(newURI);
                // Also resets localRepositoryURI, so a non-local new URI makes getRepositoryURI
                // report the transport URL.
                initialize(newURI);
            }

            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", //$NON-NLS-1$
                    this, "uri", oldURI, newURI)); //$NON-NLS-1$
        } finally {
            release();
        }

        // since previously logged in with the old repository URI
        internalLogout();


    }

    /**
     * A missing state id is replaced by a fixed fallback string, so servers that report none
     * compare equal across logins. On the first login no id is stored yet, so a one-shot
     * participant is added that stores the id when login() runs participants and then removes
     * itself. A later login reporting a different id throws ServerStateCheckException, which
     * login() does not retry.
     */
    private void checkServerState(ServerDescription serverDescription) throws ServerStateCheckException {
        final ServerStateDTO serverState = serverDescription.getServerState();
        final String newServerStateId = serverState.getServerStateId() != null ?
                                                serverState.getServerStateId() : "Sentinel-Server-State"; // fallback when no state id is reported

        synchronized (lock) {
            // Runs under lock; the one-shot participant re-enters the same monitor when it stores
            // the id, which Java's reentrant monitors allow.
            if (serverStateId != null && !serverStateId.equals(newServerStateId)) {
                final String reason = serverState.getLastStateChangeMessage();
                final String message = NLS.bind(Messages.getClientString("TeamRepository.ServerStateMismatch"),reason); //$NON-NLS-1$
                throw new ServerStateCheckException(this, message, reason);
            }
            // If this is the first time we detect a server state, remember it to verify later logins
            addLoginParticipant(new ITeamRepository.ILoginParticipant() {
                @Override
                public void handleLogin(ITeamRepository repository) {
                    synchronized (lock) {
                        TeamRepository.this.serverStateId = newServerStateId;
                        removeLoginParticipant(this);
                    }
                }
                @Override
                public void handleLogout(ITeamRepository repository) {
                    // Nothing to do
                }
            });
        }
    }

    @Override
    public IRetryPolicy getRetryPolicy() {
        synchronized (lock) {
            return retryPolicy;
        }
    }

    /**
     * Null installs the default policy; the previous policy is returned so callers can restore it.
     */
    @Override
    public IRetryPolicy setRetryPolicy(IRetryPolicy policy) {
        if (policy == null)
            policy = IRetryPolicy.DEFAULT;

        IRetryPolicy oldPolicy;
        synchronized (lock) {
            oldPolicy = retryPolicy;
            retryPolicy = policy;
        }

        return oldPolicy;
    }

    /**
     * Returns false when the latest login asked to skip the version check or the setup-command
     * property is set; refreshPackages then neither records remote versions nor compares the core
     * package.
     */
    public boolean checkCompatibility() {
        if(!checkCompatibility || isExecutingRepotoolsSetupCommand()) {
            return false;
        }
        return true;
    }

}
