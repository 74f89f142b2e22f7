package com.ibm.team.repository.common.utils;

import com.ibm.team.repository.common.LineDelimiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Line delimiter conversion helpers.
 */
public class LineDelimiterUtil {

    /**
     * Reads the text of a byte stream with every line delimiter made <code>target</code>. Bytes
     * that are not valid in the encoding are replaced, not reported.
     *
     * @param in the bytes of the text
     * @param encoding the encoding of the text
     * @param target LF, CRLF or CR
     * @return the reader of the converted text; its encoding is <code>encoding</code>
     * @throws IOException if the encoding is not known
     */
    public static Reader getNonVerifyingLineDelimiterConverter(InputStream in, String encoding, LineDelimiter target) throws IOException {
        String delimiter;
        // A null target throws NullPointerException at the switch, before the default branch is
        // reached.
        switch (target) {
        case LINE_DELIMITER_LF:
            delimiter = "\n"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_CRLF:
            delimiter = "\r\n"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_CR:
            delimiter = "\r"; //$NON-NLS-1$
            break;
        default:
            // Only enum constants other than the three delimiters reach this branch.
            throw new IllegalArgumentException(String.valueOf(target));
        }
        return new LineDelimiterVerifier(in, encoding, delimiter, false) {
            // the non-verifying converter
        };
    }

    private LineDelimiterUtil() {
        // static methods only
    }
}
