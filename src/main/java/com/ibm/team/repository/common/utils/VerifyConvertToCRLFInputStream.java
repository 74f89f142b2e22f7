package com.ibm.team.repository.common.utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the text of a byte stream with every line delimiter made CRLF. Bytes that are not valid
 * in the encoding make a read fail with an IOException.
 */
public class VerifyConvertToCRLFInputStream extends LineDelimiterVerifier {

    /**
     * @param in the bytes of the text
     * @param encoding the encoding of the text
     * @throws UnsupportedEncodingException if the encoding is not known
     */
    public VerifyConvertToCRLFInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
        super(in, encoding, "\r\n", true); //$NON-NLS-1$
    }
}
