// Stand-in for the repository server: a service that answers REST requests below its service path.
package com.ibm.team.repository.stub;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

/**
 * A service of the stand-in reached as {@code R + "service/" + interface name + "/" + path}. The session
 * is already checked and the request body already read; the service sends the whole answer.
 */
public interface RestService {

    /**
     * @param exchange the request, to be answered with {@link StandInServer#send}
     * @param path the raw path after the interface name and its '/', without the query
     * @param body the request body (empty for a GET)
     */
    void handle(HttpExchange exchange, String path, byte[] body) throws IOException;
}
