package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request of a REST client, sent through the {@link RemoteTeamServer} (its session,
 * TLS and proxy settings), and its answer.
 */
public abstract class RestClientConnectionBase {

    final RemoteTeamServer server;
    private final String uri;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private InputStream responseStream;

    RestClientConnectionBase(RemoteTeamServer server, String uri) {
        this.server = server;
        this.uri = uri;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request and reads the status of the answer.
     * 
     * @param body the body, or <code>null</code>
     */
    HttpURLConnection execute(String method, InputStream body, long length, String contentType) throws TeamRepositoryException {
        // Closes the answer of any earlier request on this object first, so reusing a connection
        // leaves no stream open.
        release();
        if (body == null)
            return server.send(uri, method, headers, (byte[]) null, null);
        return server.send(uri, method, headers, body, length, contentType);
    }

    /**
     * @return the body of the answer (of an error answer too), empty if there is none
     */
    InputStream openResponseStream(HttpURLConnection connection) throws TeamRepositoryException {
        try {
            // From 400 up the body comes from getErrorStream, because getInputStream throws for
            // error codes. getErrorStream may give null when there is no body, which becomes an
            // empty stream here.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseStream = in != null ? in : InputStream.nullInputStream();
        } catch (IOException e) {
            // A failed read drops the connection before the error is mapped.
            connection.disconnect();
            throw server.toException(e);
        }
        return responseStream;
    }

    /**
     * Closes the answer.
     */
    public void release() {
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (IOException e) {
                // nothing more to read
            }
            // Cleared so that a second release does nothing.
            responseStream = null;
        }
    }
}
