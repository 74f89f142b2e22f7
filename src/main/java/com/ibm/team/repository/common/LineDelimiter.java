package com.ibm.team.repository.common;

/**
 * The line delimiter of text content. NONE leaves the text as it is; PLATFORM stands for the
 * delimiter of the platform that reads the text.
 */
public enum LineDelimiter {

    LINE_DELIMITER_NONE("NONE"), //$NON-NLS-1$
    LINE_DELIMITER_LF("LF"), //$NON-NLS-1$
    LINE_DELIMITER_CRLF("CRLF"), //$NON-NLS-1$
    LINE_DELIMITER_CR("CR"), //$NON-NLS-1$
    LINE_DELIMITER_PLATFORM("PLATFORM"); //$NON-NLS-1$

    /**
     * The token returned by asQuery, e.g. "CRLF" for LINE_DELIMITER_CRLF.
     */
    private final String query;

    private LineDelimiter(String query) {
        this.query = query;
    }

    /**
     * @return LF, CRLF or CR, after the <code>line.separator</code> of this JVM
     */
    public static LineDelimiter getPlatformDelimiter() {
        String separator = System.getProperty("line.separator"); //$NON-NLS-1$
        // The constant comes first in each comparison, so an unset property (null) does not throw.
        if ("\r\n".equals(separator)) { //$NON-NLS-1$
            return LINE_DELIMITER_CRLF;
        }
        if ("\r".equals(separator)) { //$NON-NLS-1$
            return LINE_DELIMITER_CR;
        }
        // "\n", any other separator, and an unset property all map to LF.
        return LINE_DELIMITER_LF;
    }

    /**
     * @return the token of this delimiter in a URI query, e.g. "CRLF"
     */
    public String asQuery() {
        return query;
    }
}
