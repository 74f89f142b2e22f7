/*
 * Wraps a service implementation in a dynamic proxy that checks login and client/server model
 * versions before each interface call, retries failed calls, and records statistics for each
 * attempt. newServiceInterfaceProxy builds the proxy. invoke then validates the call and invokes
 * the delegate reflectively. On a wrapped failure, the repository's retry policy decides whether
 * to pause and try again or to rethrow the underlying cause. Each attempt updates per-method,
 * per-service and repository-wide counters, and EObject, Collection or array results pass through
 * ClientUtil.makeImmutable before they are returned.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IRetryPolicy;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HostUnknownException;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.RestClientConnectionBase;
import com.ibm.team.repository.transport.client.TeamRestServiceClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

class ServiceInterfaceProxy implements InvocationHandler {

    private final Object delegate;
    private final String serviceName;
    private final TeamRepository repository;

    private static final Log logger = LogFactory.getLog(ServiceInterfaceProxy.class);

    /**
     * The proxy implements only interfaceClass and uses that interface's class loader. The
     * interface's fully qualified name becomes serviceName, which is what validateServiceCall
     * looks up in the ComponentRegistry and what the retry policy and statistics are keyed by.
     */
    static Object newServiceInterfaceProxy(Class<?> interfaceClass, Object serviceImplementation, TeamRepository repository) {
        return Proxy.newProxyInstance( interfaceClass.getClassLoader(),
                                       new Class[]{interfaceClass},
                                       new ServiceInterfaceProxy(serviceImplementation, interfaceClass.getName(), repository) );
    }

    protected ServiceInterfaceProxy(Object delegate, String serviceName, TeamRepository repository) {
        this.delegate = delegate;
        this.serviceName = serviceName;
        this.repository = repository;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Every path below reads repository state, so a handler without a repository fails before
        // the thread and cancel checks run.
        if (repository == null)
            throw new IllegalStateException("repository was null");
        
        // Thread and cancellation checks run once per proxied call, not once per retry attempt.
        ThreadCheck.checkLongOpsAllowed();
        TeamServiceCallContextImpl.checkCancelable();

        // The policy is fetched once before the loop, and every attempt of this call consults that
        // same object.
        IRetryPolicy retryPolicy = repository.getRetryPolicy();

        Object result = null;
        // retries counts failed attempts so far and retry asks for another pass of the loop. Once
        // isRetry is set it stays true, so every later attempt is counted as a retry.
        int retries = 0;
        boolean retry = false;
        boolean isRetry = false;
        
        do {
            long start = System.currentTimeMillis();
            boolean connectionError = false;
            try 
            {
                // retry is cleared at the start of each retried attempt so that a success ends the
                // loop; only the catch block sets it again.
                if (retry)
                {
                    isRetry = true;
                    retry = false;
                }
                validateServiceCall(method);
                result = invokeServiceCall(method, args);
                // A successful attempt resets the repository error state, clearing whatever an
                // earlier failed attempt or call left there.
                repository.setErrorState(ITeamRepository.ERROR_STATE_NONE, null);
            } 
            catch (InvocationTargetException e) 
            {
                // method.invoke wraps whatever the delegate throws, so the cause is the real
                // failure and is what gets rethrown to the caller.
                Throwable cause = e.getCause();
                if (cause != null)
                {
                    // If the failure could have come after a login attempt and the repository is
                    // now logged out, ensureLoggedIn throws NotLoggedInException in place of the
                    // original cause.
                    if (couldHaveLoggedIn(cause))
                        ensureLoggedIn(method);
                    if (cause instanceof TeamRepositoryException)
                        ((TeamRepositoryException)cause).setOrigin(repository);
                    if (cause instanceof Exception)
                        connectionError = ConnectionUtil.setConnectionError((Exception)cause,repository);
                    // retries is incremented before the policy check, so the first failure is
                    // checked as retry number 1. With a maximum of 2, failures 1 and 2 are retried
                    // and the third is rethrown.
                    retries++;
                    if (!isRetryable(method, cause, retries, retryPolicy))
                        throw cause;
                    retry = true;
                }
                else
                {
                    // Something is broken with the JVM. 
                    throw e;
                }
            }
            finally
            {
                // Call counts are recorded for every attempt, whether it succeeded or not. Elapsed
                // time, in wall-clock milliseconds for this attempt, is skipped when the attempt
                // ended in a connection error.
                if (!connectionError)
                {
                    long elapsedTime = System.currentTimeMillis() - start;
                    repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, "serviceMethodElapsedTime", elapsedTime);
                    repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceElapsedTime", elapsedTime);
                    repository.statistics().incStatisticValue("com.ibm.team.repository.totalContext", repository, "totalServiceElapsedTime", elapsedTime);
                }
                repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, "serviceMethodCallCount", 1);
                repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceCallCount", 1);
                repository.statistics().incStatisticValue("com.ibm.team.repository.totalContext", repository, "totalServiceCallCount", 1);
                // Because isRetry is never reset, each attempt after the first adds one retry. A
                // call that succeeds on its third attempt records a call count of 3 and a retry
                // count of 2.
                if (isRetry)
                {
                    repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, "serviceMethodRetryCount", 1);
                    repository.statistics().incStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceRetryCount", 1);
                    repository.statistics().incStatisticValue("com.ibm.team.repository.totalContext", repository, "totalServiceRetryCount", 1);
                }
            }
            
            if (retry)
            {
                // tearDownPause sits in a finally so it runs even if pauseBeforeRetry throws. The
                // policy is told how many failures have happened so far.
                TeamServiceCallContextImpl.setUpPause();
                try
                {
                    retryPolicy.pauseBeforeRetry(serviceName, method, retries);
                }
                finally
                {
                    TeamServiceCallContextImpl.tearDownPause();
                }
            }
        } while (retry);

        // Only a successful result reaches here. EObject, Collection and Object[] results go
        // through ClientUtil.makeImmutable, and anything else, including null, is returned
        // unchanged.
        if (result instanceof EObject) {
            ClientUtil.makeImmutable(repository, (EObject) result);
        } else if (result instanceof Collection) {
            ClientUtil.makeImmutable(repository, (Collection) result);
        } else if (result instanceof Object[]) {
            ClientUtil.makeImmutable(repository, (Object[])result);
        }
        
        return result;
    }

    /**
     * Checks run in order: an authentication error state or a REST connection delegate refuses at
     * once. Otherwise the policy must accept the failure and retryNumber must not exceed its
     * maximum for this service and method.
     */
    private boolean isRetryable(Method method, Throwable failure, int retryNumber, IRetryPolicy retryPolicy)
    {
        // don't retry if a network communication error has already been established
        if (repository.getErrorState() == ITeamRepository.ERROR_STATE_AUTH)
            return false;
        
        if (delegate instanceof TeamRestServiceClient.RestClientConnection || delegate instanceof RestClientConnectionBase) 
        {
            // NOTE:  Retrying through a REST connection is not supported. 
            return false;
        }

        if (retryPolicy.isRetryable(serviceName, method, failure))
        {
            if (retryNumber <= retryPolicy.getMaxRetries(serviceName, method))
                return true;
            // The warning is logged only when retries were actually made. With a maximum of 0, the
            // first failure (retryNumber 1) is refused without a warning.
            if (retryNumber > 1)
                logger.warn(NLS.bind("Maximum retries exceeded for {0}.{1}", serviceName, new Object[] { method.getName() }));
        }
        return false;
    }
    
    private boolean couldHaveLoggedIn(Throwable th)
    {
        // this list of things that would have prevented logging in may be incomplete
        if (th instanceof HostUnknownException || th instanceof AuthenticationException || th instanceof ConnectionException)
            return false;
        
        // Everything else (server side exceptions) could have attempted to log in.
        // There could be some edge cases in reverse proxy scenarios but since this can
        // only lead to an extra infrastructure call and can't change what is returned
        // from the service call it isn't worth the effort to tighten it up. 
        return true;
    }
    
    /**
     * Only InvocationTargetException is caught in invoke, so an IllegalAccessException from here
     * reaches the proxy's caller directly.
     */
    private Object invokeServiceCall(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException
    {
        Object result;
        try
        {
            // The counter is raised before the call and lowered in the finally, so it stays above
            // zero while any proxied call on this repository is running, with concurrent calls
            // adding up. It only moves once Statistics is enabled.
            repository.statistics().incStatisticValue("com.ibm.team.repository.beingCalledContext", repository, "debugBeingCalledFlag", 1);
            // debug mode 1: sleep for the connection timeout before calling
            if (repository.getDebugMode() == ITeamRepository.DEBUG_BLOCKING_SERVICEMETHODS) 
            {
                try
                {
                    // The connection timeout is multiplied by 1000 to get milliseconds, so a
                    // timeout of 30 sleeps 30000 ms.
                    Thread.sleep(1000 * repository.getConnectionTimeout());
                }
                catch (InterruptedException ex)
                {
                }
            }
            result = method.invoke(delegate, args);
        }
        finally
        {
            repository.statistics().decStatisticValue("com.ibm.team.repository.beingCalledContext", repository, "debugBeingCalledFlag", 1);
        }
        return result;
    }
    
	/**
	 * Hook for subclasses. Returning false skips all of validateServiceCall, including the login
	 * check, while retries and statistics still apply.
	 */
	protected boolean shouldValidate() {
		return true;
	}

    /**
     * Checks run in order: login first, then an exemption for Object methods. Next the service URI
     * must be registered, and if it maps to a model, the local and remote model versions must be
     * compatible.
     */
    private void validateServiceCall(Method method) throws TeamRepositoryException {
        if (!shouldValidate()) return;
    	// The login check runs before the Object.class exemption, so hashCode or toString on the
    	// proxy also throw NotLoggedInException while the repository is logged out.
    	ensureLoggedIn(method);
        String serviceUri = serviceName;
        if (method.getDeclaringClass() == Object.class)
            return; // Java calls invoke for things like hashCode and toString. Not interested in validating these.
        // For the generic REST connection interface, the service name does not identify the
        // target, so the URI is taken from the delegate itself.
        if (serviceUri.equals(ITeamRestServiceClient.IRestClientConnection.class.getName()))
            serviceUri = ((ITeamRestServiceClient.IRestClientConnection)delegate).getServiceUri();
        IComponentElementDescriptor componentElementDescriptor = ComponentRegistry.INSTANCE.getComponentDescriptorForServiceUri(serviceUri);
        if (componentElementDescriptor == null) {
            String message = NLS.bind(Messages.getServerString("ServiceInterfaceProxy.ServiceNotAccessible"), serviceUri, new Object[0]);
            throw new TeamRepositoryException(message);
        }
        IModelElementDescriptor modelElementDescriptor = componentElementDescriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null) // No model element descriptor means the service does not access a model so there is nothing to validate
            return;
        String modelUri = modelElementDescriptor.getUriAttribute();
        String localVersion = ComponentRegistry.INSTANCE.getModelVersion(modelUri);
        String remoteVersion = repository.getRemoteVersion(modelUri);
        // Compatibility is checked only when the repository asks for it. The message includes the
        // repository version and build id only when both are known.
        if (repository.checkCompatibility() && !modelElementDescriptor.isClientAndServerCompatible(localVersion, remoteVersion)) {
            String message;
            if (repository.getRepositoryBuildId() != null && repository.getRepositoryVersion() != null) {
            	message = NLS.bind(Messages.getServerString("ServiceInterfaceProxy.VersionMismatchWithRepoDetails"), modelUri, new Object[] { //$NON-NLS-1$
                    remoteVersion, localVersion, repository.getRepositoryVersion(), repository.getRepositoryBuildId() });
            } else {
                message = NLS.bind(Messages.getServerString("ServiceInterfaceProxy.VersionMismatch"), modelUri, new Object[] { remoteVersion, localVersion }); //$NON-NLS-1$
            }
            throw new TeamRepositoryException(repository, message);
        }
    }

    /**
     * Throws only when the repository state is logged out and the method is not a login method;
     * every other state passes.
     */
    private void ensureLoggedIn(Method method) throws NotLoggedInException {
        if (!isLoginMethod(method)) {
            int state = repository.getState();
            // state 3: not logged in
            if (state == ITeamRepository.STATE_LOGGED_OUT) {
                String uri = repository.getRepositoryURI();
                NotLoggedInException e = new NotLoggedInException(uri);
                e.setOrigin(repository);
                throw e;
            }
        }
    }

    /**
     * Only these two names count, and only when IRepositoryRemoteService declares them, which lets
     * them run before login. A same-named method on another interface is not exempt.
     */
    private boolean isLoginMethod(Method method) {
        if (method.getDeclaringClass() == IRepositoryRemoteService.class) {
            if (method.getName().equals("describe") || method.getName().equals("fetchDynamicPackages")) { //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }
        }
        return false;
    }

    
    
}
