package com.ibm.team.repository.common.transport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Small helpers for HTTP requests.
 */
public class HttpUtil {

    /**
     * Media types of request and response bodies; toString gives the MIME type.
     */
    public enum MediaType {
        TEXT("text/plain"); //$NON-NLS-1$

        private final String mimeType;

        MediaType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            // Lets the constant be used wherever the MIME text is expected.
            return mimeType;
        }
    }

    /**
     * Character encodings of bodies; toString gives the Java charset name.
     */
    public enum CharsetEncoding {
        UTF8("UTF-8"); //$NON-NLS-1$

        private final String charsetName;

        CharsetEncoding(String charsetName) {
            this.charsetName = charsetName;
        }

        @Override
        public String toString() {
            return charsetName;
        }
    }

    /**
     * @return the uri without its trailing '/', if it has one
     */
    public static String trimTrailingSlash(String uri) {
        // A null uri passes through; only one '/' is removed, so "a//" becomes "a/".
        if (uri != null && uri.endsWith("/")) //$NON-NLS-1$
            return uri.substring(0, uri.length() - 1);
        return uri;
    }

    /**
     * @return a reader decoding the stream with the given encoding
     */
    public static Reader createReader(InputStream in, CharsetEncoding encoding) throws UnsupportedEncodingException {
        // The charset name comes from toString; "UTF-8" is supported by every JVM, so it never
        // throws for UTF8.
        return new InputStreamReader(in, encoding.toString());
    }
}
