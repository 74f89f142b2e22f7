/*
 * Input stream wrapper that reports each byte read or skipped to a progress session, and marks the
 * transfer complete on the first close. Every call except available and close first checks the
 * session for cancellation, and throws OperationCanceledException instead of touching the wrapped
 * stream.
 */
package com.ibm.team.repository.client.internal;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.OperationCanceledException;

public class ProgressTrackingInputStream extends InputStream {

    final InputStream wrapped;
    final ProgressHandlingContentManagerSession owner;
    /**
     * Prevents a second logTransferCompleted when close is called more than once.
     */
    boolean closed = false;

    public ProgressTrackingInputStream(InputStream wrapped, ProgressHandlingContentManagerSession owner) {
        this.wrapped = wrapped;
        this.owner = owner;
    }

    public int available() throws IOException {
        return wrapped.available();

    }

    public void close() throws IOException {
        if (!closed) {
            wrapped.close();
            closed = true;
            owner.logTransferCompleted();
        }
    }

    public void mark(int i) {
        handleCancelation();
        wrapped.mark(i);
    }

    public boolean markSupported() {
        handleCancelation();
        return wrapped.markSupported();
    }

    public int read() throws IOException {
        handleCancelation();
        int r = wrapped.read();
        // A value of -1 means end of stream, so nothing is logged.
        if (r != -1) {
            owner.logTransferredBytes(1);
        }
        return r;
    }

    public int read(byte[] b) throws IOException {
        handleCancelation();
        int r = wrapped.read(b);
        if (r != -1) {
            owner.logTransferredBytes(r);
        }
        return r;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        handleCancelation();
        int r = wrapped.read(b, off, len);
        if (r != -1) {
            owner.logTransferredBytes(r);
        }
        return r;
    }

    public void reset() throws IOException {
        handleCancelation();
        wrapped.reset();
    }

    public long skip(long i) throws IOException {
        handleCancelation();
        long r = wrapped.skip(i);
        // Skipped bytes count as transferred, and a skip of zero is still reported.
        owner.logTransferredBytes(r);
        return r;
    }

    private void handleCancelation() {
        if (owner.isCanceled()) {
            throw new OperationCanceledException();
        }
    }
}
