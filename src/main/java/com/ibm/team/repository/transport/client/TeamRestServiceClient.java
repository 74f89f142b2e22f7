/*
 * Builds connections to the resources of one service interface and turns their HTTP answers into
 * Responses or exceptions. A connection is made from a Location, using its repository URI and
 * relative URI, or from a URI resolved against the service base, and both carry the interface name
 * as their service URI. doGet and doPost send through the base class's execute, then answer reads
 * the status: failures are thrown, and other statuses give a Response with a mapped StatusCode,
 * the headers and the body, which unmarshall can parse from XMI.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The client of one REST service interface; relative URIs are resolved against
 * <code>R + "service/" + interface name + "/"</code>.
 */
public class TeamRestServiceClient implements ITeamRestServiceClient {

    private final RemoteTeamServer server;
    private final Class serviceInterface;

    public TeamRestServiceClient(RemoteTeamServer server, Class serviceInterface) {
        this.server = server;
        this.serviceInterface = serviceInterface;
    }

    public IRestClientConnection getConnection(Location location) {
        return new RestClientConnection(server, serviceInterface.getName(),
                location.getRepoUri() + location.toRelativeUri().toString());
    }

    public IRestClientConnection getConnection(URI relativeUri) {
        URI base = URI.create(server.getRepositoryURL() + "service/" + serviceInterface.getName() + '/'); //$NON-NLS-1$
        return new RestClientConnection(server, serviceInterface.getName(), base.resolve(relativeUri).toString());
    }

    /**
     * A request to a resource of the service.
     */
    public static class RestClientConnection extends RestClientConnectionBase implements IRestClientConnection {

        /**
         * The interface name, returned as the service URI and used in unmarshall's error message.
         */
        private final String serviceUri;

        RestClientConnection(RemoteTeamServer server, String serviceUri, String uri) {
            super(server, uri);
            this.serviceUri = serviceUri;
        }

        public String getServiceUri() {
            return serviceUri;
        }

        public Response doGet() throws TeamRepositoryException {
            return answer(execute("GET", null, -1, null)); //$NON-NLS-1$
        }

        public Response doPost(InputStream body, long length, String contentType) throws TeamRepositoryException {
            // A null body takes the same body-less path as GET, and length and contentType are
            // then ignored.
            return answer(execute("POST", body, length, contentType)); //$NON-NLS-1$
        }

        public Object unmarshall(InputStream in) throws TeamRepositoryException {
            try {
                // The whole answer is read into memory and decoded as UTF-8 before parsing; the
                // stream is left open.
                return TeamServiceMarshaller.fromXmi(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new TeamRepositoryException("Cannot read the answer of " + serviceUri + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        private Response answer(final HttpURLConnection connection) throws TeamRepositoryException {
            final int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
                throw server.toException(e);
            }
            // No Response is returned for a status of 400 or more: an exception read from the
            // answer is rethrown as a TeamRepositoryException, and otherwise a failure is built
            // from the status.
            if (status >= 400) {
                Throwable thrown = server.readThrown(connection);
                throw thrown != null ? RemoteTeamServer.asTeamRepositoryException(thrown) : server.statusFailure(connection);
            }
            final InputStream in = openResponseStream(connection);
            return new Response() {
                public StatusCode getStatusCode() {
                    // For example, 200 gives OK and 304 gives NOT_MODIFIED, while 204 or any other
                    // status below 400 gives OTHER.
                    switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        return StatusCode.OK;
                    case HttpURLConnection.HTTP_CREATED:
                        return StatusCode.CREATED;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        return StatusCode.NOT_MODIFIED;
                    default:
                        return StatusCode.OTHER;
                    }
                }

                public String getResponseHeader(String name) {
                    // Read from the connection on each call; null when the answer has no such
                    // header.
                    return connection.getHeaderField(name);
                }

                public InputStream getResponseStream() {
                    return in;
                }
            };
        }
    }
}
