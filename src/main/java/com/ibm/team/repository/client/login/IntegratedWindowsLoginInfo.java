package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;

import java.util.Properties;

/**
 * Login info for Integrated Windows Authentication.
 */
public class IntegratedWindowsLoginInfo extends AbstractLoginInfo {

	public void handleCredentials(ITeamServer server) throws TeamRepositoryException, SavedPasswordNotObtainedException {
        // Fails loudly instead of silently skipping, so a login never proceeds without any
        // credentials set on the server.
        if (isWindowsAuthPossible()){
          // true selects integrated Windows credentials; KerberosLoginInfo passes false for the
          // same call.
          server.setCredentials(true);
        }else{
            throw new TeamRepositoryException("Client attempted to use Integrated Windows Authentication type while it was not available"); 
        }
	}

	/**
	 * Not used in this scenario.
	 */
	public void setLoginProperties(Properties properties) {
		// do nothing.
	}
	
	/**
	 * Not used, no auth info caching.
	 */
	@Override
	public boolean hasPassword() {
		return false;
	}
	
}
