package com.ibm.team.repository.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * The bytes of the text of a reader, written in the encoding the reader decoded with: that of a
 * {@link LineDelimiterVerifier} or an InputStreamReader, else the JVM default.
 */
public class ReaderToInputStream extends InputStream {

    private final Reader reader;

    private final char[] chars = new char[4096];

    private final ByteArrayOutputStream sink = new ByteArrayOutputStream(8192);

    /** Encodes into sink; it keeps a high surrogate until its low surrogate arrives. */
    private final Writer writer;

    private byte[] bytes = new byte[0];

    private int position = 0;

    private boolean eof = false;

    public ReaderToInputStream(Reader reader) {
        this(reader, charsetOf(reader).newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE));
    }

    /**
     * @param encoder writes the text of <code>reader</code> as the bytes of this stream
     */
    public ReaderToInputStream(Reader reader, CharsetEncoder encoder) {
        this.reader = reader;
        this.writer = new OutputStreamWriter(sink, encoder);
    }

    private static Charset charsetOf(Reader reader) {
        if (reader instanceof LineDelimiterVerifier) {
            return ((LineDelimiterVerifier) reader).getCharset();
        }
        if (reader instanceof InputStreamReader) {
            String name = ((InputStreamReader) reader).getEncoding();
            if (name != null && Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        }
        return Charset.defaultCharset();
    }

    /**
     * @return false at the end of the text
     */
    private boolean fill() throws IOException {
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
    public int available() throws IOException {
        return bytes.length - position;
    }

    /**
     * Closes the reader, and so the stream under it.
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }
}
