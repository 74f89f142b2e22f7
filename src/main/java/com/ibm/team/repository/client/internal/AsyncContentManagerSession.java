/*
 * Runs content downloads and uploads in the background by wrapping each request in a
 * ThreadPool.Task and queuing it, so the retrieve and store calls return without waiting and
 * join() is what waits for the queued work. Each task reads through a ProgressTrackingInputStream
 * that reports to this session, and passes a CombinedCancellationMonitor built from the pool's
 * task monitor and this session, so cancellation from either side stops the transfer. isCanceled()
 * links the session's cancel state to the pool. A failing task returns an error IStatus to the
 * pool instead of throwing, and getErrorStatus() reads those statuses back from the pool.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerInputStreamProvider;
import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.client.IUploadHandler;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.util.ThreadPool;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class AsyncContentManagerSession extends ProgressHandlingContentManagerSession {
	
	//
	//
	// Private/protected state
	//
	private final IContentManager manager;
	/**
	 * Every task of this session is queued here; its cancel state feeds isCanceled() and its
	 * collected statuses are what getErrorStatus() returns.
	 */
	private final ThreadPool threadPool;
	
	/**
	 * Creates a new AsyncContentManagerSession instance.
	 * @param maxThreads The maximum number of threads used for storing/retrieving content.
	 * @param allowFailures Whether or not task failures are allowed by the thread pool.
	 * @param manager The actual content manager implementation.
	 */
	public AsyncContentManagerSession(
			int maxThreads, 
			boolean allowFailures, 
			String jobName, 
			int ticks, 
			IContentManager manager, 
			IProgressMonitor monitor) {
		super(jobName, ticks, false, monitor);
		this.manager = manager;
		this.threadPool = new ThreadPool(maxThreads, allowFailures);
	}
	
	/**
	 * Blocks until all tasks in the thread pool have completed or interrupted.
	 * @throws TeamRepositoryException if a <code>InterruptedException</code> is caught.
	 */
	@Override
	public void join() throws TeamRepositoryException {
		// OperationCanceledException is rethrown as is so callers still see a plain cancel; only
		// an InterruptedException is wrapped, with its message bound into the text.
		try {
			this.threadPool.join();
		} catch (OperationCanceledException oce) {
			throw oce;
		} catch (InterruptedException ie) {
			throw new TeamRepositoryException(
					NLS.bind(
							Messages.getServerString("AsyncContentManagerSession.FileTransferInterrupt"), //$NON-NLS-1$
							ie.getMessage()), 
					ie);
		}
	}
	
	//
	// Implementing:
	//    com.ibm.team.repository.client.internal.ProgressHandlingContentManagerSession
	//
	@Override
	protected void internalRetrieveContent(final IContent content, final IDownloadHandler handler) throws TeamRepositoryException {
		// Captured so the anonymous task can hand this session to the progress-tracking stream as
		// its progress target.
		final AsyncContentManagerSession session = this;
		final ThreadPool.Task task = new ThreadPool.Task() {
			@Override
			public IStatus run(final IProgressMonitor mon) {
				try {
					// Cancel is checked before downloadStart so a canceled session never starts
					// the handler. handleCancel calls downloadCanceled and then throws
					// OperationCanceledException, which the TeamRepositoryException catch below
					// does not intercept.
					handleCancel(content, handler);
					handler.downloadStart(content);
					
					// The manager's stream is wrapped so that each byte the handler reads is
					// counted as progress on this session.
					InputStream in = new ProgressTrackingInputStream(
							manager.retrieveContentStream(
									content, 
									new CombinedCancellationMonitor(mon, AsyncContentManagerSession.this)), 
									session);
					try {
						handler.downloadStreamAcquired(content, in);
					} finally {
						try {
							in.close();
						} catch (IOException ignore) { }
					}
					
					
					// Cancel is checked on both sides of downloadCompleted, so a cancel seen just
					// after completion still notifies downloadCanceled and ends the task with
					// OperationCanceledException.
					handleCancel(content, handler);
					handler.downloadCompleted(content);
					handleCancel(content, handler);
					
					return Status.OK_STATUS;
					
				} catch (TeamRepositoryException e) {
					
					IStatus statusToReturn = null;
					// When the cause is a CoreException, its status is nested inside a MultiStatus
					// so its detail reaches the pool; any other cause gives a single ERROR status.
					if (e.getCause() instanceof CoreException) {
						statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.ContentRetrievalError"), e); //$NON-NLS-1$ //$NON-NLS-2$
						((MultiStatus) statusToReturn).add(((CoreException) e.getCause()).getStatus());
					} else {
						statusToReturn = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.ContentRetrievalError"), e); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					// If the handler's own failure callback throws, a second error is added next
					// to the first instead of replacing it; a plain Status is first merged with it
					// into a new MultiStatus.
					try {
						handler.downloadFailed(content, e);
					} catch (Exception unexpectedFailure) {
						IStatus anotherError = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.HandlerNotificationError"), e); //$NON-NLS-1$ //$NON-NLS-2$
						
						if (statusToReturn instanceof MultiStatus) {
							((MultiStatus) statusToReturn).add(anotherError);
						} else {
							statusToReturn = new MultiStatus(
									"com.ibm.team.repository.client", //$NON-NLS-1$
									0,
									new IStatus[] {statusToReturn, anotherError},
									Messages.getServerString("AsyncContentManagerSession.ContentRetrievalError"), //$NON-NLS-1$
									null);
						}
					}
					return statusToReturn;
				}
			}
		};
		
		// A CoreException from queuing is turned into a cancel or a TeamRepositoryException by
		// handleCoreException.
		try {
			this.threadPool.addTask(task);
		} catch (CoreException ce) {
			handleCoreException(ce);
		}
	}

	@Override
	protected void internalStoreContent(final IUploadHandler handler) throws TeamRepositoryException {
		final ThreadPool.Task task = new ThreadPool.Task() {
			@Override
			public IStatus run(final IProgressMonitor mon) {
				// The monitor has 100 units; each upload attempt gives storeContent 99 of them.
				final SubMonitor progress = SubMonitor.convert(new CombinedCancellationMonitor(
						mon, 
						AsyncContentManagerSession.this), 
						100);
				
				// Loops only while the handler's uploadFailed asks for a retry. Each pass reads
				// the stream provider, content type, encoding, delimiter and predecessor from the
				// handler again, so a retry uses whatever the handler supplies at that point.
				while (true) {
					try {
						handleCancel(handler);
						final IContentManagerInputStreamProvider streamProvider = handler.getStreamProvider();
						final String contentType = handler.getContentType();
						final String characterEncoding = handler.getCharacterEncoding();
						final LineDelimiter lineDelimiter = handler.getLineDelimiter();
						final UUID predecessorId = handler.getPredecessorContentId();
						handler.uploadStart();
						
						// N.B.:  We need to wrap the input stream in another provider,
						// so we can wrap the stream returned from the wrapped provider
						// in a ProgressTrackingInputStream.
						
						IContentManagerInputStreamProvider wrappedStreamProvider = streamProvider;
						// getInputStream is passed straight through, while the result of
						// wrapInputStream is wrapped again so uploaded bytes count as progress on
						// this session.
						IContentManagerInputStreamProvider overridenProvider = new IContentManagerInputStreamProvider()
						{
							@Override
							public InputStream getInputStream(int enabledCompressionLevel)
									throws IOException, TeamRepositoryException
							{
								return wrappedStreamProvider.getInputStream(enabledCompressionLevel);
							}

							@Override
							public InputStream wrapInputStream(InputStream in)
									throws IOException, TeamRepositoryException
							{
								return new ProgressTrackingInputStream(
										wrappedStreamProvider.wrapInputStream(in), 
										AsyncContentManagerSession.this);
							}
						};
											
						final IContent content = manager.storeContent(contentType, characterEncoding, lineDelimiter, overridenProvider, predecessorId, progress.newChild(99));
						overridenProvider = null;
						handleCancel(handler);
						handler.uploadCompleted(content);
						handleCancel(handler);
						
						return Status.OK_STATUS;
					} catch (TeamRepositoryException e) {
						
						IStatus statusToReturn = null;
						if (e.getCause() instanceof CoreException) {
							statusToReturn = new MultiStatus("com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.ErrorStoringContent"), e); //$NON-NLS-1$ //$NON-NLS-2$
							((MultiStatus) statusToReturn).add(((CoreException) e.getCause()).getStatus());
						} else {
							statusToReturn = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.ErrorStoringContent"), e); //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						try {
							// Resetting to 101 and giving 1 unit to uploadFailed leaves 100 for
							// the next pass. That pass again spends 99 on storeContent, so a
							// sequence of retries never drains the monitor: 101 minus 1 leaves
							// 100, and 100 minus 99 leaves 1.
							progress.setWorkRemaining(101);
							if (handler.uploadFailed(e, progress.newChild(1))) {
								continue;
							}
						} catch (Exception unexpectedFailure) {
							IStatus anotherError = new Status(IStatus.ERROR, "com.ibm.team.repository.client", 0, Messages.getServerString("AsyncContentManagerSession.ErrorNotifyingHandler"), e); //$NON-NLS-1$ //$NON-NLS-2$
							
							if (statusToReturn instanceof MultiStatus) {
								((MultiStatus) statusToReturn).add(anotherError);
							} else {
								statusToReturn = new MultiStatus(
										"com.ibm.team.repository.client", //$NON-NLS-1$
										0,
										new IStatus[] {statusToReturn, anotherError},
										Messages.getServerString("AsyncContentManagerSession.ErrorStoringContent"), //$NON-NLS-1$
										null);
							}
						}
						
						// Reached when uploadFailed returns false or throws; the task then ends
						// with the error status instead of retrying.
						return statusToReturn;
					}
				}
			}			
		};
		
		try {
			this.threadPool.addTask(task);
		} catch (CoreException ce) {
			handleCoreException(ce);
		}
	}
	
	/**
	 * Maps a failed queuing status to the session's exceptions. A cancel status becomes
	 * OperationCanceledException; any other status gives a TeamRepositoryException whose text uses
	 * the status exception's message, or the CoreException's own message when the status carries
	 * no exception.
	 */
	private void handleCoreException(CoreException ce) throws TeamRepositoryException {

		IStatus status = ce.getStatus();

		assert !status.isOK() : "Unexpected status value. An OK status should not be thrown."; //$NON-NLS-1$
		
		if (status.matches(IStatus.CANCEL)) {
			throw new OperationCanceledException();
		}
		
		try {
			throw new TeamRepositoryException(
				NLS.bind(
						Messages.getServerString("AsyncContentManagerSession.FileTransferError"), //$NON-NLS-1$
						ce.getStatus().getException().getMessage()), 
				ce);
			
		} catch (NullPointerException npe) {
			// Caused by: status.getException() returning null
			throw new TeamRepositoryException(
					NLS.bind(
							Messages.getServerString("AsyncContentManagerSession.FileTransferError"), //$NON-NLS-1$
							ce.getMessage()), 
					ce);
		}
	}
	
	/**
	 * Shared by every download step: notifies the handler of the cancel before throwing, so the
	 * handler always hears about a cancel that stops the task.
	 */
	private void handleCancel(IContent content, IDownloadHandler handler) throws TeamRepositoryException {
		if (isCanceled()) {
			handler.downloadCanceled(content);
			throw new OperationCanceledException();
		}
	}
	
	/**
	 * Upload counterpart of the download check: uploadCanceled is called before
	 * OperationCanceledException ends the task.
	 */
	private void handleCancel(IUploadHandler handler) throws TeamRepositoryException {
		if (isCanceled()) {
			handler.uploadCanceled();
			throw new OperationCanceledException();
		}
	}
	
	/**
	 * When the session itself is canceled, the pool is given CANCEL_STATUS so its own cancel state
	 * is set as well; the result is also true when the pool reports cancellation on its own.
	 */
	@Override
	public boolean isCanceled() {
		final boolean canceled = super.isCanceled();
		if (canceled) {
			// Tell the pool to cancel
			threadPool.setCancellation(Status.CANCEL_STATUS);
		}
		return canceled || threadPool.isCanceled();
	}

	/**
	 * Reads the statuses the pool holds from finished tasks; the session keeps no error list of
	 * its own.
	 */
	@Override
	public IStatus[] getErrorStatus() {
		return threadPool.getErrorStatus();
	}
	
}
