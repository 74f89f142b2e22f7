/*
 * Adapts a legacy ITeamRepository.ILoginHandler to ILoginHandler2, so that both kinds of handler
 * can be held alike and the original can be taken back out.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;

public class LoginHandlerWrapper implements ILoginHandler2 {
	private ITeamRepository.ILoginHandler handler;

	public LoginHandlerWrapper(ITeamRepository.ILoginHandler handler) {
		this.handler = handler;
	}

	public ILoginInfo2 challenge(ITeamRepository repository) {
		ITeamRepository.ILoginHandler.ILoginInfo challenge = handler.challenge(repository);
		// A null challenge from the wrapped handler is passed on as null. Any other result is
		// wrapped as username-and-password login info.
		if (challenge == null) {
			return null;
		}
		UsernameAndPasswordLoginInfo loginInfo = new UsernameAndPasswordLoginInfo(challenge);
		return loginInfo;
	}

	/**
	 * @return the ILoginHandler that was passed into the constructor
	 */
	public ITeamRepository.ILoginHandler getHander() {
		return handler;
	}
}
