package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Content manager session provides multiple document storage and retrieval in a single stream.  Sessions are created in the context of a IContentManager.
 * @see IContentManager#createSession(String, long, org.eclipse.core.runtime.IProgressMonitor)
 */
public interface IContentManagerSession {
	
	/**
	 * Add an upload to an existing session.  When monitor has beginTask called with a total of 0, this method
	 * will not block and will later call one of the upload callback methods.
	 * <p>
	 * The basic upload process looks like this:
	 * <ol>
	 * <li> session is created (upload starts)
	 * <li> storeContent is called repeatedly
	 * <li> dispose is called
	 * <li>session is "joined"
	 * </ol>
	 * @throws IllegalStateException if session is joined
	 */
	public void storeContent(IUploadHandler handler) throws TeamRepositoryException;
	
	/**
	 * Add a download to an existing session.  When monitor has beginTask called with a total of 0, this method
	 * will not block and will later call one of the download callback methods.
	 * <p>
	 * The basic download process looks like this:
	 * <ol>
	 * <li> session is created (download starts)
	 * <li> retrieveContent is called repeatedly
	 * <li> dispose is called
	 * <li>session is "joined"
	 * </ol>
	 * @throws IllegalStateException if session is joined
	 */
	public void retrieveContent(IContent content, IDownloadHandler handler) throws TeamRepositoryException;
	
	/**
	 * @return <code>true</code> when the session has canceled, or when any upload handler or download hander requests cancel. 
	 * 
	 */
	public boolean isCanceled();
	
	/**
	 * This signals that no more uploads will be added to the session.  This method blocks until all
	 * uploads and downloads have drained from the network.
	 * @throws TeamRepositoryException 
	 */
	public void join() throws TeamRepositoryException;

	/**
	 * Every upload or downlaod handler is treated as an independent item.  This signals
	 * that a number of uploads or downloads will be transferred ahead of time.  
	 * <p>
	 * The stream is closed when all transfers are complete.
	 */
	public void decrementTransferCount(int count);

	/**
	 * Returns the error status of the session's transfers.
	 */
	public IStatus[] getErrorStatus();
	
}
