package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when a password was expected to have been retrieved from a keyring,
 * but the attempt to retrieve the password from the keyring failed.
 * 
 */
public class SavedPasswordNotObtainedException extends TeamRepositoryException {
	
	/**
	 * Keep at 1 unless a change makes previously serialized instances incompatible.
	 */
	private static final long	serialVersionUID	= 1L;

	/**
	 * Create exception with message.
	 * @param msg  string
	 */
	public SavedPasswordNotObtainedException(String msg) {
		// Each constructor passes its arguments unchanged to the matching TeamRepositoryException
		// constructor, and this class adds no state.
		super(msg);
	}
	
	/**
	 * Create exception with message and cause.
	 * @param msg string
	 * @param cause exception
	 */
	public SavedPasswordNotObtainedException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Create exception with message and origin.
	 * @param origin object
	 * @param msg string
	 */
	public SavedPasswordNotObtainedException(Object origin, String msg) {
		super(origin, msg);
	}
	
	/**
	 * Create exception with cause.
	 * @param cause exception
	 */
	public SavedPasswordNotObtainedException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Create exception with origin, message and cause.
	 * @param origin object
	 * @param msg  a String
	 * @param cause exception
	 */
	public SavedPasswordNotObtainedException(Object origin, String msg, Throwable cause) {
		super(origin, msg, cause);
	}

}
