// Stand-in for the repository server: the repository's REST resources (build id, product version, clock).
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.sun.net.httpserver.HttpExchange;

/**
 * GET {@code R + "service/" + IRepositoryRestService + "/" + id} for id = buildId, productVersion, time:
 * one line of text/plain.
 */
public class RepositoryRestService implements IRepositoryRestService, RestService {

    private static final DateTimeFormatter RFC_3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final StandInServer server;

    public RepositoryRestService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        String value = null;
        if (exchange.getRequestMethod().equals("GET")) {
            // A real repository server reports its own build; this stub builds the id from its
            // version behind a fixed prefix.
            if (path.equals("buildId"))
                value = "StandIn-" + server.getServerVersion();
            else if (path.equals("productVersion"))
                value = server.getServerVersion();
            else if (path.equals("time"))
                value = RFC_3339.format(ZonedDateTime.now(ZoneOffset.UTC));
        }
        if (value == null)
            StandInServer.send(exchange, 404, "text/plain; charset=UTF-8", "no such resource: " + path);
        else
            StandInServer.send(exchange, 200, "text/plain; charset=UTF-8", value + "\n");
    }
}
