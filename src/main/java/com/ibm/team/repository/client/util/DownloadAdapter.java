package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

/**
 * The adapter class for <code>IDownloadHandler</code>. It implements
 * <code>IDownloadHandler</code> with no-op implementations.
 * 
 * @see IDownloadHandler
 */
public class DownloadAdapter implements IDownloadHandler {

	/**
	 * Every callback here is an empty body, so a subclass overrides only the notifications it
	 * cares about and the rest are ignored.
	 */
	public void downloadCanceled(IContent content) {
		// subclasses may override
	}

	public void downloadCompleted(IContent content) throws TeamRepositoryException {
		// subclasses may override
	}

	public void downloadStart(IContent content) throws TeamRepositoryException {
		// subclasses may override
	}

	/**
	 * The stream is handed over as is; this default neither reads nor closes it.
	 */
	public void downloadStreamAcquired(IContent content, InputStream in) throws TeamRepositoryException {
		// subclasses may override
	}

	public void downloadFailed(IContent content, TeamRepositoryException ex) {
		// subclasses may override
	}
	
}
