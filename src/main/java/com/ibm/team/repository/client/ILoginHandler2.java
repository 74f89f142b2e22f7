package com.ibm.team.repository.client;

/**
 * If an application wants to interrupt the login process with a UI dialog or 
 * interfere with the supplied {@link ILoginInfo2}, it can implement and register an ILoginHandler2. Clients 
 * register a login handler via {@link ITeamRepository#registerLoginHandler(ILoginHandler2)}.
 * 
 */
public interface ILoginHandler2 {

	/**
	* Provide an implementation of this method to control the information returned during login into a repository.
	* 
	* @param teamRepository the repository being logged into
	* @return ILoginInfo2, a Login Info 2
	 */
	public ILoginInfo2	challenge(ITeamRepository teamRepository);

}
