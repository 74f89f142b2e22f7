package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;

import java.util.Properties;

/**
 * An extension of {@link ITeamRepository.ILoginHandler.ILoginInfo}.
 * ILoginInfo2 provide a common access to different types of login information, based on
 * basic user Id/password along with additional ones used(e.g. authentication-id used for
 * password less authentication).
 * 
 * <p>To make sure the same ILoginInfo instance can be used in all sorts of ITeamRepository,
 * ITeamRepository.getLoginInfo() returns ILoginInfo2.
 * 
 *  Clients of ILoginInfo2 will use APIs defined in this interface pretty much like they used
 *  in ILoginInfo. 
 *  
 *  Clients of ILoginInfo will continue to get back what they set.
 * <p>
 */
public interface ILoginInfo2 {
	/**
     * Constant used to indicate authentication id key
     */
    public static final String AUTH_ID = "authentication-id"; //$NON-NLS-1$

	/**
     * Get the associated user ID for this info object.
     * @return the associated user ID, possibly <code>null</code>.
     */
    public String getId();
    
    /**
     * Get call back interface for the specific platform. Handle authenticated requests
     * from server.
     * @param server ITeamServer used to retrieve the authentication id.
     */
    public void handleCredentials(ITeamServer server) throws TeamRepositoryException, SavedPasswordNotObtainedException;
    
    /**
     * Indicate whether a password exists. Used to determine if a "Failed login message" should be shown
     * to the user.
     * @return true iff a password exists.
     */
    public boolean hasPassword();

    /**
     * Validate the user id and password. Used to handle repository scenarios, where during login,
     * the password retrieved from cache should be validated if it turns out the server is disconnected or not supporting ID/Pwd auth during TeamRepository.needsLogin().
     * @return true if validation is successful, false otherwise.
     */
    public boolean validateLoggedInUser(String userName, String password);
    
    /**
     * Determines whether or not the login information supplied through the
     * <code>ILoginHandler2</code> was valid. If this method returns <code>false</code> you do not
     * need to call <code>logout</code> to log the user out.
     * 
     * @return true if the login was valid, otherwise false.
     */
    public boolean isValidLoginInfo();
    
    /**
     * Initialize this login info object
     * @throws TeamRepositoryException 
     */
    public void initialize() throws TeamRepositoryException;
    
    /**
     * Get the login properties associated with this info object. The returned
     * object should not be modified. To modify the properties, use
     * #setLoginProperties().
     * @return the properties.
     */
	public Properties getLoginProperties();

	/**
     * Set the non-security-related login properties for this login info object.
     * This call will replace all current properties.
     *
     * @param props The non-security-related properties, may be <code>null</code>, should not be
     *          allowed to be set externally. Instead, #initialize() should
     *          fill the properties.
     */
    public void setLoginProperties(Properties props);
    
	/**
     * Get the secured login properties associated with this info object. The
     * returned object should not be modified. To modify the properties, use 
     * #setSecuredLoginProperties(Properties).
     * @return the properties.
     */
	public Properties getSecuredLoginProperties() throws SavedPasswordNotObtainedException;

    /**
     * Set the security-related login properties for this login info object.
     * This call will replace all current properties.
     * <strong>Important:</strong> This method should only be called <em>after</em>
     * #initialize() has been called already.
     *
     * @param props The security-related properties, may be <code>null</code>.
     */
    public void setSecuredLoginProperties(Properties props);
    
    /**
     * Callback after successful login
     */
    public void successfulLogin();
    
}
