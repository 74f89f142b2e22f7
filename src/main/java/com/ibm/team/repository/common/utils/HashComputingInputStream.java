package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passes a stream through and computes the SHA-1 hash of every byte read from it.
 */
public class HashComputingInputStream extends FilterInputStream {

    private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

    private final MessageDigest digest;

    public HashComputingInputStream(InputStream in) {
        super(in);
        try {
            digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int read() throws IOException {
        // Both read methods go to in directly, so each byte is hashed once;
        // FilterInputStream.read(byte[]) ends in the three-argument read.
        int b = in.read();
        if (b != -1) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A count of 0 or -1 adds nothing to the hash.
        if (n > 0) {
            digest.update(b, off, n);
        }
        return n;
    }

    /**
     * Skipped bytes are read, so that they count in the hash.
     */
    @Override
    public long skip(long n) throws IOException {
        // Skip returns fewer than n only at the end of the stream, and returns 0 for n of 0 or
        // less.
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            // The minimum is at most 8192, so the cast keeps the value.
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
        // not supported: a reset would count bytes twice
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("mark/reset not supported"); //$NON-NLS-1$
    }

    /**
     * @return the lower-case hex SHA-1 of the bytes read so far
     */
    public String getHash() {
        byte[] hash;
        try {
            // digest() resets a digest, so a clone is finished instead; getHash can be called
            // again, and later reads still add to the hash.
            hash = ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        char[] text = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            // Each byte gives two hex digits, high nibble first; the masks drop the sign, e.g.
            // byte -1 gives "ff".
            text[2 * i] = HEX[(hash[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[hash[i] & 0xf];
        }
        return new String(text);
    }
}
