package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.transport.client.AuthenticationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;

/**
 * ConnectionUtil records connection and authentication errors on a TeamRepository.
 */
public class ConnectionUtil {

	/**
	 * set the ConnectionError field in a client.TeamRepository and return whether it was set
	 * @param e the exception
	 * @param repository the TeamRepository in question
	 * @return true if the connection error flag was set in the repository
	 */
	public static boolean setConnectionError(Exception e, TeamRepository repository) {
		boolean connectionError = false;
		// Timeouts, connection resets and an unavailable service leave the repository state
		// untouched, but the method still returns true.
		if (isMinorConnectionError(e)) {
			// do not set the error code for these kinds of errors
			connectionError = true;
		} else {
			// 0: no error, 1: connection error, 2: access error
			int nextState = ITeamRepository.ERROR_STATE_NONE;
			
			// An access error is recorded only when the failure belongs to this repository. A
			// PermissionDeniedException cause keeps both the state and the login; otherwise the
			// login is cleared.
			if (e instanceof LoginFailureException || e instanceof AuthenticationException) {
				// the credentials were rejected, mark the repository with an access error
				if (!(e instanceof AuthenticationException) || authErrorOnRepository((AuthenticationException)e, repository)) {
					nextState = ITeamRepository.ERROR_STATE_AUTH;
					Throwable cause = e.getCause();
					if (cause != null && cause instanceof PermissionDeniedException) {
						nextState = ITeamRepository.ERROR_STATE_NONE;
					}else {
						// clear the login info
						repository.logout();
					}
				}
			} else if (e.getCause() instanceof IOException) {
				// any IO exception such as SocketException or UnknownHostException needs to be set to
				// repository offline/connection error
				nextState = ITeamRepository.ERROR_STATE_IO;			
				connectionError = true;
			} else if (e instanceof TeamServiceException) {
				TeamServiceException tse = (TeamServiceException)e;
				// A 400 Bad Request sets no state and leaves the result false.
				if (tse.getStatusCode() == 400) {
					// do nothing for a bad request
				} else {
					// all other TeamServiceExceptions need to be marked as connection error
					nextState = ITeamRepository.ERROR_STATE_IO;
					connectionError = true;
				}
			}
			// repository error was found, set state
			if (nextState != ITeamRepository.ERROR_STATE_NONE) {
				repository.setErrorState(nextState, e);
			}
		}
		return connectionError;
	}

	/**
	 * If an AuthenticationException was thrown the error may not be on the server that
	 * threw the exception. If an error occurs contacting an app that is not the initiating
	 * repo, relays between apps will make it appear to be an error of the initiating app.
	 * Check the URI to see whether the path being invoked is inside the given app
	 * @param e must have a requestUri
	 * @param repo the repo to check against
	 * @return true if the error belongs to the given repository
	 */
	private static boolean authErrorOnRepository(AuthenticationException e, TeamRepository repo) {
		if (e == null) {
			throw new IllegalArgumentException("e must not be null"); //$NON-NLS-1$
		}
		if (repo == null) {
			throw new IllegalArgumentException("repo must not be null"); //$NON-NLS-1$
		}

		TeamRepository originConnection = null;
		if (e.getOrigin() instanceof TeamRepository) {
			originConnection = (TeamRepository)e.getOrigin();
		}
		
		String requestUri = e.getRequestUri();
		// Without a request URI, only the origin can be compared. When there is no origin either,
		// the error is charged to this repository.
		if (requestUri == null || requestUri.trim().length() == 0) {
			// no request URI, just check the origin is the same
			if (originConnection != null) {
				return originConnection.equals(repo);
			} else {
				// no origin repository, just return yes
				return true;
			}
		}
		
		// if the requestUri is inside of one of this repo's app URIs, return true
		// the aliases are checked as well
		Collection repositoryURIs = repo.getAliasRepositoryURIs();
		for (Object repositoryURI : repositoryURIs) {
			String repoUri = null;
			try {
				repoUri = UriUtil.normalize((String) repositoryURI, false);
			} catch (URISyntaxException e1) {
				// skip URIs that cannot be normalized
				continue;
			}
			// A plain prefix test against the normalized URI of the repository or one of its
			// aliases. Any request path that begins with it counts as this repository's.
			if (requestUri.startsWith(repoUri)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check for errors that should not change the repository status.
	 * @param e the exception
	 * @return whether this is likely a non-critical connection error that will be corrected by a retry
	 */
	private static boolean isMinorConnectionError(Exception e) {
		String message = e.getMessage();
		// The message is checked first, so even a ServiceNotAvailableException with a null message
		// is not minor.
		if (message == null) {
			return false;
		}
		if (e instanceof ServiceNotAvailableException) {
			return true;
		} else if (message.equals("Read timed out")) { //$NON-NLS-1$
			return true;
		} else if (message.contains("Connection reset")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
