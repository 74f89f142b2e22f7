package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.net.URI;

/**
 * Client of any HTTP resource, with the session and the TLS settings of the repository. Every
 * answer is handed back as it is, whatever its status.
 */
public interface ITeamRawRestServiceClient {

    /**
     * @param absoluteUri the resource
     */
    IRawRestClientConnection getConnection(URI absoluteUri);

    interface IRawRestClientConnection {

        /**
         * @return the name of the raw client interface
         */
        String getServiceUri();

        Response doGet() throws TeamRepositoryException;

        interface Response {

            int getStatusCode();

            String getStatusText();

            /**
             * @return the body of the answer (also of an error answer); never <code>null</code>
             */
            InputStream getResponseStream();
        }
    }
}
