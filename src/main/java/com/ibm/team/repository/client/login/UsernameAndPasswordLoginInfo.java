package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;

import java.util.Properties;

/**
 * Stores user's login data to be used by the client (e.g. password).
 *  
 */
public class UsernameAndPasswordLoginInfo extends AbstractLoginInfo {

	private static final String EMPTY = "";

	/** the login property name of the user name; {@link String}. */
	public static final String USERNAME = "username";

	/** The user's username */
	private String username;

	/**
	 * Create a LoginInfo object with an unknown username and password.
	 */
	public UsernameAndPasswordLoginInfo() {
		// Both values start as empty strings; the password is stored in encoded form.
		this(EMPTY, EMPTY);
	}

	/**
	 * Create a LoginInfo object with a known username and password
	 */
	public UsernameAndPasswordLoginInfo(String pUsername, String pPassword) {
		setUsername(pUsername);
		setPassword(pPassword);
	}
	
	/**
	 * Constructs a new username and password login info object from the specified login info
	 * 
	 * @param loginInfo the login information; never <code>null</code>.
	 */
	public UsernameAndPasswordLoginInfo(ITeamRepository.ILoginHandler.ILoginInfo loginInfo) {
		this(loginInfo.getUserId(), loginInfo.getPassword());
	}

	/**
	 * Identity getter method for this object.
	 * @return {@link String} the identity; never <code>null</code>.
	 */
	@Override
	public String getId() {
		return "com.ibm.team.repository.client.internal.UserAndPassLoginInfo";
	}

	public String getUsername() {
		return username;
	}

	public void handleCredentials(ITeamServer server) throws TeamRepositoryException {
		server.setCredentials(getUsername(), getPassword());
	}

	public boolean validateLoggedInUser(String loginUserId, String loggedInUserId) {
		// The server's user id must be the one this login asked for; case is not significant.
		return loggedInUserId != null && loggedInUserId.equalsIgnoreCase(getUsername());
	}

	@Override
	public boolean isValidLoginInfo() {
		return true;
	}

	@Override
	public Properties getLoginProperties() {
		Properties props = super.getLoginProperties();
		// username is never null, because setUsername maps null to empty, so setProperty cannot
		// throw here.
		props.setProperty(USERNAME, username);
		return props;
	}
	
	/**
	 * @param p the login properties for this login information; {@link Properties}.
	 */
	@Override
	public void setLoginProperties(Properties p) {
		// p must not be null. "userId" is read as a fallback when "username" is absent; if both
		// are missing the username becomes empty.
		String u = p.getProperty(USERNAME);
		if (u == null) {
			u = p.getProperty("userId");
		}
		setUsername(u);
	}
	
	 /**
     * @param username the username to set; <code>null</code> is stored as empty.
     */
	public void setUsername(String username) {
		this.username = username != null ? username : EMPTY;
	}

    /**
	 * @return the secure login properties for this login information; {@link Properties}.
	 * @throws SavedPasswordNotObtainedException the error when the saved password is not obtained.
     */
    @Override
    public Properties getSecuredLoginProperties() throws SavedPasswordNotObtainedException {
    	Properties securedProperties = new Properties();
    	// The password is keyed by the username; a null password would make setProperty throw, but
    	// setPassword never leaves it null.
    	securedProperties.setProperty(this.username, getPassword());

    	return securedProperties;
    }

    @Override
    public void setSecuredLoginProperties(Properties p) {
    	if (p == null) 
    		return;
    	
        // A missing entry gives null, stored as NONE by setPassword.
        String password = p.getProperty(this.username, null);
        setPassword(password);
    }

}
