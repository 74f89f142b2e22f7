/*
 * Holds the metadata of a stored content blob as named properties: content id, type, encoding,
 * length, line delimiter data, checksum and delta predecessor. It is a ModelObject rather than an
 * ItemHandle, so it has no item id or state id of its own.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;

/**
 * Description of stored content, embedded in the items that refer to it.
 */
public class Content extends ModelObject implements IContent {

    protected Content() {
        super();
    }

    public UUID getContentId() {
        return (UUID) get("contentId"); //$NON-NLS-1$
    }

    public void setContentId(UUID contentId) {
        set("contentId", contentId); //$NON-NLS-1$
    }

    public String getContentType() {
        return (String) get("contentType"); //$NON-NLS-1$
    }

    public void setContentType(String contentType) {
        set("contentType", contentType); //$NON-NLS-1$
    }

    public String getCharacterEncoding() {
        return (String) get("characterEncoding"); //$NON-NLS-1$
    }

    public void setCharacterEncoding(String characterEncoding) {
        set("characterEncoding", characterEncoding); //$NON-NLS-1$
    }

    /**
     * @return the number of stored bytes (after any line delimiter conversion)
     */
    public long getContentLength() {
        return getLong("contentLength"); //$NON-NLS-1$
    }

    /**
     * The length is boxed with Long.valueOf because properties are stored as objects; getLong
     * reads it back as a primitive.
     */
    public void setContentLength(long contentLength) {
        set("contentLength", Long.valueOf(contentLength)); //$NON-NLS-1$
    }

    public long getRawLength() {
        // No separate raw length is kept, so the raw length always equals the stored length. That
        // is the length measured after any line delimiter conversion.
        return getContentLength();
    }

    /**
     * The delta predecessor is stored as a bare UUID, not as an item handle.
     */
    public void setDeltaPredecessor(UUID deltaPredecessor) {
        set("deltaPredecessor", deltaPredecessor); //$NON-NLS-1$
    }

    public LineDelimiter getLineDelimiter() {
        return (LineDelimiter) get("lineDelimiter"); //$NON-NLS-1$
    }

    public void setLineDelimiter(LineDelimiter lineDelimiter) {
        set("lineDelimiter", lineDelimiter); //$NON-NLS-1$
    }

    public String getChecksum() {
        return (String) get("checksum"); //$NON-NLS-1$
    }

    public void setChecksum(String checksum) {
        set("checksum", checksum); //$NON-NLS-1$
    }

    public long getLineDelimiterCount() {
        return getLong("lineDelimiterCount"); //$NON-NLS-1$
    }

    public void setLineDelimiterCount(long lineDelimiterCount) {
        set("lineDelimiterCount", Long.valueOf(lineDelimiterCount)); //$NON-NLS-1$
    }
}
