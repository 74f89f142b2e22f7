package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The content service: the bytes of a content travel as the body of
 * <code>PUT R + "service/com.ibm.team.repository.common.transport.IDirectWritingContentService/" + contentId</code>
 * (with the description of the content in the query) and of the answer to a GET of the same URL.
 */
final class ContentServiceClient implements IDirectWritingContentService {

    private static final String OCTET_STREAM = "application/octet-stream"; //$NON-NLS-1$

    private static final Map<String, String> HEADERS = Collections.singletonMap("Accept", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$

    private final RemoteTeamServer server;

    ContentServiceClient(RemoteTeamServer server) {
        this.server = server;
    }

    private String getUrl(String contentId) {
        return server.getRepositoryURL() + "service/" + IDirectWritingContentService.class.getName() + '/' + contentId; //$NON-NLS-1$
    }

    /**
     * Sends the bytes of the stream, to its end, in chunks; the query names the media type
     * (<code>mediaType</code>), the character encoding (<code>charset</code>), the predecessor
     * content (<code>predecessor</code>), the line delimiter (<code>lineDelimiter</code>, the
     * LineDelimiter name), the size (<code>size</code>) and the hash (<code>hashCode</code>),
     * where known.
     */
    public void put(TeamContent content) throws TeamRepositoryException, IOException {
        StringBuilder url = new StringBuilder(getUrl(content.getContentId().getUuidValue()));
        char separator = '?';
        separator = appendParameter(url, separator, "mediaType", content.getMediaType()); //$NON-NLS-1$
        separator = appendParameter(url, separator, "charset", content.getCharacterEncoding()); //$NON-NLS-1$
        if (content.getPredecessorContentId() != null)
            separator = appendParameter(url, separator, "predecessor", content.getPredecessorContentId().getUuidValue()); //$NON-NLS-1$
        if (content.getLineDelimiter() != null)
            separator = appendParameter(url, separator, "lineDelimiter", content.getLineDelimiter().name()); //$NON-NLS-1$
        if (content.getSize() >= 0)
            separator = appendParameter(url, separator, "size", Long.toString(content.getSize())); //$NON-NLS-1$
        if (content.getContentHashCode() != null)
            separator = appendParameter(url, separator, "hashCode", content.getContentHashCode().getValue()); //$NON-NLS-1$
        InputStream body = content.getInputStream() != null ? content.getInputStream() : InputStream.nullInputStream();
        HttpURLConnection connection = server.send(url.toString(), "PUT", HEADERS, body, -1, OCTET_STREAM); //$NON-NLS-1$
        if (connection.getResponseCode() / 100 == 2) {
            RemoteTeamServer.discard(connection);
            return;
        }
        throw failure(connection);
    }

    /**
     * @return the content with the bytes of the answer as its stream (to be closed by the
     *         caller), its media type and its size
     */
    public TeamContent get(String contentId) throws TeamRepositoryException, IOException {
        HttpURLConnection connection = server.send(getUrl(contentId), "GET", HEADERS, (byte[]) null, null); //$NON-NLS-1$
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw failure(connection);
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            throw server.toException(e);
        }
        return new TeamContent().setContentId(UUID.valueOf(contentId)).setMediaType(connection.getContentType())
                .setSize(connection.getContentLengthLong()).setInputStream(in);
    }

    private TeamRepositoryException failure(HttpURLConnection connection) throws TeamRepositoryException {
        Throwable thrown = server.readThrown(connection);
        return thrown != null ? RemoteTeamServer.asTeamRepositoryException(thrown) : server.statusFailure(connection);
    }

    private static char appendParameter(StringBuilder url, char separator, String name, String value) {
        if (value == null)
            return separator;
        url.append(separator).append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return '&';
    }
}
