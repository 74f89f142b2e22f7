package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.common.utils.ReaderToInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * The bytes of a stream of text, decoded in one encoding and written again in another. Bytes
 * that are not valid in the source encoding, or an unknown encoding, make a read fail with an
 * IOException.
 */
public class EncodingConvertingInputStream extends InputStream {

    private final InputStream in;

    private final String fromCharset;

    private final String toCharset;

    /**
     * Null until the first read builds it.
     */
    private InputStream converted;

    /**
     * @param in the text in <code>fromCharset</code>
     * @param fromCharset the encoding of <code>in</code>
     * @param toCharset the encoding of the bytes read from this stream
     */
    public EncodingConvertingInputStream(InputStream in, String fromCharset, String toCharset) {
        this.in = in;
        this.fromCharset = fromCharset;
        this.toCharset = toCharset;
    }

    /**
     * Sets up the decoder and the encoder on the first read, so that an unknown encoding is an
     * IOException of the read.
     */
    private InputStream converted() throws IOException {
        if (converted == null) {
            // REPORT turns malformed or unmappable input into an exception instead of a silent
            // replacement character.
            InputStreamReader reader = new InputStreamReader(in, charset(fromCharset).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT));
            // The encoder also reports, so text that the target encoding cannot hold fails the
            // read.
            converted = new ReaderToInputStream(reader, charset(toCharset).newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT));
        }
        return converted;
    }

    private static Charset charset(String name) throws UnsupportedEncodingException {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(name);
        }
    }

    @Override
    public int read() throws IOException {
        return converted().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return converted().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closes the source directly, which also works when no read ever built the converter.
        in.close();
    }
}
