/*
 * Hands out GET connections for absolute URIs, all sharing one RemoteTeamServer and its session.
 * Each doGet sends the request through the base class, reads the status code and message, then
 * opens the body and wraps all three in a Response without checking the status, so error answers
 * come back as ordinary results.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Reaches any HTTP resource with the session and the settings of a {@link RemoteTeamServer}; the
 * answers are handed back whatever their status.
 */
public class TeamRawRestServiceClient implements IInternalRawRestServiceClient {

    private final RemoteTeamServer server;
    private volatile IOAuthHandler oauthHandler;

    public TeamRawRestServiceClient(RemoteTeamServer server) {
        this.server = server;
    }

    public IRawRestClientConnection getConnection(URI absoluteUri) {
        return new RawRestClientConnection(server, absoluteUri.toString());
    }

    public void setOAuthHandler(IOAuthHandler handler) {
        this.oauthHandler = handler;
    }

    private static final class RawRestClientConnection extends RestClientConnectionBase implements IRawRestClientConnection {

        RawRestClientConnection(RemoteTeamServer server, String uri) {
            super(server, uri);
        }

        public String getServiceUri() {
            // The same value for every raw connection: the name of the raw client interface, not
            // the target URI.
            return ITeamRawRestServiceClient.class.getName();
        }

        public Response doGet() throws TeamRepositoryException {
            // execute first releases this connection's earlier answer, so a second doGet closes
            // the stream of the Response returned before.
            final HttpURLConnection connection = execute("GET", null, -1, null); //$NON-NLS-1$
            final int status;
            final String statusText;
            try {
                // Read before the body is opened; a failure here becomes the server's exception
                // type.
                status = connection.getResponseCode();
                statusText = connection.getResponseMessage();
            } catch (IOException e) {
                throw server.toException(e);
            }
            // For a status of 400 or more this is the error body, or an empty stream when there is
            // none.
            final InputStream in = openResponseStream(connection);
            return new Response() {
                public int getStatusCode() {
                    return status;
                }

                public String getStatusText() {
                    return statusText;
                }

                public InputStream getResponseStream() {
                    return in;
                }
            };
        }
    }
}
