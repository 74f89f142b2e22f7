package com.ibm.team.repository.client;

import java.lang.reflect.Method;

/**
 * A retry policy decides what to do when a service method call throws certain exceptions. A policy may
 * cause the method call to be reattempted after a pause, and may also ask for the current user
 * to be logged in again.
 */
public interface IRetryPolicy {
	
	/**
	 * Policy that never retries and never logs in again.
	 */
	static final IRetryPolicy DEFAULT = new IRetryPolicy() {
		// Does nothing, since the other three methods already rule out any retry.
		public void pauseBeforeRetry(String serviceName, Method method, int retryCount) {}
		// Every exception is treated as not retryable, whatever the service or method.
		public boolean isRetryable(String serviceName, Method method, Throwable exception) { return false; }
		// Zero retries means a failing call is attempted only once.
		public int getMaxRetries(String serviceName, Method method) { return 0; }
		// A failed call never causes the user to be logged in again.
		public boolean autoReLogin() { return false; }
	};

	/**
	 * @return <tt>true</tt> if users should transparently be reauthenticated, <tt>false</tt> otherwise.
	 */
	boolean autoReLogin();

	/**
	 * Determine the maximum number of times the given service method should be retried.
	 * 
	 * @param serviceName the name of the service being called.
	 * @param method the service method being called.
	 * @return the maximum number of times the given method should be retried if it fails for some reason.
	 */
	int getMaxRetries(String serviceName, Method method);
	
	/**
	 * Allows a delay to be inserted before the next method call retry is attempted.
	 * 
	 * @param serviceName the name of the service being called.
	 * @param method the service method being called.
	 * @param retryCount the number of times the call has been retried.
	 */
	void pauseBeforeRetry(String serviceName, Method method, int retryCount);
	
	/**
	 * Determine if the method call threw an exception of the type that should be retried.
	 * 
	 * @param serviceName the name of the service being called.
	 * @param method the service method being called.
	 * @param exception the exception thrown by the method call.
	 * @return <tt>true</tt> if the method call should be retried, <tt>false</tt> otherwise.
	 */
	boolean isRetryable(String serviceName, Method method, Throwable exception);

}
