package com.ibm.team.repository.client.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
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

    private Reader reader;

    private final ByteArrayOutputStream sink = new ByteArrayOutputStream(8192);

    private Writer writer;

    private final char[] chars = new char[4096];

    private byte[] bytes = new byte[0];

    private int position = 0;

    private boolean eof = false;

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
    private void open() throws IOException {
        if (reader != null) {
            return;
        }
        Charset from = charset(fromCharset);
        Charset to = charset(toCharset);
        reader = new InputStreamReader(in, from.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT));
        writer = new OutputStreamWriter(sink, to.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT));
    }

    private static Charset charset(String name) throws UnsupportedEncodingException {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(name);
        }
    }

    /**
     * @return false at the end of the text
     */
    private boolean fill() throws IOException {
        open();
        while (position >= bytes.length) {
            if (eof) {
                return false;
            }
            int n = reader.read(chars, 0, chars.length);
            if (n < 0) {
                eof = true;
                writer.close();
            } else {
                writer.write(chars, 0, n);
                writer.flush();
            }
            bytes = sink.toByteArray();
            sink.reset();
            position = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return bytes[position++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, bytes.length - position);
        System.arraycopy(bytes, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
