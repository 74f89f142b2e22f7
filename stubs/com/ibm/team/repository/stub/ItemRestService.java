// Stand-in for the repository server: the items at their locations (GET R + "resource/itemOid/<type>/<itemId>[/<stateId>]").
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.net.URI;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.internal.IItemRestService;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;
import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in's {@link IItemRestService}. The path is the item location relative to the repository:
 * the current state, or the named state, in XMI; 304 when If-None-Match names the state id of the
 * state that would be sent; 404 when there is no such item or state.
 */
public class ItemRestService implements IItemRestService, RestService {

    private final StandInServer server;

    public ItemRestService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        IItemHandle handle = exchange.getRequestMethod().equals("GET") ? Location.location(URI.create(path)).getItemHandle() : null;
        IItem item = handle == null ? null : server.getItems().get(handle);
        if (item == null) {
            StandInServer.send(exchange, 404, "text/plain; charset=UTF-8", "no such item: " + path);
        } else if (item.getStateId().getUuidValue().equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            StandInServer.send(exchange, 200, "application/xml; charset=UTF-8", TeamServiceMarshaller.toXmi((EObject) item));
        }
    }
}
