// Stand-in for the repository server: the content REST resources, sharing the content service's store.
package com.ibm.team.repository.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IContentRestService;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.sun.net.httpserver.HttpExchange;

/**
 * POST {@code service/<FQN>/content?hashcode=..} stores the body under a new id once its hash is checked
 * and answers 201 with {@code Location: .../content/<id>}; GET {@code content/<id>} answers the bytes.
 */
public class ContentRestService implements IContentRestService, RestService {

    private final StandInServer server;
    private final ContentService contents;

    public ContentRestService(StandInServer server, ContentService contents) {
        this.server = server;
        this.contents = contents;
    }

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("content")) {
                Map<String, String> query = StandInServer.query(exchange);
                HashComputingInputStream in = new HashComputingInputStream(new ByteArrayInputStream(body));
                in.readAllBytes();
                if (!in.getHash().equals(query.get("hashcode")))
                    throw new TeamRepositoryException("The posted bytes do not have the hash " + query.get("hashcode"));
                UUID id = UUID.generate();
                contents.store(id, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                exchange.getResponseHeaders().set("Location", server.getRepositoryURL() + "service/"
                        + IContentRestService.class.getName() + "/content/" + id.getUuidValue());
                StandInServer.send(exchange, 201, "text/plain; charset=UTF-8", "");
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("content/")) {
                ContentService.Stored stored = contents.find(UUID.valueOf(path.substring("content/".length())));
                StandInServer.send(exchange, 200, stored.mediaType(), stored.bytes());
            } else {
                StandInServer.send(exchange, 404, "text/plain; charset=UTF-8", "no such resource: " + path);
            }
        } catch (TeamRepositoryException e) {
            ContentService.sendThrown(exchange, e);
        }
    }
}
