package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.InputStream;

/**
 * The bytes of a content, as a stream, with their description. The content service sends the
 * stream as the body of the request and the description in the query of its URL.
 */
public class TeamContent {

    /**
     * Fields are not final and every setter returns this, so a content can be described in one
     * chained expression.
     */
    private String mediaType;
    private UUID contentId;
    private UUID predecessorContentId;
    private LineDelimiter lineDelimiter;
    private String characterEncoding;
    /**
     * -1 until setSize is called, meaning unknown; 0 is a real, empty content.
     */
    private long size = -1;
    /**
     * The server checks it against the bytes, so it must describe exactly the bytes the stream
     * gives.
     */
    private HashCode contentHashCode;
    /**
     * Only held here, never read or closed; put reads it to its end.
     */
    private InputStream inputStream;

    public TeamContent setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getMediaType() {
        return mediaType;
    }

    public TeamContent setContentId(UUID contentId) {
        this.contentId = contentId;
        return this;
    }

    public UUID getContentId() {
        return contentId;
    }

    public TeamContent setPredecessorContentId(UUID predecessorContentId) {
        this.predecessorContentId = predecessorContentId;
        return this;
    }

    public UUID getPredecessorContentId() {
        return predecessorContentId;
    }

    /**
     * @param lineDelimiter the line delimiter of the bytes as they are sent
     */
    public TeamContent setLineDelimiter(LineDelimiter lineDelimiter) {
        // Describes the bytes as sent, which may differ from how they were stored locally.
        this.lineDelimiter = lineDelimiter;
        return this;
    }

    public LineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public TeamContent setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
        return this;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * @param size the number of bytes of the stream, or -1 when unknown
     */
    public TeamContent setSize(long size) {
        this.size = size;
        return this;
    }

    public long getSize() {
        return size;
    }

    /**
     * @param contentHashCode the hash of the bytes of the stream, checked by the server
     */
    public TeamContent setContentHashCode(HashCode contentHashCode) {
        this.contentHashCode = contentHashCode;
        return this;
    }

    public HashCode getContentHashCode() {
        return contentHashCode;
    }

    public TeamContent setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
