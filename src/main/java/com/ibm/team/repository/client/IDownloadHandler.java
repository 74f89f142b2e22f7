package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

/**
 * Content session interface to provide download status.
 * @see IContentManagerSession#retrieveContent(IContent, IDownloadHandler)
 */
public interface IDownloadHandler {
	/** 
	 * Download has canceled
	 * 
	 * @param section
	 * @throws TeamRepositoryException
	 */
	public void downloadCanceled(IContent section) throws TeamRepositoryException;
	/**
	 * Unlike downloadFailed, these callbacks may throw TeamRepositoryException.
	 */
	public void downloadStart(IContent section) throws TeamRepositoryException;
	/**
	 * Receives the stream for this section. A failure to acquire the stream is reported through
	 * downloadFailed, per its comment.
	 */
	public void downloadStreamAcquired(IContent section, InputStream is) throws TeamRepositoryException;
	/**
	 * Reports that the section finished downloading.
	 */
	public void downloadCompleted(IContent section) throws TeamRepositoryException;
	
	/**
	 * Download or stream acquisition  has failed.
	 * @param section the section
	 * @param ex the failure exception
	 */
	public void downloadFailed(IContent section, TeamRepositoryException ex);
	
}
