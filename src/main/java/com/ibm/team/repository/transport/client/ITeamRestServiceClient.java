package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.net.URI;

/**
 * Client of a REST service of the repository (an interface extending ITeamRestService), whose
 * resources lie under <code>service/&lt;interface name&gt;/</code> of the repository URL.
 */
public interface ITeamRestServiceClient {

    /**
     * @return a connection to the absolute location
     */
    IRestClientConnection getConnection(Location location);

    /**
     * @param relativeUri a URI relative to the resources of the service
     * @return a connection to it
     */
    IRestClientConnection getConnection(URI relativeUri);

    /**
     * One request to one resource. Error answers (status 400 and above) are thrown: the
     * exception the server sent, ItemNotFoundException for 404, AuthenticationException for 401
     * and 403, or else TeamServiceException.
     */
    interface IRestClientConnection {

        /**
         * @return the name of the service interface
         */
        String getServiceUri();

        void addRequestHeader(String name, String value);

        Response doGet() throws TeamRepositoryException;

        /**
         * @param body the bytes to send
         * @param length the number of bytes of the body
         * @param contentType the content type of the body
         */
        Response doPost(InputStream body, long length, String contentType) throws TeamRepositoryException;

        /**
         * @return the object of an XMI answer body
         */
        Object unmarshall(InputStream in) throws TeamRepositoryException;

        /**
         * Closes the answer; the connection cannot be used any more.
         */
        void release();

        interface Response {

            enum StatusCode {
                /** 200 */
                OK,
                /** 201 */
                CREATED,
                /** 304 */
                NOT_MODIFIED,
                /** any other status below 400 */
                OTHER
            }

            StatusCode getStatusCode();

            /**
             * @return the value of the header of the answer, or <code>null</code>
             */
            String getResponseHeader(String name);

            /**
             * @return the body of the answer
             */
            InputStream getResponseStream();
        }
    }
}
