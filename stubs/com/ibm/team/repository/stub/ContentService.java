// Stand-in for the repository server: the content service, keeping the bytes of contents in memory.
package com.ibm.team.repository.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in's {@link IDirectWritingContentService}: PUT {@code service/<FQN>/<contentId>?mediaType=..&size=..
 * &hashCode=..} stores the body under the client's content id once its size and hash are checked; GET of the
 * same path answers the stored bytes. The other content services share its store.
 */
public class ContentService implements IDirectWritingContentService, RestService {

    /** The bytes of a stored content and its media type. */
    record Stored(byte[] bytes, String mediaType) {
    }

    private final Map<UUID, Stored> contents = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("PUT")) {
                Map<String, String> query = StandInServer.query(exchange);
                TeamContent content = new TeamContent().setContentId(UUID.valueOf(path))
                        .setMediaType(query.get("mediaType")).setCharacterEncoding(query.get("charset"))
                        .setInputStream(new ByteArrayInputStream(body));
                if (query.containsKey("size"))
                    content.setSize(Long.parseLong(query.get("size")));
                if (query.containsKey("hashCode"))
                    content.setContentHashCode(new HashCode(query.get("hashCode")));
                put(content);
                StandInServer.send(exchange, 200, "text/plain; charset=UTF-8", "");
            } else if (exchange.getRequestMethod().equals("GET")) {
                TeamContent content = get(path);
                StandInServer.send(exchange, 200, content.getMediaType(), content.getInputStream().readAllBytes());
            } else {
                StandInServer.send(exchange, 404, "text/plain; charset=UTF-8", "no such resource: " + path);
            }
        } catch (TeamRepositoryException e) {
            sendThrown(exchange, e);
        }
    }

    /** Reads the stream to its end and stores the bytes, if they have the announced size and hash. */
    @Override
    public void put(TeamContent content) throws TeamRepositoryException, IOException {
        HashComputingInputStream in = new HashComputingInputStream(content.getInputStream());
        byte[] bytes = in.readAllBytes();
        String id = content.getContentId().getUuidValue();
        if (content.getSize() >= 0 && content.getSize() != bytes.length)
            throw new TeamRepositoryException("The content " + id + " has " + bytes.length + " bytes, not "
                    + content.getSize());
        if (content.getContentHashCode() != null && !content.getContentHashCode().getValue().equals(in.getHash()))
            throw new TeamRepositoryException("The bytes of the content " + id + " do not have the hash "
                    + content.getContentHashCode().getValue());
        store(content.getContentId(), bytes, content.getMediaType());
    }

    @Override
    public TeamContent get(String contentId) throws TeamRepositoryException {
        UUID id = UUID.valueOf(contentId);
        Stored stored = find(id);
        return new TeamContent().setContentId(id).setMediaType(stored.mediaType).setSize(stored.bytes.length)
                .setInputStream(new ByteArrayInputStream(stored.bytes));
    }

    void store(UUID contentId, byte[] bytes, String mediaType) {
        contents.put(contentId, new Stored(bytes, mediaType != null ? mediaType : "application/octet-stream"));
    }

    Stored find(UUID contentId) throws ItemNotFoundException {
        Stored stored = contents.get(contentId);
        if (stored == null)
            throw new ItemNotFoundException("No content " + contentId.getUuidValue());
        return stored;
    }

    /** An error answer that the client turns back into the exception. */
    static void sendThrown(HttpExchange exchange, Throwable thrown) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        TeamServiceMarshaller.writeThrowable(answer, thrown);
        StandInServer.send(exchange, 500, TeamServiceMarshaller.CONTENT_TYPE, answer.toByteArray());
    }
}
