package com.ibm.team.repository.common.util;

/**
 * Base64 encoding and decoding of bytes.
 */
public class Base64 {

    public static byte[] encode(byte[] bytes) {
        // The output has no line breaks, and decode accepts it as well as wrapped input.
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /**
     * Line breaks in the input are ignored.
     */
    public static byte[] decode(byte[] bytes) {
        // The MIME decoder skips any character outside the Base64 alphabet instead of failing.
        return java.util.Base64.getMimeDecoder().decode(bytes);
    }

    private Base64() {
        // static methods only
    }
}
