package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.internal.login.KerberosLoginUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;

import java.util.Properties;

/**
 * Login info for Kerberos authentication.
 */
public class KerberosLoginInfo extends AbstractLoginInfo {

	@Override
	public void successfulLogin() {
        KerberosLoginUtils.successfulLogin();
	}
	
	/**
	 * Not used in this scenario.
	 */
	@Override
	public boolean hasPassword() {
		return false;
	}
	
	
	/** Always assume user is valid
	 */
	@Override
	public boolean validateLoggedInUser(String loginUserId, String loggedInUserId) {
		return true;
	}

	/**
	 * When Kerberos is not possible nothing is set and no error is raised, unlike the Windows
	 * variant, so the login continues without credentials.
	 */
	public void handleCredentials(ITeamServer server) throws TeamRepositoryException, SavedPasswordNotObtainedException {
		if (isKerberosPossible()){
			server.setCredentials(false);
		}
	}
	
	/**
	 * Returns the login properties for kerberos.
	 */
	@Override
	public Properties getLoginProperties() {
		Properties props = super.getLoginProperties();
        // The Kerberos settings live in KerberosLoginUtils rather than in this object, so they are
        // copied out each time properties are requested.
        KerberosLoginUtils.transferInternalPropertiesToProperties(props);
        return props;
	}
	
	/**
	 * Transfers the values in the provided login properties to the internal properties
	 * for Kerberos; when Kerberos is not possible on the client platform,
	 * this method does nothing.
	 */
	@Override
	public void setLoginProperties(Properties p){
		if (!isKerberosPossible()){
			return;
		}
		KerberosLoginUtils.transferInternalPropertiesFromProperties(p);
	}
	
	@Override
	public void initialize() throws TeamRepositoryException {
		super.initialize();
		// Passing null is only safe if transferInternalPropertiesFromProperties accepts a null
		// argument; this call refreshes the Kerberos state at initialization.
		setLoginProperties(null);
	}

}
