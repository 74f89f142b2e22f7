package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * <p>
 * A general exception to communicate a problem with the server state.
 * </p>
 */
public class ServerStateCheckException extends TeamRepositoryException{
	
	/**
	 * The reason for the failure
	 */
	private String reason;

	/**
	 * 
	 * @param origin
	 * @param message
	 * @param reason
	 */
	public ServerStateCheckException(Object origin, String message, String reason) {
		super(origin, message);
		this.reason = reason;
	}

	/**
	 * @param message
	 */
	public ServerStateCheckException(String message) {
		// This constructor leaves reason null, so getReason() returns null.
		super(message);
	}	
	
	/**
	 * @return the reason for the failure
	 */
	public String getReason(){
		return reason;
	}
	
}
