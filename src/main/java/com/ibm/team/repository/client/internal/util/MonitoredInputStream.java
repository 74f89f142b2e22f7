package com.ibm.team.repository.client.internal.util;

import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Wraps an InputStream and accommodates for long transfers by allowing a configurable
 * number of failed reads and also accommodating for progress monitors.
 */
public class MonitoredInputStream extends FilterInputStream {

    /**
     * A retry ends once the count of interrupted attempts equals this value. Zero or a negative
     * value never matches.
     */
    private final int numAttempts;
    private final IProgressMonitor monitor;
    private       long readBytes;
    private final long estimatedBytes;
    private       boolean cancellable;
    private final String estimatedBytesHumanReadable;
    private final long startTime;
    
	/**
	 * @param in the stream to be monitored for activity.
	 * @param attempts the number of interrupted attempts allowed before giving up.
	 * @param estimatedBytes the expected number of bytes to transfer.
	 * @param intMonitor the progress monitor, may be null.
	 */
	public MonitoredInputStream(InputStream in, int attempts, long estimatedBytes, IProgressMonitor intMonitor) {
		super(in);
		numAttempts = attempts;
		this.estimatedBytes = estimatedBytes;
		readBytes = 0L;
		cancellable = true;
		monitor = intMonitor;
		if(monitor != null){
            // The monitor's total is estimatedBytes cast to int.
            monitor.beginTask(null, (int)estimatedBytes);
		}
		estimatedBytesHumanReadable = ClientUtil.bytesAsHumanReadable(estimatedBytes);
		startTime =  System.currentTimeMillis();
	}
	
	/**
	 * Close the inputStream, retrying on interruption until the number of attempts
	 * is reached, at which point an InterruptedIOException is thrown.
	 */
	public void close() throws IOException {
		int attempts = 0;
		boolean done = false;
		while (!done) {
			try {
				in.close();
				done = true;
			} catch (InterruptedIOException e) {
				// Retrying the close stops with OperationCanceledException if the monitor was
				// cancelled.
				cancelIfRequested();
				attempts++;
				if (attempts == numAttempts) {
					throw new InterruptedIOException(Messages.getServerString("_NoId.MonitoredInputStream.CloseTimeout")); //$NON-NLS-1$
				}
			}
		}
		//if it timed out then we would have had an IOException
        if(monitor != null){
            monitor.subTask("");
            monitor.done();
        }
	}

    public int read() throws IOException {
        int attempts = 0;
        while (true) {
            cancelIfRequested();
            try {
                int c = in.read();
                // End of stream (-1) is passed through without counting progress.
                if (c != -1) {
                    advance(1L);
                }
                return c;
            } catch (InterruptedIOException e) {
                attempts++;
                if (attempts == numAttempts) {
                    throw new InterruptedIOException(Messages.getServerString("_NoId.MonitoredInputStream.ReadTimeout")); //$NON-NLS-1$
                }
            }
        }
    }
	
	/**
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	public int read(byte b[], int off, int len) throws IOException {
        int attempts = 0;
        while (true) {
            cancelIfRequested();
            try {
                int c = in.read(b, off, len);
                if (c > 0) {
                    advance(c);
                }
                return c;
            } catch (InterruptedIOException ex) {
                // If part of the data arrived before the interruption, it is counted and returned
                // as a short read instead of being retried.
                int c = ex.bytesTransferred;
                if (c > 0) {
                    advance(c);
                    return c;
                }
                attempts++;
                if (attempts == numAttempts) {
                    throw new InterruptedIOException(Messages.getServerString("_NoId.MonitoredInputStream.ReadTimeout")); //$NON-NLS-1$
                }
            }
        }
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		int attempts = 0;
		while (true) {
		    cancelIfRequested();
			try {
				long c = in.skip(n);
				if (c > 0L) {
				    advance(c);
				}
				return c;
			} catch (InterruptedIOException e) {
				long count = e.bytesTransferred;
				// A partial skip is returned without advancing the monitor.
				if (count != 0) {
					return count;
				}
				attempts++;
				if (attempts == numAttempts) {
					throw new InterruptedIOException(Messages.getServerString("_NoId.MonitoredInputStream.ReadTimeout")); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * @param isCancellable whether the stream is considered cancellable
	 */
	public void setIsCancellable (boolean isCancellable) {
	    cancellable = isCancellable;
	}
	
	private void cancelIfRequested() {
	    // Cancellation applies only while cancellable is true and a monitor is present.
	    if (cancellable && monitor != null && monitor.isCanceled()) {
	        throw new OperationCanceledException();
	    }
	}
	
	private void advance (long c) {
        if(monitor != null){
            // Bytes are counted only when a monitor exists.
            readBytes += c;
            // Ticks stop once the estimate is passed, so the monitor never receives more work than
            // its total.
            if (readBytes <= estimatedBytes) {
                monitor.worked((int) c);
            }
            // The status text appears only after the first second of the transfer.
            if (startTime + 1000L < System.currentTimeMillis()) {
                String msg = NLS.bind(Messages.getServerString("_NoId.MonitoredInputStream.TransferStatus"),
                        ClientUtil.bytesAsHumanReadable(this.readBytes),
                        estimatedBytesHumanReadable);
                monitor.subTask(msg);
            }
        
		}
		
	}
    
    
}
