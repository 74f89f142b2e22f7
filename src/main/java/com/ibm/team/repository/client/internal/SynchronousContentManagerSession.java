/*
 * Runs content downloads and uploads one at a time on the caller's thread. Each handler is driven
 * through its start, stream or store, and completion callbacks, with a cancellation check between
 * steps. Failures from the content manager are not thrown. Each is turned into a status, merged
 * with any error the handler raises while being told of the failure, and added to errorStatus,
 * which getErrorStatus exposes. An upload is retried as often as the handler's uploadFailed
 * returns true.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerInputStreamProvider;
import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.client.IUploadHandler;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An implementation of IContentManagerSession in which operations are done entirely 
 * synchronously, though cancellation is still supported.
 * Note: this class is subject to change and should not be used directly.
 * Instead, use the API defined in {@link IContentManagerSession}.
 */
public class SynchronousContentManagerSession extends ProgressHandlingContentManagerSession {
	
	private final IContentManager contentManager;

	/**
	 * A container whose children are the statuses of failed retrievals and stores, one per
	 * failure.
	 */
	MultiStatus errorStatus = new MultiStatus("com.ibm.team.repository.client", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
	
	public SynchronousContentManagerSession(String name, int handlerCount, IContentManager cm, IProgressMonitor mon) {
		super(name, handlerCount, true, mon);
		this.contentManager = cm;
	}

	/**
	 * All work has already finished when each internal call returns, so join only turns a
	 * cancellation into OperationCanceledException.
	 */
	public void join() {
		if (isCanceled()) {
			throw new OperationCanceledException();
		}
	}
	
	/**
	 * Each content uses one unit of the session monitor. Cancellation exceptions from handleCancel
	 * are not caught here and reach the caller.
	 */
	public void internalRetrieveContent(IContent content, IDownloadHandler handler) throws TeamRepositoryException {
		try {
			handleCancel(content, handler);
			handler.downloadStart(content);
			InputStream in = contentManager.retrieveContentStream(content, monitor.newChild(1));
			try {
				handler.downloadStreamAcquired(content, in);
			} finally {
				try {
					// The stream is closed even when the handler throws, and any error while
					// closing is ignored.
					in.close();
				} catch (IOException e) {
					//ignore
				}
			}
			// A cancel seen after the stream step, or even after downloadCompleted, still calls
			// downloadCanceled and throws.
			handleCancel(content, handler);
			handler.downloadCompleted(content);
			handleCancel(content, handler);
		} catch (TeamRepositoryException e) {
			IStatus statusToReturn = null;
			// When the cause is a CoreException, its status is nested under a MultiStatus so that
			// its detail is kept.
			if (e.getCause() instanceof CoreException) {
				statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, //$NON-NLS-1$
						Messages.getServerString("SynchronousContentManagerSession.ErrorRetrievingContent"), e); //$NON-NLS-1$
				((MultiStatus) statusToReturn).add(((CoreException) e.getCause()).getStatus());
			} else {
				statusToReturn = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0,  //$NON-NLS-1$
						Messages.getServerString("SynchronousContentManagerSession.ErrorRetrievingContent"), e); //$NON-NLS-1$
			}
			try {
				handler.downloadFailed(content, e);
			} catch (Exception unexpectedFailure) {
				IStatus anotherError = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0,  //$NON-NLS-1$
						Messages.getServerString("SynchronousContentManagerSession.ErrorNotifyingHandler"), unexpectedFailure); //$NON-NLS-1$
				if (statusToReturn instanceof MultiStatus) {
					((MultiStatus) statusToReturn).add(anotherError);
				} else {
					// A plain Status is replaced by a MultiStatus that holds both the failure and
					// the handler's error.
					statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, new IStatus[] { //$NON-NLS-1$
							statusToReturn, anotherError },
							Messages.getServerString("SynchronousContentManagerSession.ErrorRetrievingContent"), //$NON-NLS-1$
							null);
				}
			}
			errorStatus.add(statusToReturn);
			// Ignore the failure, report status via getErrorStatus
		}
	}

	protected void internalStoreContent(IUploadHandler handler) throws TeamRepositoryException {
		// Each attempt gets 95 of the 100 units on this child monitor.
		SubMonitor progress = monitor.newChild(1).setWorkRemaining(100);
		// The loop exits through break, and only a requested retry repeats it.
		while (true) { // Just allows us to loop, treats the loop like a try
			try {
				handleCancel(handler);
				IContentManagerInputStreamProvider streamProvider = handler.getStreamProvider();
				String contentType = handler.getContentType();
				String characterEncoding = handler.getCharacterEncoding();
				LineDelimiter lineDelimiter = handler.getLineDelimiter();
				UUID predecessorId = handler.getPredecessorContentId();
				handler.uploadStart();

				IContent content = contentManager.storeContent(contentType, characterEncoding, lineDelimiter,
						streamProvider, predecessorId, progress.newChild(95));
				handleCancel(handler);
				handler.uploadCompleted(content);
				handleCancel(handler);
				break;
			} catch (TeamRepositoryException e) {
				IStatus statusToReturn = null;
				if (e.getCause() instanceof CoreException) {
					statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, //$NON-NLS-1$
							Messages.getServerString("SynchronousContentManagerSession.ErrorStoringContent"), e); //$NON-NLS-1$
					((MultiStatus) statusToReturn).add(((CoreException) e.getCause()).getStatus());
				} else {
					statusToReturn = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, //$NON-NLS-1$
							Messages.getServerString("SynchronousContentManagerSession.ErrorStoringContent"), e); //$NON-NLS-1$
				}
				try {
					// Resetting the work to 101 and giving one unit to uploadFailed leaves 100, so
					// every retry starts from the same budget and its store again takes 95.
					progress.setWorkRemaining(101);
					// A true answer asks for a retry, and the status built above is dropped.
					if (handler.uploadFailed(e, progress.newChild(1))) {
						// retry requested, go back to top of loop:
						continue;
					}
				} catch (Exception unexpectedFailure) {
					IStatus anotherError = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, //$NON-NLS-1$
							Messages.getServerString("SynchronousContentManagerSession.ErrorNotifyingHandler"), unexpectedFailure); //$NON-NLS-1$
					if (statusToReturn instanceof MultiStatus) {
						((MultiStatus) statusToReturn).add(anotherError);
					} else {
						statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, new IStatus[] { //$NON-NLS-1$
								statusToReturn, anotherError },
								Messages.getServerString("SynchronousContentManagerSession.ErrorStoringContent"), null); //$NON-NLS-1$
					}
				}
				// Recorded when the handler declines a retry or throws while being notified.
				errorStatus.add(statusToReturn);
				// The error is recorded in errorStatus; the exception is not rethrown.
			}
			// No retry requested, get out of the loop
			break;
		}
	}
	
	/**
	 * Tells the handler about the cancellation and then throws OperationCanceledException. If the
	 * handler itself fails, its TeamRepositoryException is wrapped in a RuntimeException and
	 * thrown instead.
	 */
	private void handleCancel(IContent content, IDownloadHandler handler) {
		if (isCanceled()) {
			try {
				handler.downloadCanceled(content);
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}
			throw new OperationCanceledException();
		}
	}
	
	private void handleCancel(IUploadHandler handler) {
		if (isCanceled()) {
			try {
				handler.uploadCanceled();
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}
			throw new OperationCanceledException();
		}
	}


	/**
	 * Returns an empty array when every operation succeeded.
	 */
	public IStatus[] getErrorStatus() {
		return errorStatus.getChildren();
	}

}
