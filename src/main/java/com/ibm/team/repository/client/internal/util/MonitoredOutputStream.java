package com.ibm.team.repository.client.internal.util;

import com.ibm.team.repository.client.internal.nls.Messages;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Wraps an OutputStream and updates a progress monitor, and retries write,
 * flush and close operations that were interrupted (based on nested
 * {@link InterruptedIOException}s). The monitor is advanced in percent of the
 * estimated number of bytes.
 */
public class MonitoredOutputStream extends FilterOutputStream {
	/**
	 * Limit on interrupted attempts in a row; write(byte[], int, int) and flush() restart the
	 * count whenever an attempt makes progress.
	 */
	private int numAttempts;
	private final IProgressMonitor monitor;
	private final long estimatedBytes;
	private long writtenBytes;
	private boolean cancellable;

	/**
	 * Create a new instance of this class that sends output and possibly
	 * updates a progress monitor. The progress monitor is beginTask()'ed
	 * within this method with 100 units of work.
	 * 
	 * @param out
	 *            the output stream into which to write
	 * @param numAttempts
	 *            the number of attempts at a write or flush before throwing the
	 *            exception
	 * @param estimatedBytes
	 *            the size the stream is expected to be
	 * @param monitor
	 *            the progress monitor
	 */
	public MonitoredOutputStream(OutputStream out, int numAttempts, long estimatedBytes, IProgressMonitor monitor) {
		super(out);
		this.numAttempts = numAttempts;
		this.estimatedBytes = estimatedBytes;
		this.cancellable = true;
		this.monitor = monitor;
		if (this.monitor != null) {
			// Progress is tracked in percent, so the task is sized at 100 units and advance()
			// converts bytes into those units.
			this.monitor.beginTask(null, 100);
		}
	}

	@Override
	public void write(int b) throws IOException {
		int attempts = 0;
		while (true) {
			// Checked before every attempt, including retries, so a cancel ends a stalled retry
			// loop with OperationCanceledException rather than an IOException.
			cancelIfRequested();
			try {
				out.write(b); // throws InterruptedIOException
				advance(1);
				return;
			} catch (final InterruptedIOException e) {
				// If a socket should time out during this write
				// we count this as an attempt to write. If we refuse
				// to retry, we throw a new InterruptedIOException.
				attempts++;
				// This counter is never reset, so numAttempts interruptions in total end a
				// single-byte write.
				if (attempts == numAttempts) {
					throw new InterruptedIOException(
							Messages.getServerString("MonitoredOutputStream.WriteTimeout")); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Ensures that the entire length of all requested bytes is written - not
	 * just partial writes.
	 * 
	 * @see java.io.FilterOutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int len_left = len;
		int off_left = off;
		int bytesTransferred = 0;
		int attempt_now_no_progress = 0;
		int bytes_in_total = 0;
		// keep writing until we are reached len bytes
		while (true) {
			cancelIfRequested();
			try {
				// the first time through the loop is the actual write
				out.write(b, off_left, len_left); // throws
													// InterruptedIOException
				advance(len_left);
				return;
			} catch (final InterruptedIOException e) {
				// The interrupted call may already have written part of the range; only that part
				// is counted and skipped on the next try.
				bytesTransferred = e.bytesTransferred;
				// We were interrupted - there may have been some progress.
				if (bytesTransferred > 0) {
					advance(bytesTransferred);
					len_left = len_left - bytesTransferred;
					// Even if we had timed out, we have effectively
					// completed the write, since no more bytes remain
					// to be written.
					if (len_left <= 0) {
						return;
					}

					// If there is something left, try again and see.
					off_left = off_left + bytesTransferred;
					// This sums the bytes written by interrupted attempts and is reported in the
					// final exception's bytesTransferred.
					bytes_in_total = bytes_in_total + bytesTransferred;
					// Progress was made, so the attempt counter starts over
					attempt_now_no_progress = 0;
				}
				// It's possible that there was no progress at all this attempt.
				// Still count it.
				attempt_now_no_progress++;
				// Example: with numAttempts 3, three interruptions in a row that write nothing end
				// the write, and any partial progress in between restarts the count.
				if (attempt_now_no_progress == numAttempts) {
					// Report the total number of bytes transferred over all
					// interrupted attempts.
					final InterruptedIOException e2 = new InterruptedIOException(
							Messages.getServerString("MonitoredOutputStream.WriteTimeout")); //$NON-NLS-1$
					e2.bytesTransferred = bytes_in_total;
					throw e2;
				}
			}
		}
	}

	@Override
	public void flush() throws IOException {
		int bytes_total = 0;
		int attempts = 0;
		while (true) {
			cancelIfRequested();
			try {
				out.flush(); // throws InterruptedIOException
				return;
			} catch (final InterruptedIOException e) {
				// We were interrupted - there may have been some progress.
				final int bytesTransferred = e.bytesTransferred;
				if (bytesTransferred > 0) {
					// Same rule as the array write: partial progress resets the count, and the
					// total is reported if the retries run out.
					bytes_total += bytesTransferred;
					// Progress was made, so the attempt counter starts over
					attempts = 0;
				}
				// It's possible that there was no progress at all this attempt.
				// Still count it.
				attempts++;
				if (attempts == numAttempts) {
					// Report the total number of bytes transferred over all
					// interrupted attempts.
					final InterruptedIOException e2 = new InterruptedIOException(
							Messages.getServerString("MonitoredOutputStream.WriteTimeout")); //$NON-NLS-1$
					e2.bytesTransferred = bytes_total;
					throw e2;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// If the flush fails, close is given only a single attempt.
		int attempts = numAttempts - 1;
		boolean closed = false;
		try {
			// flush first, because close through filter without retries.
			out.flush(); // throws InterruptedIOException
			// A successful flush gives close the full numAttempts tries. Example: with numAttempts
			// 3 and a failed flush, the first close interruption raises attempts to 3 and throws.
			attempts = 0;
		} finally {
			// Runs in finally, so close is tried even when flush throws; an InterruptedIOException
			// from close then replaces the flush exception.
			while (!closed) {
				try {
					out.close();
					closed = true;
				} catch (final InterruptedIOException e) {
					// Cancel is checked only after a failed close, so the first close call always
					// happens.
					cancelIfRequested();
					attempts++;
					if (attempts == numAttempts) {
						throw new InterruptedIOException(
								Messages.getServerString("MonitoredOutputStream.CloseTimeout")); //$NON-NLS-1$
					}
				}
			}
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Sets whether an OperationCanceledException should be throws according to
	 * the user pressing cancel on the progress monitor. The default is true,
	 * but should be set to false after the upload is no longer cancellable.
	 * 
	 * @param cancellable
	 *            whether cancellation through the monitor is honoured
	 */
	public void setIsCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * Throws OperationCanceledExecption if cancellation is requested by the
	 * user (according to the progress monitor).
	 */
	private void cancelIfRequested() {
		// With cancellable false or no monitor, cancel requests are ignored.
		if (cancellable && monitor != null) {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}
	}

	/**
	 * Increments the progress monitor according to the number of bytes we have
	 * finished requested.
	 * 
	 * @param writeRequestBytes
	 *            the number of bytes just written
	 */
	private void advance(long writeRequestBytes) {
		if (monitor != null) {
			// Reports only the change in whole percent, so small writes report 0 until they cross
			// a boundary. Example: with estimatedBytes 1000, going from 5 to 12 bytes gives 0 then
			// 1, so worked(1). estimatedBytes must be nonzero when a monitor is given.
			final int old = (int) ((writtenBytes * 100) / estimatedBytes);
			writtenBytes += writeRequestBytes;
			final int now = (int) ((writtenBytes * 100) / estimatedBytes);
			monitor.worked(now - old);
		}
	}
}
