package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An upload handler controls the upload of data into an {@link IContentManager}.
 */
public interface IUploadHandler {
	
	/**
	 * Invoked when the upload was canceled.
	 * 
	 * @exception TeamRepositoryException
	 */
	public void uploadCanceled() throws TeamRepositoryException ;
	
	/**
	 * Invoked when the upload starts.
	 * 
	 * @exception TeamRepositoryException
	 */
	public void uploadStart() throws TeamRepositoryException ;
	
	/**
	 * Invoked when the upload has completed and the {@link IContent} is available.
	 * 
	 * @param contentObj the uploaded content
	 * @exception TeamRepositoryException
	 */
	public void uploadCompleted(final IContent contentObj) throws TeamRepositoryException ;
	
	/**
	 * Invoked when the upload failed.
	 * 
	 * @param cause the {@link TeamRepositoryException} that describes the failure
	 * @param monitor the progress monitor
	 * @return the handler's decision on the failed upload
	 */
	public boolean uploadFailed(TeamRepositoryException cause, IProgressMonitor monitor) ;

	/**
	 * @return the stream provider
	 * @exception TeamRepositoryException
	 */
	public IContentManagerInputStreamProvider getStreamProvider() throws TeamRepositoryException ; 
	/**
	 * @return the content type
	 * @exception TeamRepositoryException
	 */
	public String getContentType() throws TeamRepositoryException  ;
	
	/**
	 * @return the character encoding
	 * @exception TeamRepositoryException
	 */
	public String getCharacterEncoding() throws TeamRepositoryException  ; 
	
	/**
	 * @return the line delimiter
	 * @exception TeamRepositoryException
	 */
	public LineDelimiter getLineDelimiter() throws TeamRepositoryException  ; 
	
	/**
	 * @return predecessor content id for performing a checked upload
	 * @throws TeamRepositoryException
	 */
	public UUID getPredecessorContentId() throws TeamRepositoryException;
}
