package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.transport.client.IOAuthHandler;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A team repository holds a number of repository items. It provides access to client libraries,
 * which may be used in order to obtain a copy of repository data or execute operations
 * on repository data.
 * 
 * <P>
 * A team repository instance represents a login session with a particular Jazz Team server. It has the following lifecycle:
 * 
 * <UL><LI> An instance is obtained with either {@link ITeamRepositoryService#getTeamRepository(String)} or {@link ITeamRepositoryService#createTeamRepository(String, String, boolean)}. Login
 *               impact: None </LI>
 *         <LI>The repository instance will have no logged in user identity ({@link #getUserId()} returns <code>null</code>).</LI>
 *         <LI>Optional: Login parameters ({@link IProgressMonitor}, 
 *                 {@link #getUserId()}, {@link #setUserId(String)}) are set.
 *         <LI>A repository instance is logged into with a user identity. Either:
 *               <UL><LI>By invoking {@link #login(IProgressMonitor)}.</LI>
 *                    <LI>An {@link ILoginHandler} is registered. When required by the system the handler will be used to challenge
 *                           the stored credentials.</LI>
 *                    <LI>The repository is used programmatically. The first request causes the login.</LI>
 *               </UL>
 *         </LI>
 *         <LI>The repository instance may be logged out by invocting {@link #logout()}</LI>
 *   </UL>
 * </P>
 * A repository instance remembers all login parameters until it is logged out. This behaviour can be
 * modified by setting the auto-login property provided by the service.
 * <p><strong>Note:</strong> Make sure that repository API calls that may display a login handler are <em>not</em>
 *      on a passed in or passed out UI object. A call like <code>team.getRepositoryItemService().getSharedItems(...)</code>
 *      <strong>will</strong> cause and invisible login handler to be shown if there is no logged in user.
 *  </p>
 * @see ITeamRepositoryService
 */
public interface ITeamRepository extends IEventSource {

    /**
     * Listeners and getPropertyValue see the string value, not the field name. These are
     * compile-time constants, so their strings are copied into calling classes; changing one
     * requires those callers to be recompiled.
     */
    public static final String STATE = "state";                             // Property key //$NON-NLS-1$
    public static final String ERROR_STATE = "error_state";                     // Property key //$NON-NLS-1$
    public static final String URI_2 = "uri";                             // Property key //$NON-NLS-1$
    public static final String NAME = "name";                                 // Property key //$NON-NLS-1$
    public static final String ID = "id";                                     // Property key //$NON-NLS-1$
    public static final String ALIAS_REPOSITORY_URIS = "aliasRepositoryURIs"; // Property key //$NON-NLS-1$
    public static final String SAVE_PASSWORD = "savePassword";                 // Property key //$NON-NLS-1$
    public static final String AUTO_LOGIN = "autoLogin";               // Property key //$NON-NLS-1$
    /**
     * USERID may be unset before login; per setUserId, a null user id lets the login methods
     * accept any user id.
     */
    public static final String USERID = "userId";                               // Property key //$NON-NLS-1$
    public static final String MAY_LOG_INTO_JTS = "mayLogIntoJts";            // Property key //$NON-NLS-1$
    /**
     * Unique state value for each repository state.
     * {@link IEvent#PROPERTY_CHANGED} is sent when the state changes.
     * Values are determined by <code>getPropertyValue("state")</code>.
     * @see #STATE_LOGGING_IN
     * @see #STATE_LOGGED_IN
     * @see #STATE_LOGGING_OUT
     * @see #STATE_LOGGED_OUT
     */
    public static final int STATE_LOGGING_IN = 0;  // A login request is in progress
    /**
     * The four state values must stay distinct, because getState reports exactly one of them and
     * the STATE property carries the same number.
     */
    public static final int STATE_LOGGED_IN = 1;   // The repository is logged in.
    public static final int STATE_LOGGING_OUT = 2; // A logout request is in progress
    public static final int STATE_LOGGED_OUT = 3;  // The repository is logged out, make sure that required properties are set.

    /**
     * Unique error state value for each state type. {@link IEvent#PROPERTY_CHANGED} is sent when the error
     * state changes.
     * Values are determined by <code>getPropertyValue("error_state")</code>.
     * @see #ERROR_STATE_NONE
     * @see #ERROR_STATE_IO
     * @see #ERROR_STATE_AUTH
     */
    public static final int ERROR_STATE_NONE = 0; // No error. For STATE_LOGGING_IN, this happens when a successful login is on its way.
    /**
     * ERROR_STATE_IO and ERROR_STATE_AUTH separate an I/O failure from an authentication failure
     * during a requested login. getLastError holds the matching exception until the next login
     * call.
     */
    public static final int ERROR_STATE_IO = 1;   // A IO error occurred during a requested login
    public static final int ERROR_STATE_AUTH = 2; // An authentication exception occurred during a requested login

    /**
     * Default debug mode. External components set debug mode to obtain
     * the associated client behaviour and fine coarseness in 
     * logging.
     * @see #setDebugMode(int)
    */
    public static final int DEBUG_NONE = 0;  
    
    /**
     * The debug mode which forces that all expensive service methods can only be 
     * run using a blocking fetch in order to maximize data availability. This can
     * be activated with <code>ITeamRepository.setDebugMode</code>.
     */
    public static final int DEBUG_BLOCKING_SERVICEMETHODS = 1;

    /**
     * Gets the repository root item for this team repository.
     * The team's namespace is rooted here. 
     * <P>
     * Note: Use of this method implies that the repository may be 
     * contacted immediately. Always check for <code>LOGGED_IN</code>
     * state before calling this method.
     * @return the root item, or <code>null</code> if access fails.
     */
    public IRepositoryRoot root();
   
    /**
     * Gets the public uri root for the repository:
     * <pre>
     *    http://&lt;host&gt;:&lt;port&gt;/&lt;webContext&gt;/v&lt;version&gt;/&lt;root name&lt;
     * </pre>
     * @return the uri root name.
     */
    public String publicUriRoot();
    
    /**
     * Access the content manager for the repository.
     * <strong>Note:</strong> External clients should obtain the content manager from
     * the module's <code>getClientLibrary()</code> method.
     * @return the content manager
     */
    public IContentManager contentManager();
    
    /**
     * Access the item manager for the repository.
     * <strong>Note:</strong> External clients should obtain the item manager from
     * the module's <code>getClientLibrary()</code> method.
     * @return the item manager.
     */
    public IItemManager itemManager();
    
    /**
     * Access the contributor manager for the repository.
     * <strong>Note:</strong> External clients should obtain the contributor manager from
     * the contributor module's <code>getClientLibrary()</code> method.
     * @return the contributor manager.
     */
    public IContributorManager contributorManager();
    
    /**
     * Access the external user registry manager for the repository.
     * <strong>Note:</strong> External clients should obtain the external user manager from
     * the contributor module's <code>getClientLibrary()</code> method.
     * @return the external user registry manager.
     */
    public IExternalUserRegistryManager externalUserRegistryManager();
    
    /**
     * Gets the client library appropriate for the supplied namespace type. <strong>Note:</strong>
     * It is likely to cause an assertion if <code>namespaceType</code> refers to a client library that
     * is not explicitly connected to the repository.
     * @param namespaceType the namespace type of the client library.
     * @return the client library or <code>null</code> if the library does not exist.
     */
    public Object getClientLibrary(Class namespaceType);
    
    
    /**
     * Handler that supplies login credentials when the repository challenges for them.
     */
    public interface ILoginHandler {
        
        /**
         * Gets called by the repository if it needs non-stored login information
         * @param repository the repository 
         * @return the login information or <code>null</code> if the user cancelled the operation
         */
        public ILoginHandler.ILoginInfo challenge(ITeamRepository repository);
        /**
         * Login credentials returned from a challenge.
         */
        public interface ILoginInfo {
            /**
             * Get the associated user ID for this info object.
             * @return the associated user ID.
             */
            public String getUserId();
            
            /**
             * Get the associated password for this info object.
             * @return the associated password.
             */
            public String getPassword();
        }
    }

	/**
	 * Interface for a login participant.
	 */
	public interface ILoginParticipant {
		/**
		 * Invoked on successful logins so that this participant can prepare for using the repository.  Do not call this method directly but instead use the 
		 * methods available on {@link ITeamRepository} to register a login participant and expect this method to be called on it by the 
		 * login mechanism as necessary and while it is registered.
		 * @param teamRepository the team repository that the user has just logged in for.
		 */
		void handleLogin(ITeamRepository teamRepository);
		/**
		 * Invoked on logouts so that this participant can clean up any resources used in conjunction with the repository.  Do not call this method directly but instead use the 
		 * methods available on {@link ITeamRepository} to register a login participant and expect this method to be called on it by the 
		 * login mechanism as necessary and while it is registered.
		 * @param teamRepository the team repository that the user has just logged out of.
		 */
		void handleLogout(ITeamRepository teamRepository);
	}
	
    /**
     * Register to be called back for purposes of login challenges.
     * @param handler the handler for the repository (may be null)
     */
    public void registerLoginHandler(ILoginHandler handler);
    
    /**
     * Register to be called back for purposes of login challenges.
     * @param handler the handler for the repository (may be null)
     */
    public void registerLoginHandler(ILoginHandler2 handler);
    
    /**
     * Register to be called back for purposes of OAuth login challenges.
     * @param handler the handler for the repository (may be null)
     */
    public void registerOAuthHandler(IOAuthHandler handler);
    
	/**
	 * Registers a login participant that will be informed about login and logout events.  It can be removed by calling 
	 * {@link #removeLoginParticipant(ILoginParticipant)}.
	 * If the participant was already added to this repository, this method has no effect. The same participant
	 * object may be added to multiple repositories.
	 * @param participant the participant to add
	 */
	public void addLoginParticipant(ILoginParticipant participant);
	/**
	 * Removes the authentication participant from this repository.
	 * @param participant the participant to remove
	 */
	public void removeLoginParticipant(ILoginParticipant participant);
    
    /**
     * Performs the repository login. The user ID and properties must have been set with
     * the service, if not, the errors will be detected when the login proceeds.
     * Logging in means that a connection with the associated repository is established. So that creating 
     * it again is no longer necessary. It also means that the associated 
     * user ID will be granted access to repository items, resulting in
     * sync changes to other users.
     * 
     * <P>
     * The login state may be viewed by polling {@link #getState()}, or by listening for repository events
     * as described in {@link #addEventListener(IEventListener)}. The repository methods will wait for logins to complete.
     * </P>
     * @param monitor the progress monitor, must not be <code>null</code>.
     * @exception TeamRepositoryException if the login fails. (if monitor was cancelled, throws OperationCanceledException.
     * @exception IllegalStateException if this team repository has already  been logged in with another user ID.
     * @see #login(IProgressMonitor, boolean)
     * @see #logout
     * @throws IllegalStateException thrown if this repository is already logged
     */
    public void login(IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Performs the repository login. The user ID and properties must have been set with
     * the service, if not, the errors will be detected when the login proceeds.
     * Logging in means that a connection with the associated repository is established. So that creating 
     * it again is no longer necessary. It also means that the associated 
     * user ID will be granted access to repository items, resulting in
     * sync changes to other users.
     * 
     * <P>
     * The login state may be viewed by polling {@link #getState()}, or by listening for repository events
     * as described in {@link #addEventListener(IEventListener)}. The repository methods will wait for logins to complete.
     * </P>
     * @param monitor the progress monitor, must not be <code>null</code>.
     * @param retry whether the login should be retried automatically if the client has a retry strategy (retry strategies apply to authentication errors).
     * @exception TeamRepositoryException if the login fails. (if monitor was cancelled, throws OperationCanceledException.
     * @exception IllegalStateException if this team repository has already  been logged in with another user ID.
     * @see #login(IProgressMonitor)
     * @see #logout
     * @throws IllegalStateException thrown if this repository is already logged
     */
    public void login(IProgressMonitor monitor, boolean retry) throws TeamRepositoryException;
    
    /**
     * Logs out of repository, meaning that all request handlers are terminated and
     * the repository-specific data is erased. Logging out does not clear the repository
     * properties. Once this
     * call returns, the repository is in the logged-out state. If this call return with
     * <code>state == error</code>, it can be assumed that the operation has not been processed
     * by the repository, thus, retrying the operation is safe.
     * 
     */
    public void logout();
    
    /**
     * Logs out of repository, meaning that all request handlers are terminated and
     * the repository-specific data is erased. Logging out does not clear the repository
     * properties. Once this
     * call returns, the repository is in the logged-out state. If this call return with
     * <code>state == error</code>, it can be assumed that the operation has not been processed
     * by the repository, thus, retrying the operation is safe.
     * @param monitor the progress monitor to track the logout, must not be <code>null</code>.
     * @exception TeamRepositoryException if cancelled (OperationCanceledException)
     * @deprecated Use {@link #logout()}.
     */
    @Deprecated
    public void logout(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns whether the repository is logged in with any user ID.
     * If this method returns <code>true</code>, it could also report the user ID. 
     * This method indicates the repository is currently logging in.
     * The exception is the lack of credentials. If the
     * repository currently is performing an
     * automatic login attempt and it fails due to lack of credentials, this repository
     * is in a logged-out state. Login attempts could be started by using <code>root()</code>
     * and clients processing login errors.
     * @return <code>true</code> if logged in, <code>false</code> otherwise
     */
    public boolean loggedIn();
    
    /**
     * Gets the session contributor of this team repository,
     * or <code>null</code> if the team is not logged in.
     * @return the session contributor or <code>null</code> if not logged in.
     */
    public IContributor loggedInContributor();
    
    /**
     * Get the repository URI of this repository.
     * @return the URI that identifies the repository location, not <code>null</code>.
     */
    public String getRepositoryURI();
    
    /**
     * Return the repository state.
     * @return the repository state.
     * @see #STATE_LOGGING_IN
     * @see #STATE_LOGGED_IN
     * @see #STATE_LOGGING_OUT
     * @see #STATE_LOGGED_OUT
     */
    public int getState();
    
    /**
     * Gets the error state from the last state change.
     * @return the error state, or <code>ERROR_STATE_NONE</code> if there was no error.
     * @see #ERROR_STATE_NONE
     * @see #ERROR_STATE_IO
     * @see #ERROR_STATE_AUTH
     */
    public int getErrorState();
    
    /**
     * Gets an error object from a failed login request. The error is retrievable
     * until the next call to {@link #login(IProgressMonitor)} or {@link #login(IProgressMonitor, boolean)}.
     * @return 
     *         <UL>
     *             <LI>The last exception caused during a logging-in state, or</LI>
     *             <LI><code>null</code> during any other state.</LI>
     *        </UL>
     */
     public Throwable getLastError();
     
     /**
      * Define if the password should be saved on in the preferences for basic authentication.
      * @param flag the new password saving state.
      */
     public void setSavePassword(boolean flag);
     
     /**
      * Return the state of the password-saving mode.
      * @return the state of the password-saving mode.
      */
     public boolean getSavePassword();
     
     /**
      * Define if the repository automatically will perform the login. Disabling
      * the auto-login mode allows managing the login manually. This is useful
      * in scenarios when the login box should not show up. Please notice that
      * repository requests might fail in this mode if the repository is not 
      * already logged into.
      * @param flag the new auto-login mode.
      */
     public void setAutoLogin(boolean flag);
      
     /**
      * Define if the repository automatically will perform the login. Disabling
      * the auto-login mode allows managing the login manually. This is useful
      * in scenarios when the login box should not show up. Please notice that
      * repository requests might fail in this mode if the repository is not 
      * already logged into.
      * @return the auto-login mode.
      */
     public boolean getAutoLogin();
     
     /**
      * Sets the name of this repository.
      * @param name the repository name.
      */
     public void setName(String name);
     
     /**
      * Returns the name of this repository.
      * @return the repository name.
      */
     public String getName();
    
     /**
      * Sets the ID of this repository. The ID is a unique
      * identification for the repository. It remains the
      * same, regardless of the URI used to reach the
      * repository.
      */
     public void setId(UUID id);
     
     /**
      * Returns the ID of this repository.
      * @return the repository ID.
      */
     public UUID getId();

     /**
      * Returns the alias repository URIs.
      * @return the collection of alias repository URIs
      */
     public Collection getAliasRepositoryURIs();
     
     /**
      * Add another URI for this repository.
      * @param url the url of the repository
      */
     public void addAliasRepositoryURI(String url);
     
     /**
      * Remove another URI for this repository.
      * @param url the url of the repository.
      */
     public void removeAliasRepositoryURI(String url);
     
     /**
      * Set the user ID of this repository, before login associates the session with the user ID.
      * After the repository is logged in, it is not unlikely that <code>loggedInContributor()</code>
      * state should be queried instead. A repository with a null user id is associated with any
      * user id value by the login methods.
      * @param userId the user Id, may be null.
      */
     public void setUserId(String userId);
     
     /**
      * Get the user ID of this repository.
      * @return the user ID of this repository.
      */
     public String getUserId();
    
     /**
      * Set the connection timeout between the client and the repository.
      * @param timeout the timeout value.
      */
     public void setConnectionTimeout(int timeout);
     
     /**
      * Get the connection timeout between the client and the repository.
      * @return the timeout value.
      */
     public int getConnectionTimeout();

     /**
      * Get the statistics object used to measure perf data associated with the
      * client. The returned object remains valid and does not need to be refreshed.
      * @return the statistics object.
      */
     public IStatistics statistics();
     
     /**
      * Set the debug mode of the repository.
      * @param debugMode one of: <code>DEBUG_NONE</code> | <code>DEBUG_BLOCKING_SERVICEMETHODS</code>.
      * @see #DEBUG_BLOCKING_SERVICEMETHODS
      */
     public void setDebugMode(int debugMode);
 
     /**
      * Set the proxy configuration for this repository.
      * @param host
      * @param port
      * @param username
      * @param password
      */
     @Deprecated
     public void setProxy(String host, int port, String username, String password);
     
     /**
      * Set the proxy configuration for this repository.
      * @param repositoryUrl
      * @param host
      * @param port
      * @param username
      * @param password
      */
     public void setProxy(String repositoryUrl, String host, int port, String username, String password);
     
     /**
      * Defines if the repository automatically can login into a JTS when the user 
      * is authenticated in scenarios which relies upon authentication schemes such
      * as SSO, SAML, or client certificates. Disabling this setting prevents the
      * repository from authenticating against the JTS if the JTS is protected with
      * BASIC authentication.
      * 
      * @param flag
      */
     public void setMayLogIntoJts(boolean flag);
     
     /**
      * Gets the mode defining if the repository automatically can login 
      * into a JTS repository using the current user in scenarios which 
      * relies upon authentication schemes such as SSO, SAML, or client 
      * certificates. Disabling this setting forces this repository to 
      * acquire a password, even though its user is authenticated with
      * other authentication means.
      * 
      * @return the mode regarding login into JTS.
      */
     public boolean getMayLogIntoJts();
     
     /**
      * Get the low level Jazz service client for this repository.
      * <P>
      * This method is intended for client specific tools and requires
      * knowledge of the server API. This method should not be used
      * from general clients.
      */
     ITeamRawRestServiceClient getRawRestServiceClient(); 
     
     /**
      * Get the login info associated with this repo. Note this is per platform specific.
      * @return ILoginInfo. 
      */
     public ILoginInfo2 getLoginInfo();
     
     /**
      * Set the login info for this repo. This should only be called if the platform specific
      * ILoginInfo differs from the default.
      * Setting/overriding ILoginInfo will require good understanding of underlying hosting server.
      * @param info ILoginInfo
      */
     public void setLoginInfo(ILoginInfo2 info);
    
     /**
      * Change the repository Uri. This does not refresh the registered clients. This
      * should only be used to test all remote scenarios with minimal effort on the client-side.
      * The newly set URI is not considered for determining of an item is 
      * a local/remote.. However, all remote-based request will be redirected to the new
      * repository.
      * 
      * <p><strong>This should never be used in production scenarios. The call immediately leads to  unpredictable results.</strong>
      * @param repositoryURI
      */
     public void changeRepositoryURI(String repositoryURI);

     /**
      * Set the retry policy for this repository.
      * @param policy
      */
	public IRetryPolicy setRetryPolicy(IRetryPolicy policy);

	/**
	 * Return the current retry policy for this repository. If a non-null retry policy has
	 * not set, then the get returns a default policy implementation.
	 * 
	 * @return the retry policy for this repository. Is never null.
	 */
	public IRetryPolicy getRetryPolicy();
}
