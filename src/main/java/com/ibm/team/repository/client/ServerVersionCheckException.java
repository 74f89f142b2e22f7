package com.ibm.team.repository.client;

/**
 * <p>
 * A special version of TeamRepositoryException for a client/server version mismatch.
 * </p>
 * 
 * @deprecated use {@link com.ibm.team.repository.common.ServerVersionCheckException} instead
 */
@Deprecated
public class ServerVersionCheckException  extends com.ibm.team.repository.common.ServerVersionCheckException {

	/**
	 * 
	 * @param message the error message
	 * @param uri the URI of the repository in which the version mismatch occurred
	 * @param serverVersion the version number of the server
	 * @param clientVersion the version number of the (mismatched) client
	 * @param origin the origin of the message
	 * @param cause the cause of the message
	 */
	public ServerVersionCheckException(String message, String uri, String serverVersion, String clientVersion, Object origin, Throwable cause) {
		// All six arguments go to the common class unchanged and in the same order. This subclass
		// adds no fields or behavior, so catching the common type also catches it.
		super(message, uri, serverVersion, clientVersion, origin, cause);
	}

	/**
	 * @param message the error message
	 * @param uri the URI of the repository in which the version mismatch occurred
	 * @param serverVersion the version number of the server
	 * @param clientVersion the version number of the (mismatched) client
	 * @param origin the origin of the message	 
	 */
	public ServerVersionCheckException(String message, String uri, String serverVersion, String clientVersion, Object origin) {
		super(message, uri, serverVersion, clientVersion, origin);
	}

	/**
	 * @param message the error message
	 */
	public ServerVersionCheckException(String message) {
		// Only the message is set here. The URI, versions, origin and cause are whatever the
		// parent's one-argument constructor gives.
		super(message);
	}

}
