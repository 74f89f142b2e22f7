/*
 * Applies the same pattern to typed REST clients. The returned client proxy wraps each
 * IRestClientConnection it produces in a proxy that routes do-prefixed connection methods through
 * ServiceInterfaceProxy, and sends all other calls to the delegate.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient.IRestClientConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class RestServiceClientProxy implements InvocationHandler {
    private final ITeamRestServiceClient delegate;
    private final TeamRepository repository;

    /**
     * The returned object implements ITeamRestServiceClient only, and its handler is a new
     * instance bound to the delegate and repository.
     */
    static Object newRestServiceClientProxy(Class<? extends ITeamRestService> serviceInterface, ITeamRestServiceClient delegate, TeamRepository repository) {
        return Proxy.newProxyInstance(ITeamRestServiceClient.class.getClassLoader(),
                new Class<?>[] { ITeamRestServiceClient.class }, new RestServiceClientProxy(delegate, repository));
    }

    private RestServiceClientProxy(ITeamRestServiceClient delegate, TeamRepository repository) {
        this.delegate = delegate;
        this.repository = repository;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        try {
            // The delegate's exceptions arrive wrapped, and unwrapping them keeps the declared
            // type for callers.
            result = method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // The result is non-null only when the call returned normally, so a thrown exception
            // is never replaced by a wrapped connection.
            if (result instanceof IRestClientConnection) {
                //wrap it!
                result = newRestClientConnectionProxy((IRestClientConnection)result);
            }
        }
        return result;
    }

    private IRestClientConnection newRestClientConnectionProxy(IRestClientConnection delegateConnection) {
        return (IRestClientConnection) Proxy.newProxyInstance(
                ITeamRestServiceClient.class.getClassLoader(),
                new Class<?>[] { IRestClientConnection.class }, new RestClientConnectionProxy(delegateConnection, repository));
    }

    private static class RestClientConnectionProxy extends ServiceInterfaceProxy implements InvocationHandler {

        private final IRestClientConnection delegate;

        private RestClientConnectionProxy(IRestClientConnection delegate, TeamRepository repository) {
            // The base proxy uses the connection's service URI when it routes the do calls.
            super(delegate, delegate.getServiceUri(), repository);
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object ret = null;
            // There is no shouldValidate override here, so unlike raw connections, the base class
            // decides whether to validate.
            if (method.getDeclaringClass() == IRestClientConnection.class && method.getName().startsWith("do")) {
                //its a call we want to do via ServiceInterfaceProxy, not our normal processing
                ret = super.invoke(proxy, method, args);
            } else {
                try {
                    ret = method.invoke(delegate, args);
                }
                catch (InvocationTargetException e) {
                    // An InvocationTargetException normally carries a cause. When the cause is
                    // null, a plain Throwable with the exception's message is thrown instead of
                    // the wrapper.
                    if (e.getCause() != null) {
                        //unwrap to get the real cause of the exception
                        throw e.getCause();
                    } else {
                        throw new Throwable(String.format("Error on proxy target invocation, with no cause. InvocationException message: %s", e.getMessage()));
                    }
                }
            }
            return ret;
        }
    }
}
