/*
 * Turns each call on a proxy of a service interface into one HTTP POST, and turns the answer back
 * into a return value or an exception. invoke answers the methods of Object itself and marshals
 * every other call as the method name, the parameter type names and the arguments. It sends them
 * through the shared RemoteTeamServer, which keeps the session and logs in when asked. A 200
 * answer is unmarshalled as the return value; any other answer is searched for a marshalled
 * exception, which is rethrown or converted.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Sends the calls of a proxy of a service interface to the server: <code>POST R + "service/" +
 * interface name</code> with the method name, the parameter type names and the arguments in
 * the body. The answer 200 carries the return value; an error answer carries the exception the
 * service threw, which is thrown again here.
 */
final class RemoteServiceHandler implements InvocationHandler {

    private final RemoteTeamServer server;
    private final Class<?> serviceInterface;

    RemoteServiceHandler(RemoteTeamServer server, Class<?> serviceInterface) {
        this.server = server;
        this.serviceInterface = serviceInterface;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object's methods never reach the server; equals compares proxies by identity, so two
        // proxies of one interface are unequal.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) //$NON-NLS-1$
                return proxy == args[0];
            if (method.getName().equals("hashCode")) //$NON-NLS-1$
                return System.identityHashCode(proxy);
            return serviceInterface.getName() + " at " + server.getRepositoryURL(); //$NON-NLS-1$
        }
        String url = server.getRepositoryURL() + "service/" + serviceInterface.getName(); //$NON-NLS-1$
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        try {
            // args is null for a method without parameters, so an empty array is marshalled in its
            // place.
            TeamServiceMarshaller.write(call, method.getName(), TeamServiceMarshaller.getParameterTypeNames(method),
                    args == null ? new Object[0] : args);
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot send the call of " + method.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The body goes as a byte array, so send can send it again after a login that the server's
        // authrequired answer triggers.
        HttpURLConnection connection = server.send(url, "POST", //$NON-NLS-1$
                Collections.singletonMap("Accept", TeamServiceMarshaller.CONTENT_TYPE), //$NON-NLS-1$
                call.toByteArray(), TeamServiceMarshaller.CONTENT_TYPE);
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e) {
            throw server.toException(e);
        }
        if (status == HttpURLConnection.HTTP_OK) {
            byte[] answer = server.readBody(connection);
            try {
                // The answer holds exactly one marshalled object, the return value, so the first
                // of one is taken.
                return TeamServiceMarshaller.read(new ByteArrayInputStream(answer), 1)[0];
            } catch (IOException e) {
                throw new TeamRepositoryException("Cannot read the answer of " + method.getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        Throwable thrown = server.readThrown(connection);
        if (thrown == null) {
            // A 404 without a marshalled exception means the server has no such service, so it
            // becomes ServiceNotAvailableException and not the ItemNotFoundException that
            // statusFailure would give.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                RemoteTeamServer.discard(connection);
                throw new ServiceNotAvailableException("The server " + server.getRepositoryURL() //$NON-NLS-1$
                        + " does not offer the service " + serviceInterface.getName()); //$NON-NLS-1$
            }
            throw server.statusFailure(connection);
        }
        // An exception the method declares is thrown unchanged so that callers can catch it;
        // otherwise asTeamRepositoryException throws unchecked ones as they are and wraps other
        // checked ones.
        for (Class<?> declared : method.getExceptionTypes()) {
            if (declared.isInstance(thrown))
                throw thrown;
        }
        throw RemoteTeamServer.asTeamRepositoryException(thrown);
    }
}
