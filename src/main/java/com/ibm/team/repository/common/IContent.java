package com.ibm.team.repository.common;

/**
 * Description of stored content (bytes kept by the content service).
 */
public interface IContent {

    public UUID getContentId();

    public String getContentType();

    /**
     * @return the character encoding of text content, or <code>null</code>
     */
    public String getCharacterEncoding();

    /**
     * Describes the stored text. LINE_DELIMITER_NONE means its lines were left as they are.
     */
    public LineDelimiter getLineDelimiter();

    /**
     * @return the number of stored bytes
     */
    public long getRawLength();
}
