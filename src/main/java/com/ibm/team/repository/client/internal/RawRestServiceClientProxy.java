/*
 * Wraps a raw REST service client in a dynamic proxy so that each connection it hands out is
 * itself proxied. Client calls go straight to the delegate. Any IRawRestClientConnection result is
 * replaced by a connection proxy bound to the given repository. That proxy sends its do-prefixed
 * methods through ServiceInterfaceProxy with validation turned off.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.transport.client.IInternalRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy for a raw REST service client that wraps the client connections it returns.
 */
class RawRestServiceClientProxy implements InvocationHandler {

    private final IInternalRawRestServiceClient delegate;
    private final TeamRepository repository;

    /**
     * The proxy implements only IInternalRawRestServiceClient, so casting it to any other
     * interface of the delegate fails.
     */
    static IInternalRawRestServiceClient newRawRestServiceClientProxy(IInternalRawRestServiceClient delegate,
            TeamRepository repository) {
        return (IInternalRawRestServiceClient) Proxy.newProxyInstance(
                IInternalRawRestServiceClient.class.getClassLoader(),
                new Class<?>[] { IInternalRawRestServiceClient.class }, new RawRestServiceClientProxy(delegate, repository));
    }

    private RawRestServiceClientProxy(IInternalRawRestServiceClient delegate, TeamRepository repository) {
        this.delegate = delegate;
        this.repository = repository;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        try {
            // Reflection wraps the delegate's exceptions, and the catch rethrows the original
            // cause so callers see the declared exception.
            result = method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // pass on the delegate's own exception
            throw e.getCause();
        } finally {
            // The result stays null when the call throws, so wrapping takes effect only on a
            // normal return.
            if (result instanceof IRawRestClientConnection) {
                // wrap it!
                result = newRestClientConnectionProxy((IRawRestClientConnection)result);
            }
        }
        return result;
    }

    private IRawRestClientConnection newRestClientConnectionProxy(IRawRestClientConnection delegateConnection) {
        return (IRawRestClientConnection) Proxy.newProxyInstance(
                ITeamRawRestServiceClient.class.getClassLoader(),
                new Class<?>[] { IRawRestClientConnection.class }, new RestClientConnectionProxy(delegateConnection, repository));           
    }

    /**
     * Dynamic proxy for a raw REST connection: its "do" calls go through ServiceInterfaceProxy
     * without validation, all other calls go straight to the delegate.
     */
    private static class RestClientConnectionProxy extends ServiceInterfaceProxy implements InvocationHandler {

        private final IRawRestClientConnection delegate;

        private RestClientConnectionProxy(IRawRestClientConnection delegate, TeamRepository repository) {
            // The base proxy is bound to this connection and its service URI.
            super(delegate, delegate.getServiceUri(), repository);
            this.delegate = delegate;
        }

        @Override
        protected boolean shouldValidate() {
            // Raw connections skip the base class's validation step.
            return false;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object ret = null;
            // Only methods declared by the connection interface whose names start with "do" get
            // the base handling; all other calls, including Object methods such as toString, go to
            // the delegate.
            if (method.getDeclaringClass() == IRawRestClientConnection.class &&
                    method.getName().startsWith("do")) {
                //its a call we want to do via ServiceInterfaceProxy, not our normal processing
                ret = super.invoke(proxy, method, args);
            } else {
                try {
                    ret = method.invoke(delegate, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return ret;
        }
    }


}
