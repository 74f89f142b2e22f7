package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The content manager serves as a factory for creating content and
 * providing access to existing content
 */
public interface IContentManager {
	
	/**
	 * Return the ITeamRepository associated with this content manager.
	 * 
	 * @return ITeamRepository
	 */
	public ITeamRepository teamRepository();
	
	/**
	 * @see #storeContent(String, String, LineDelimiter, InputStream, UUID, IProgressMonitor)
	 */
	public IContent storeContent(String contentType, String charset, InputStream stream, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Stores an item of content and associates it with the server-generated UUID provided.  
	 * This method can be used to store versions of existing content or to recreate content behind
	 * deleted files.
	 * 
	 * @param contentType the type (MIME) of the content
	 * @param charset the charset of the content or <code>null</code> if this content is not a text type
	 * @param lineDelimiter line delimiter to pass to {@link IContent#setLineDelimiter(LineDelimiter)}
	 * @param stream the input stream to read content from
	 * @param contentId the server-generated id of the content
	 * @param monitor the progress monitor to use for reporting progress to the user. It is the caller's responsibility
	 * to call done() on the given monitor. Accepts <code>null</code>, indicating that no progress should be reported.
	 * @return the IContent that was created
	 * @throws TeamRepositoryException thrown if problems occur transferring the content to the repository
	 */
	public IContent storeContent(String contentType, String charset, LineDelimiter lineDelimiter, InputStream stream, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Make a streaming version of {@link IContent} preserving specified line delimiters.
	 * @throws TeamRepositoryException 
	 */
	public IContent storeContent(String contentType, String charset, LineDelimiter lineDelimiter, IContentManagerInputStreamProvider stream, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * optSize is a long, so sizes beyond the int range fit. The overloads without it pass no size.
	 */
	public IContent storeContent(String contentType, String charset, InputStream stream, long optSize, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * contentId is the server-generated id, as described for the six-argument form above.
	 */
	public IContent storeContent(String contentType, String charset, InputStream stream, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Adds optSize to the form that takes a contentId. The charset may be null for non-text
	 * content, as documented above.
	 */
	public IContent storeContent(String contentType, String charset, InputStream stream, long optSize, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * The widest storeContent overload, and the only one that accepts a HashCode. It also takes
	 * both lineDelimiter and optSize.
	 */
	public IContent storeContent(String contentType, String charset, LineDelimiter lineDelimiter, InputStream stream, long optSize, UUID contentId, HashCode hash, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes only a stream. No content type or charset is given.
	 */
	public IContent storeContent(InputStream stream, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes no stream at all, only content type and charset.
	 */
	public IContent storeContent(String contentType, String charset, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes a stream and contentId without content type or charset.
	 */
	public IContent storeContent(InputStream stream, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes a stream and optSize only.
	 */
	public IContent storeContent(InputStream stream, long optSize, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Has the same parameter list as the storeContent overload that takes a stream and a
	 * LineDelimiter. It therefore cannot be another storeContent overload, and only its name tells
	 * the two apart.
	 */
	public IContent storeText(String contentType, String charset, LineDelimiter lineDelimiter, InputStream stream, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes a stream, optSize and contentId, with no type, charset or delimiter.
	 */
	public IContent storeContent(InputStream stream, long optSize, UUID contentId, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Write the binary content of an IContent instance
	 * @param content the IContent instance representing the binary content to retrieve.  
	 * @param stream the stream to write the binary content to.  It is the caller's responsibility
	 * to close the stream once this method has returned.
	 * @param monitor the progress monitor to use for reporting progress to the user. It is the caller's responsibility
	 * to call done() on the given monitor. Accepts <code>null</code>, indicating that no progress should be reported.
	 */
	public void retrieveContent(IContent content, OutputStream stream, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Provide a stream representing the binary content of an IContent instance.  It is the caller's responsibility
	 * to close the stream once they've finished with it.
	 * @param content the IContent instance representing the binary content to retrieve.
	 * @param monitor the progress monitor to use for reporting progress to the user. It is the caller's responsibility
	 * to call done() on the given monitor. Accepts <code>null</code>, indicating that no progress should be reported.
	 * @return an InputStream of the binary content
	 * @throws TeamRepositoryException
	 */
	public InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Provide a stream representing the binary content of an IContent instance.  It is the caller's responsibility
	 * to close the stream once they've finished with it.  The charset of the stream is
	 * that whose name is given, or the current default if that name is <code>null</code>.  
	 * The delimiters of the stream are those whose name is given, or the current default if that name is <code>null</code>. 	 
	 * @param content the IContent instance representing the binary content to retrieve.
	 * @param monitor the progress monitor to use for reporting progress to the user. It is the caller's responsibility
	 * to call done() on the given monitor. Accepts <code>null</code>, indicating that no progress should be reported.
	 * @return an InputStream of the binary content
	 * @throws TeamRepositoryException
	 */
	public InputStream retrieveContentStream(IContent content, String charsetName, LineDelimiter lineDelimiter, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Test whether the instances content bytes are identical.  Most useful in distinguishing
	 * versions of the same content.
	 * @param content1 the first IContent instance to compare.
	 * @param content2 the second IContent instance to compare.
	 * @param monitor the progress monitor to use for reporting progress to the user. It is the caller's responsibility
	 * to call done() on the given monitor. Accepts <code>null</code>, indicating that no progress should be reported.
	 * @throws TeamRepositoryException
	 */
	public boolean areContentBytesIdentical(IContent content1, IContent content2, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Create a content manager session. sessions support storing and retrieving multiple documents in a single stream, as well as gzip compression and progress and error reporting.
	 */
	public IContentManagerSession createSession(String comment, long estimateUploadSize, IProgressMonitor monitor);

	/**
	 * Create a content manager session. sessions support storing and retrieving multiple documents in a single stream, as well as gzip compression and progress and error reporting.
	 */
	public IContentManagerSession createSession(String comment, boolean gzip, long estimateUploadSize, IProgressMonitor monitor);

	/**
	 * Create a content manager session for the given number of transfers.
	 */
	public IContentManagerSession createSession(int transferCount, String comment, long estimateUploadSize, IProgressMonitor monitor);

	/**
	 * Compress data during upload when <code>gzip</code> is <code>true</code>.  Otherwise don't.
	 */
	public IContentManagerSession createSession(int transferCount, boolean gzip, String comment, long estimateUploadSize, IProgressMonitor monitor);

	/**
	 * Whether this content is configured to convert delimiters during retrieval
	 * (see {@link #retrieveContentStream(IContent, String, LineDelimiter, IProgressMonitor)}).
	 */
	public boolean convertDelimitersDuringRetrieval(IContent content);

}
