/*
 * Stores content bytes in the repository and reads them back, sending each call either to an RPC
 * content service or to a REST content service, chosen once per instance. Each store path checks
 * the media type, encoding and line delimiter. It then uses StreamLengthUtility to read the stream
 * once, converting delimiters to the form sent to the server and recording the length, hash and
 * delimiter count. That pass also keeps a copy of the bytes, in memory or in a temp file, so they
 * can be uploaded afterwards. Retrieval wraps the fetched bytes in a progress-reporting stream and
 * converts delimiters where the stored delimiter asks for it. The static download limit is shared
 * by every instance and sets the default thread count for new transfer sessions.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerInputStreamProvider;
import com.ibm.team.repository.client.IContentManagerSession;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.property.RepositoryClientProperties;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.internal.util.MonitoredInputStream;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IContentComparisonService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.common.utils.LineDelimiterUtil;
import com.ibm.team.repository.common.utils.LineDelimiterVerifier;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToCRInputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToCRLFInputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToLFInputStream;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Content manager implementation
 * 
 * For text content, a Content object's contentType must start with "text". 
 * 
 * For text content, the character encoding must be specified in all cases.
 */
public class ContentManager extends TeamPlatformObject implements IContentManager {
	/**
	 * Used only for the info message the constructor logs when the REST path is switched on.
	 */
	private static final Log log = LogFactory.getLog( "com.ibm.team.repository" ); //$NON-NLS-1$

    /**
     * Static, so one setting covers every ContentManager in the JVM. The session factories that
     * take no thread count pass this value, and zero makes those sessions synchronous.
     */
    private static int maxSimultaneousDownloads = 10;
	
	/**
	 * Set once in the constructor and never changed. It is true only when a REST client was
	 * supplied and the client property is true, and it selects REST or RPC for every store and
	 * retrieve.
	 */
	private final boolean useContentRest;
	
	/**
	 * Used by the RPC store and retrieve paths.
	 */
	private final ITeamContentService contentService;
	/**
	 * May be null; the REST paths check for this before use.
	 */
	private final ITeamRestServiceClient contentRestService;
	/**
	 * Looked up from the repository at construction; used only by areContentBytesIdentical.
	 */
	private final IContentComparisonService comparisonService;
	
	//XXX - need to fetch from server
	private final LineDelimiter SERVER_PLATFORM_LINE_DELIMITER;
	
	/**
	 * The REST client alone does not turn on REST: the property must also be set, otherwise all
	 * traffic goes through contentService.
	 */
	ContentManager(TeamRepository repository, ITeamContentService contentService, ITeamRestServiceClient contentRestService) {
		super(repository);
		this.contentService = contentService;
		this.contentRestService = contentRestService;
		this.comparisonService = (IContentComparisonService)repository.getServiceInterface(IContentComparisonService.class);
		
		if (contentRestService != null) {
			// Defaults to false, so REST stays off unless the property is set explicitly.
			useContentRest = RepositoryClientProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.client.internal.useContentRest", false); //$NON-NLS-1$
			
			if (useContentRest) {
				if (log.isInfoEnabled()) {
					log.info("ContentManager will use ContentRestService"); //$NON-NLS-1$
				}
			}
		}
		else {
			useContentRest = false;
		}
		
		// Fixed to LF. getTransmissionLineDelimiter, getConversionStream and
		// convertDelimitersDuringRetrieval all compare against this value, so changing it changes
		// both what is uploaded and what is converted on download.
		SERVER_PLATFORM_LINE_DELIMITER = LineDelimiter.LINE_DELIMITER_LF;
	}
	
	private ITeamContentService getContentService() {
		return contentService;
	}

	/**
	 * @see IContentManager#storeContent(InputStream, long, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(InputStream inStream, long length, IProgressMonitor monitor) throws TeamRepositoryException {
		// The length argument is dropped here; the callee measures the stream itself.
		return storeContent(inStream, length, null, monitor);
	}

	/**
	 * @see IContentManager#storeContent(InputStream, long, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(InputStream inStream, long length, UUID predecessorId, IProgressMonitor monitor)
		throws TeamRepositoryException {

		// Checked before the defaults are applied, so a null stream fails with no stream to close.
		if (inStream == null) {
			throw new IllegalArgumentException();
		}

		// with no content type or character encoding specified, we will assume text/plain using "us-ascii" encoding.
		// if the client doesn't like, they can use a different storeContent() method.
		return storeContent("text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, inStream, predecessorId, monitor); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * @see IContentManager#storeContent(String, String, InputStream, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(String mediaType, String characterEncoding, InputStream inStream, IProgressMonitor monitor) throws TeamRepositoryException {

		return storeContent(mediaType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, null, monitor);
	}

	/**
	 * @see IContentManager#storeContent(String, String, LineDelimiter, InputStream, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(String mediaType, String characterEncoding, LineDelimiter lineDelimiter, InputStream inStream, UUID predecessorId, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Every later rejection closes inStream before throwing, because the caller has handed the
		// stream over; close failures are ignored so the IllegalArgumentException still reaches
		// the caller.
		if (inStream == null) {
			throw new IllegalArgumentException();
		}

		if (mediaType == null) {
			try {
				inStream.close();
			} catch (IOException e) {}
			throw new IllegalArgumentException();
		}
		
		// Text types such as "text/plain" need an encoding even when no delimiter conversion is
		// asked for.
		if (isTextType(mediaType)) {
			if ((characterEncoding == null) || characterEncoding.trim().equals("")) {
				try {
					inStream.close();
				} catch (IOException e) {}
				throw new IllegalArgumentException("Character encoding must be supplied if media type is text"); //$NON-NLS-1$
			}
		}
		
		// Any delimiter other than NONE means characters must be decoded to find line ends, so an
		// encoding is needed. A null delimiter also enters this check and is then rejected as
		// invalid just below.
		if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
			
			if ((characterEncoding == null) || (characterEncoding.trim().length() == 0)) {
				try {
					inStream.close();
				} catch (IOException e) {}
				throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present"); //$NON-NLS-1$
			}
		}
		
		// Rejects null and any LineDelimiter value outside the five recognised ones.
		if (!validLineDelimiter(lineDelimiter)) {
			try {
				inStream.close();
			} catch (IOException e) {}
			throw new IllegalArgumentException();
		}
		
		/*
		 * Platform line delimiters are sent to the server as the
		 * server's platform line delimiter (LF).
		 */
		LineDelimiter transmissionLineDelimiter = getTransmissionLineDelimiter(lineDelimiter);
		
        // storeInTemp is true because inStream can be read only once. Content longer than the
        // 32768-byte buffer is spooled to a temp file so it can be replayed for the upload.
        StreamLengthUtility slu = new StreamLengthUtility(inStream, characterEncoding, transmissionLineDelimiter, true);
        IContent result;
        try {
            // Reads and closes inStream. The stream returned next holds the bytes already
            // converted to the transmission delimiter, so the length and hash match what is
            // uploaded.
            slu.run();
            InputStream in = slu.getInputStream();
            long length = slu.getStreamLength();

            // The converted bytes are described by transmissionLineDelimiter, while the caller's
            // lineDelimiter (which may be PLATFORM) is what gets recorded on the Content.
            result = internalStoreContent(mediaType, characterEncoding, lineDelimiter, in, transmissionLineDelimiter, length, predecessorId, slu.getContentHashCode(), monitor);
            
            // associate it with this Content object.
            ((Content) result).setLineDelimiterCount(slu.getLineDelimiterCount());
        } finally {
            // Runs on success or failure and deletes any temp file. cleanup can throw a
            // RuntimeException if closing the replay stream fails.
            slu.cleanup();
        }
		return result;
	}

	/**
	 * @see IContentManager#storeContent(String, String, LineDelimiter, IContentManagerInputStreamProvider, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(String mediaType, String characterEncoding, LineDelimiter lineDelimiter,
			IContentManagerInputStreamProvider streamProvider, UUID predecessorId, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// No stream has been opened yet, so unlike the InputStream overload these rejections have
		// nothing to close.
		if (streamProvider == null) {
			throw new IllegalArgumentException();
		}
		
		if (mediaType == null) {
			throw new IllegalArgumentException();
		}
		
		if (isTextType(mediaType)) {
			if ((characterEncoding == null) || characterEncoding.trim().equals("")) {
				throw new IllegalArgumentException("Character encoding must be supplied if media type is text"); //$NON-NLS-1$
			}
		}
		
		if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
			
			if ((characterEncoding == null) || (characterEncoding.trim().length() == 0)) {
				throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present"); //$NON-NLS-1$
			}
		}
		
		if (!validLineDelimiter(lineDelimiter)) {
			throw new IllegalArgumentException();
		}
		
		/*
		 * Platform line delimiters are sent to the server as the
		 * server's platform line delimiter (LF).
		 */
		LineDelimiter transmissionLineDelimiter = getTransmissionLineDelimiter(lineDelimiter);
		
		// Any IOException from the provider or from closing its streams is reported as a
		// preprocessing error.
		try {
			StreamLengthUtility slu = null;
			// phase 1: compute length and hash
			InputStream in = streamProvider.getInputStream(1);
			try {
				// storeInTemp is false because the provider can supply the bytes again. Content
				// that fits in 32768 bytes is still kept in memory; larger content is only counted
				// and hashed, so getInputStream returns null.
				slu = new StreamLengthUtility(in, characterEncoding, transmissionLineDelimiter, false);
				slu.run();
				long length = slu.getStreamLength();
				HashCode hash = slu.getContentHashCode();
				long lineDelimiterCount = slu.getLineDelimiterCount();
				// Set to null right after closing so the finally block does not close it a second
				// time.
				in.close();
				in = null;
				
				in = slu.getInputStream();
				// A null replay stream means the content was too large to buffer, so the provider
				// is asked for a fresh second stream.
				if (in == null ) {
					// phase 2: upload
					in = streamProvider.getInputStream(2);
				}
				in = streamProvider.wrapInputStream(in);
				InputStream toUpload;
				// A phase-2 stream carries the provider's raw bytes, so it is converted again here
				// to the transmission delimiter. The length and hash from phase 1 describe the
				// converted form, so this conversion has to produce the same bytes.
				if (transmissionLineDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
					toUpload = in;
				} else {
					LineDelimiterVerifier delimiterConverter;
					try {
						if (transmissionLineDelimiter == LineDelimiter.LINE_DELIMITER_LF) {
							delimiterConverter = new VerifyConvertToLFInputStream(in, characterEncoding);
						} else if (transmissionLineDelimiter == LineDelimiter.LINE_DELIMITER_CRLF) {
							delimiterConverter = new VerifyConvertToCRLFInputStream(in, characterEncoding);
						} else if (transmissionLineDelimiter == LineDelimiter.LINE_DELIMITER_CR) {
							delimiterConverter = new VerifyConvertToCRInputStream(in, characterEncoding);
						} else {
							// PLATFORM was mapped to LF and NONE was handled above, so only LF,
							// CRLF and CR are expected here.
							throw new IllegalStateException();
						}
					} catch (UnsupportedEncodingException e) {
						throw new TeamRepositoryException(teamRepository(), 
								NLS.bind(Messages.getServerString("ContentManager.UnsupportedEncodingError"), e.getMessage()), e); //$NON-NLS-1$
					}
					toUpload = new ReaderToInputStream(delimiterConverter);
				}
				Content result = (Content) internalStoreContent(mediaType, characterEncoding, lineDelimiter, toUpload, transmissionLineDelimiter, length, predecessorId, hash, monitor);
				// Closing and nulling the stream and the utility here leaves the finally block
				// with nothing to do on success.
				in.close();
				in = null;
				slu.cleanup();
				slu = null;
				// The delimiter count comes from the measuring pass, not from the upload.
				result.setLineDelimiterCount(lineDelimiterCount);
				return result;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
				if (slu != null) {
					slu.cleanup();
				}
			}
		} catch (IOException e) { 
			throw new TeamRepositoryException(teamRepository(), 
					NLS.bind(Messages.getServerString("ContentManager.PreprocessingIOError"), e.getMessage()), e); //$NON-NLS-1$
		} catch (UnsupportedCharsetException e) {
			throw new TeamRepositoryException(teamRepository(), 
					NLS.bind(Messages.getServerString("ContentManager.UnsupportedEncodingError"), e.getMessage()), e); //$NON-NLS-1$
		}
	}
    

	/**
	 * @see IContentManager#storeText(String, String, LineDelimiter, InputStream, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeText(String mediaType, String inputStreamCharacterEncoding, LineDelimiter lineDelimiter,
			InputStream inStream, UUID predecessorId, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// A null encoding means the JVM default charset, such as UTF-8 on most current systems.
		if (inputStreamCharacterEncoding == null) {
			inputStreamCharacterEncoding = Charset.defaultCharset().name();
		}
		
		if (inStream == null) {
			throw new IllegalArgumentException("The input stream must not be null"); //$NON-NLS-1$
		}
		
		String outputEncoding = "UTF-8"; //$NON-NLS-1$
		
		// The bytes are re-encoded into UTF-8, so the stored Content always declares UTF-8
		// whatever the input encoding was.
		InputStream converted = new EncodingConvertingInputStream(inStream, inputStreamCharacterEncoding, outputEncoding);
		
		return storeContent(mediaType, outputEncoding, lineDelimiter, converted, predecessorId, monitor);
	}
    
	/*
	 * Text media types are those starting with "text".
	 */
    private boolean isTextType(String mediaType) {
        // Case-insensitive prefix test after trimming: " Text/HTML" gives true and
        // "application/xml" gives false. Any type whose name starts with "text" also counts.
        if (mediaType == null || !mediaType.trim().toLowerCase(Locale.ROOT).startsWith("text")) { //$NON-NLS-1$
            return false;
        }
        return true;
    }
	
	private LineDelimiter getTransmissionLineDelimiter(LineDelimiter lineDelimiter) {
		// Only PLATFORM is remapped, to the server's LF. For example, a CRLF client storing
		// PLATFORM text uploads it with LF endings, while explicit CR, CRLF or LF values are sent
		// as given.
		if ( lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM ) {
			return SERVER_PLATFORM_LINE_DELIMITER;
		} else {
			return lineDelimiter;
		}
	}
	
	private boolean validLineDelimiter(LineDelimiter lineDelimiter) {
		// Compares by identity, so null returns false.
		if (lineDelimiter == LineDelimiter.LINE_DELIMITER_NONE ||
			lineDelimiter == LineDelimiter.LINE_DELIMITER_LF ||
			lineDelimiter == LineDelimiter.LINE_DELIMITER_CRLF ||
			lineDelimiter == LineDelimiter.LINE_DELIMITER_CR ||
			lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @see IContentManager#storeContent(String, String, InputStream, long, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(String mediaType, String characterEncoding, InputStream inStream,
		long length, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// As with the other length-taking overloads, length is not passed on and the stream is
		// measured instead.
		return storeContent(mediaType, characterEncoding, inStream, length, null, monitor);
	}
	
	/**
	 * @see IContentManager#storeContent(String, String, InputStream, long, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(String mediaType, String characterEncoding, InputStream inStream, long length, UUID predecessorId, IProgressMonitor monitor)
		throws TeamRepositoryException {
		
		return storeContent(mediaType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, predecessorId, monitor);
	}
	
	/**
	 * @see IContentManager#storeContent(InputStream, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(InputStream inStream, IProgressMonitor monitor) throws TeamRepositoryException {
		// Passes a null predecessor, so no delta base is recorded.
		return storeContent(inStream, null, monitor);
	}
	
	/**
	 * @see IContentManager#storeContent(InputStream, UUID, IProgressMonitor)
	 */
	@Override
	public IContent storeContent(InputStream inStream, UUID predecessorId, IProgressMonitor monitor)
		throws TeamRepositoryException {
		
		if (inStream == null) {
			throw new IllegalArgumentException();
		}

		// with no content type or character encoding specified, we will assume text/plain using "us-ascii" encoding.
		// if the client doesn't like, they can use a different storeContent() method.
		return storeContent("text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, inStream, predecessorId, monitor); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Both transports take the same arguments: inStream already converted to
	 * inStreamLineDelimiter, with length and contentHashCode describing exactly those bytes.
	 */
	private IContent internalStoreContent(String mediaType, String characterEncoding, 
			LineDelimiter lineDelimiter, InputStream inStream, LineDelimiter inStreamLineDelimiter,
			long length, UUID predecessorId, HashCode contentHashCode, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (useContentRest) {
			return internalStoreContentRest(mediaType, characterEncoding, lineDelimiter, inStream, inStreamLineDelimiter, length, predecessorId, contentHashCode, monitor);
		}
		else {
			return internalStoreContentRpc(mediaType, characterEncoding, lineDelimiter, inStream, inStreamLineDelimiter, length, predecessorId, contentHashCode, monitor);
		}
	}
	
	private IContent internalStoreContentRpc(String mediaType, String characterEncoding, 
			LineDelimiter lineDelimiter, InputStream inStream, LineDelimiter inStreamLineDelimiter,
			long length, UUID predecessorId, HashCode contentHashCode, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Over RPC the Content record is built entirely on the client, including its id; over REST
		// the server assigns the id.
		final Content content = RepositoryFactory.eINSTANCE.createContent();
		
		content.setContentType(mediaType);
		content.setCharacterEncoding(characterEncoding);
		content.setContentLength(length);
		
		content.setDeltaPredecessor(predecessorId);
		content.setLineDelimiter(lineDelimiter);
		
		//Could probably use the hash code as the id and avoid constructing
		//a UUID
		final UUID uuid = UUID.generate();
		content.setContentId(uuid);

		// Hashes the bytes as the service reads them during put; that hash becomes the checksum.
		final HashComputingInputStream hashingInput = new HashComputingInputStream(inStream);
		
		// Reports upload progress against the expected length as the service reads from the
		// stream.
		InputStream monitoredInStream = new MonitoredInputStream(hashingInput, 1, length, monitor);
		IProgressMonitor cancelationMonitor = null;
		if (monitor != null) {
			// we mustn't let the callCancellableService report any work, because we've
			// already correctly reported it in the upload
			cancelationMonitor = new SubProgressMonitor(monitor, 0);
		}
		
		try {
			// The caller's hash goes with the upload, alongside the checksum hashed here.
			final TeamContent tcontent = new TeamContent().setMediaType(mediaType).setContentId(uuid)
				.setPredecessorContentId(predecessorId).setLineDelimiter(inStreamLineDelimiter).setInputStream(monitoredInStream)
					.setCharacterEncoding(characterEncoding).setSize((int)length).setContentHashCode(contentHashCode);
			
			callCancelableService(new IClientLibraryContext.IServiceRunnable() {
				@Override
				public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
					try {
						getContentService().put(tcontent);
						// Set only after put returns, so the checksum covers every byte the
						// service actually read.
						content.setChecksum(hashingInput.getHash());
						return null;
					} catch (IOException e) {
						TeamRepositoryException tre = new TeamRepositoryException(e);
						tre.setOrigin(teamRepository());
						throw tre;
					}
				}
				
			}, cancelationMonitor);
		} finally {
			try {
				// Closed whether put succeeded or threw.
				monitoredInStream.close();
			} catch (IOException e1) {
				//nothing to do
			}
		}

		return content;
	}
	
	private IContent internalStoreContentRest(String mediaType, String characterEncoding, 
							LineDelimiter lineDelimiter, InputStream inStream, LineDelimiter inStreamLineDelimiter,
							long length, UUID predecessorId, HashCode contentHashCode, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// The constructor sets useContentRest true only when this client is non-null, so this
		// guards callers that reach the REST path another way.
		if (contentRestService == null) {
			throw new IllegalStateException("null contentRestService"); //$NON-NLS-1$
		}
		
		URI relUri;
		
		try {
			//Put the caller provided hash code on the request so the server can verify
			String queryParms = "hashcode=" + contentHashCode.getValue(); //$NON-NLS-1$
			if (predecessorId != null) {
				// Added only for a delta upload; the value is the predecessor UUID.
				queryParms += ("&predecessor=" + predecessorId.getUuidValue()); //$NON-NLS-1$
			}
			// Sent only when delimiters were converted, telling the server which delimiter the
			// body uses.
			if (inStreamLineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
				queryParms += ("&linedelimiter=" + inStreamLineDelimiter.asQuery()); //$NON-NLS-1$
			}
			
			// The multi-argument URI constructor quotes any illegal characters in the query,
			// giving a relative "content?hashcode=..." URI that the REST client resolves.
			relUri = new URI(null, null, null, -1, "content", queryParms, null); //$NON-NLS-1$
		}
		catch (URISyntaxException e) {
			throw new TeamRepositoryException(teamRepository(), NLS.bind(Messages.getServerString("ContentManager.URISyntaxError"), e.getMessage())); //$NON-NLS-1$
		}

		// "text/plain" with "UTF-8" gives "text/plain;charset=UTF-8"; a null or empty encoding
		// leaves the bare media type.
		String contentType =  (characterEncoding == null || characterEncoding.length() == 0) ? mediaType : String.format("%s;%s=%s", mediaType, "charset", characterEncoding); //$NON-NLS-1$ //$NON-NLS-2$
		
		final InputStream monitoredInStream = new MonitoredInputStream(inStream, 1, length, monitor);
		
		try {
			final ITeamRestServiceClient.IRestClientConnection conn = contentRestService.getConnection(relUri);
			conn.addRequestHeader("Content-Type", contentType); //$NON-NLS-1$
			// The declared length must equal the bytes the stream yields, which the measuring pass
			// guarantees.
			conn.addRequestHeader("Content-Length", Long.toString(length)); //$NON-NLS-1$
			
			IProgressMonitor cancellationMonitor = null;
			if (monitor != null) {
				// we mustn't let the callCancellableService report any work, because we've
				// already correctly reported it in the upload
				cancellationMonitor = new SubProgressMonitor(monitor, 0);
			}
			
			final String contentTypeF = contentType;
			ITeamRestServiceClient.IRestClientConnection.Response response = callCancelableService(new IClientLibraryContext.IServiceRunnable<ITeamRestServiceClient.IRestClientConnection.Response>() {
				@Override
				public ITeamRestServiceClient.IRestClientConnection.Response run(IProgressMonitor monitor) throws TeamRepositoryException {
					return conn.doPost(monitoredInStream, length, contentTypeF);
				}
				
			}, cancellationMonitor );
		
			// Only 201 Created counts as success; any other status fails the store.
			if ( response.getStatusCode() != ITeamRestServiceClient.IRestClientConnection.Response.StatusCode.CREATED ) {
				final TeamRepositoryException tre = new TeamRepositoryException(Messages.getServerString("ContentManager.RESTServiceError"));			 //$NON-NLS-1$
				tre.setOrigin(teamRepository());
				throw tre;
			}
			
			// Takes the id from the Location header. For ".../content/<id>", the last segment is
			// used when the one before it is "content" in any case; otherwise the id stays null.
			String location = response.getResponseHeader("Location"); //$NON-NLS-1$
			String[] segments = location.split("/"); //$NON-NLS-1$
			UUID contentId = null;
			if (segments[segments.length - 2].equalsIgnoreCase("content")) { //$NON-NLS-1$
				contentId = UUID.valueOf(segments[segments.length - 1]);
			}
			
			Content content = RepositoryFactory.eINSTANCE.createContent();
			
			content.setContentType(mediaType);
			content.setCharacterEncoding(characterEncoding);
			content.setContentLength(length);
			
			content.setDeltaPredecessor(predecessorId);
			content.setContentId(contentId);
			// Here the checksum is the caller's precomputed hash, whereas the RPC path hashes the
			// bytes as they are sent.
			content.setChecksum(contentHashCode.getValue());
			content.setLineDelimiter(lineDelimiter);
			
			return content;
		}
		catch (TeamServiceException e) {
			// Tags service failures with this repository before rethrowing them unchanged.
			e.setOrigin(teamRepository());
			throw e;
		}
		finally {
			try {
				monitoredInStream.close();
			}
			catch (IOException e) {
				// do nothing
			}
		}
	}
	
	/**
	 * @see IContentManager#retrieveContent(IContent, OutputStream, IProgressMonitor)
	 */
	@Override
	public void retrieveContent(IContent content, OutputStream outStream, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (content == null) {
			throw new IllegalArgumentException();
		}
		if (outStream == null) {
			throw new IllegalArgumentException();
		}
		// The output stream belongs to this call from now on: it is closed on success and on
		// failure.
		try {
			internalRetrieveContent(content, outStream, monitor);
		} finally {
			try { outStream.close(); } catch (IOException ignore) {}
		}
	}
	
	/**
	 * @see IContentManager#retrieveContentStream(IContent, IProgressMonitor)
	 */
	@Override
	public InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (content == null) {
			throw new IllegalArgumentException();
		}
		
		return internalRetrieveContentStream(content, monitor);
	}
	
	/**
	 * @see IContentManager#retrieveContentStream(IContent, String, LineDelimiter, IProgressMonitor)
	 */
	@Override
	public InputStream retrieveContentStream(IContent content, String alternativeEncoding, LineDelimiter alternativeDelimiter, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (content == null) {
			throw new IllegalArgumentException();
		}
		
		// Same rule as on the store side: converting delimiters needs an encoding to decode
		// characters.
		if (alternativeDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
			
			if ((alternativeEncoding == null) || (alternativeEncoding.trim().length() == 0)) {
				throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present"); //$NON-NLS-1$
			}
		}
		
		if (!validLineDelimiter(alternativeDelimiter)) {
			throw new IllegalArgumentException("Invalid line delimiter"); //$NON-NLS-1$
		}
		
		return internalRetrieveContentStream(content, alternativeEncoding, alternativeDelimiter, monitor);
	}
	
	/*
	 * read the content out of the repository and convert the server's stream into the client's stream.
	 */
	private InputStream internalRetrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {

		InputStream inStream;
		if (useContentRest) {
			inStream = internalRetrieveContentStreamRest(content, monitor);
		}
		else  {
			inStream = internalRetrieveContentStreamRpc(content, monitor);
		}
		
		try {
			// Uses the encoding and delimiter recorded on the Content, not any the caller chose.
			return getConversionStream(inStream, content.getCharacterEncoding(), content.getLineDelimiter());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(teamRepository(),
					NLS.bind(Messages.getServerString("ContentManager.DelimiterConversionError"), e.getMessage()), e); //$NON-NLS-1$
		} catch (UnsupportedCharsetException e) {
			throw new TeamRepositoryException(teamRepository(),
					NLS.bind(Messages.getServerString("ContentManager.DelimiterConversionError"), e.getMessage()), e); //$NON-NLS-1$
		}
	}
	
	private InputStream internalRetrieveContentStream(IContent content, String alternativeEncoding, LineDelimiter alternativeDelimiter, IProgressMonitor monitor) throws TeamRepositoryException  {
		
		InputStream inStream;
		
		if (useContentRest) {
			inStream = internalRetrieveContentStreamRest(content, monitor);
		}
		else  {
			inStream = internalRetrieveContentStreamRpc(content, monitor);
		}
		
		// On retrieval PLATFORM means the client's own delimiter, unlike storage, where it maps to
		// the server's LF.
		if (alternativeDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
			alternativeDelimiter = LineDelimiter.getPlatformDelimiter();
		}
		
		// With no conversion the raw server bytes are returned, so alternativeEncoding may be null
		// here.
		if (alternativeDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
			return inStream;
		}
		
		try {
			// The stream is decoded with alternativeEncoding, not the content's own encoding, and
			// the converter does not verify the existing delimiters.
			return new ReaderToInputStream(LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(inStream, alternativeEncoding, alternativeDelimiter));
		} catch (IOException e) {
			throw new TeamRepositoryException(teamRepository(),
					NLS.bind(Messages.getServerString("ContentManager.DelimiterError"), e.getMessage()), e); //$NON-NLS-1$
		}
	}
	
	private InputStream internalRetrieveContentStreamRpc(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		final UUID contentId = content.getContentId();
		if (contentId == null) {
			throw new TeamRepositoryException(teamRepository(), Messages.getServerString("ContentManager.InvalidContentId")); //$NON-NLS-1$
		}
		
		IProgressMonitor cancelationMonitor = null;
		IProgressMonitor streamMonitor = null;
		if (monitor != null) {
			// Progress is sized by the content's raw length. The service call gets a zero-tick
			// child monitor, and all progress comes from the bytes read from the stream.
			monitor.beginTask("", (int)content.getRawLength()); //$NON-NLS-1$
			//the byte streams will do the progress.
			cancelationMonitor = new SubProgressMonitor(monitor, 0);
			streamMonitor = new FinishingParentProgressMonitor(monitor,
					(int) content.getRawLength());
		}
		
		final String uuidstr = contentId.getUuidValue();
		TeamContent tcontent = callCancelableService(new IClientLibraryContext.IServiceRunnable<TeamContent>() {

			@Override
			public TeamContent run(IProgressMonitor monitor)
					throws TeamRepositoryException {
				try {
					// The returned TeamContent carries the byte stream; its size is used for
					// progress below.
					return getContentService().get(uuidstr);
				} catch (IOException e) {
					final TeamRepositoryException tre = new TeamRepositoryException(e);
					tre.setOrigin(teamRepository());
					throw tre;
				}
			}
		}, cancelationMonitor );
		
		InputStream inStream = tcontent.getInputStream();
		if (inStream == null) {
			throw new TeamRepositoryException(teamRepository(), Messages.getServerString("ContentManager.ContentRetrievalError")); //$NON-NLS-1$
		}
		
		// The caller must close this stream; progress advances as it is read.
		inStream = new MonitoredInputStream(inStream, 1,
				tcontent.getSize(), streamMonitor);
		
		return inStream;
	}

	/**
	 * Converts only content stored as PLATFORM, and only when the client's delimiter is not LF. A
	 * CRLF client, for example, gets LF converted to CRLF. Content with an explicit delimiter
	 * comes back as stored.
	 */
	private InputStream getConversionStream(InputStream inStream, String encoding, LineDelimiter lineDelimiter)
			throws UnsupportedEncodingException {
		if (lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
			if (SERVER_PLATFORM_LINE_DELIMITER != LineDelimiter.getPlatformDelimiter()) {
				switch (LineDelimiter.getPlatformDelimiter()) {
				case LINE_DELIMITER_LF:
					return  new ReaderToInputStream(new VerifyConvertToLFInputStream(inStream, encoding));
				case LINE_DELIMITER_CR:
					return new ReaderToInputStream(new VerifyConvertToCRInputStream(inStream, encoding));
				case LINE_DELIMITER_CRLF:
					return new ReaderToInputStream(new VerifyConvertToCRLFInputStream(inStream, encoding));
				default:
					// Reached only if getPlatformDelimiter returns something other than LF, CR or
					// CRLF; the bytes are then passed through.
					return inStream;
				}
			} else {
				return inStream;
			}
		} else {
			return inStream;
		}
	}

	/**
	 * Retrieve content via REST
	 */
	private InputStream internalRetrieveContentStreamRest(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (contentRestService == null) {
			throw new IllegalStateException("null contentRestService"); //$NON-NLS-1$
		}
		
		InputStream inStream = null;
		final UUID contentId = content.getContentId();
		if (contentId == null) {
			throw new TeamRepositoryException(teamRepository(), Messages.getServerString("ContentManager.InvalidContentId")); //$NON-NLS-1$
		}
		
		URI relUri;
		
		try {
			// A relative path resolved by the REST client, e.g. "content/" followed by the UUID
			// value.
			relUri = new URI("content/" + contentId.getUuidValue()); //$NON-NLS-1$
		}
		catch (URISyntaxException e) {
			throw new TeamRepositoryException(teamRepository(), NLS.bind(Messages.getServerString("ContentManager.URISyntaxError"), e.getMessage())); //$NON-NLS-1$
		}
		
		IProgressMonitor cancellationMonitor = null;
		IProgressMonitor streamMonitor = null;
		
		if (monitor != null) {
			monitor.beginTask("", (int)content.getRawLength()); //$NON-NLS-1$
			
			// the byte streams will do the progress.
			cancellationMonitor = new SubProgressMonitor(monitor, 0);
			
			streamMonitor = new FinishingParentProgressMonitor(monitor, (int) content.getRawLength());
		}
		
		try {
			final ITeamRestServiceClient.IRestClientConnection conn = contentRestService.getConnection(relUri);
			// Asks for the stored media type and charset, so the server has no cause to re-encode.
			conn.addRequestHeader("Accept", content.getContentType()); //$NON-NLS-1$
			conn.addRequestHeader("Accept-Charset", content.getCharacterEncoding()); //$NON-NLS-1$
			
			ITeamRestServiceClient.IRestClientConnection.Response response = callCancelableService(new IClientLibraryContext.IServiceRunnable<ITeamRestServiceClient.IRestClientConnection.Response>() {
				@Override
				public ITeamRestServiceClient.IRestClientConnection.Response run(IProgressMonitor monitor) throws TeamRepositoryException {
					return conn.doGet();
				}
				
			}, cancellationMonitor );
			
			// Only 200 OK is accepted; the exception carries the content id as its data.
			if (response.getStatusCode() != ITeamRestServiceClient.IRestClientConnection.Response.StatusCode.OK) {
				String serviceName = "Content REST"; //$NON-NLS-1$
				final TeamRepositoryException tre = new TeamRepositoryException(NLS.bind(Messages.getServerString("ContentManager.ContentServiceError"), serviceName)); //$NON-NLS-1$
				tre.setOrigin(teamRepository());
				tre.setData(contentId);
				throw tre;
			}
			
			inStream = response.getResponseStream();
			if (inStream == null) {
				throw new TeamRepositoryException(teamRepository(), Messages.getServerString("ContentManager.ContentRetrievalError")); //$NON-NLS-1$
			}
			
			// Unlike the RPC path, progress here is measured against the content's raw length
			// rather than a size from the server.
			inStream = new MonitoredInputStream(inStream, 1, content.getRawLength(), streamMonitor);
			
			return inStream;
		}
		catch (TeamServiceException e) {
			e.setOrigin(teamRepository());
			throw e;
		}
	}

	private void internalRetrieveContent(IContent content, OutputStream outStream, IProgressMonitor monitor) throws TeamRepositoryException {
		InputStream inStream = internalRetrieveContentStream(content, monitor);
		try {
			// Goes through internalRetrieveContentStream, so PLATFORM delimiter conversion also
			// applies to this copy.
			read(inStream, outStream);
		} catch (IOException e) {
			final TeamRepositoryException tre = new TeamRepositoryException(e);
			tre.setOrigin(teamRepository());
			throw tre;
		} finally {
			// The input is closed here; retrieveContent closes the output.
			try {inStream.close();} catch (IOException e) {}
		}
	}
	
	/**
	 * Copies in 32000-byte chunks until read returns -1. A zero-length read just loops again, and
	 * neither stream is flushed or closed here.
	 */
	public static void read(InputStream in, OutputStream out) throws IOException{
		final byte[] bytes = new byte[32000];
		int len;
		len = in.read(bytes);
		while (len > -1) {
			out.write(bytes, 0, len);
			len = in.read(bytes);
		}
	}

	/**
	 * @see IContentManager#areContentBytesIdentical(IContent, IContent, IProgressMonitor)
	 */
	@Override
	public boolean areContentBytesIdentical(IContent content1, IContent content2, IProgressMonitor monitor) throws TeamRepositoryException {
		monitor = ClientUtil.beginMonitor(monitor, 100);
		
		// Both contents and both ids must be present, because the comparison is done by id.
		if (content1 == null || content2 == null) {
			throw new IllegalArgumentException();
		}
		UUID id1 = content1.getContentId();
		UUID id2 = content2.getContentId();
		if (id1 == null || id2 == null) {
			throw new IllegalArgumentException();
		}
		try {
			monitor.worked(1);
			// Only the two ids are sent to the comparison service, so no content bytes are
			// downloaded here.
			return comparisonService.areContentBytesIdentical(id1, id2);
		} finally {
			monitor.done();
		}
	}
	

	/**
	 * @see IContentManager#createSession(int, String, long, IProgressMonitor)
	 */
	@Override
	public IContentManagerSession createSession(int threads, String sessionName, long totalWork, IProgressMonitor monitor) {
		return createSession(threads, false, sessionName, totalWork, monitor);
	}

	/**
	 * @see IContentManager#createSession(int, boolean, String, long, IProgressMonitor)
	 */
	@Override
	public IContentManagerSession createSession(int threads, boolean allowFailures, String sessionName, long totalWork, IProgressMonitor monitor) {
		// Zero threads gives a session that runs on the calling thread; a positive count gives an
		// async session with that many workers. totalWork is narrowed to int for both.
		if (threads < 0) {
			throw new IllegalArgumentException("IContentManagerSession#createSession() must be given a non-negative thread count"); //$NON-NLS-1$
		}
		if (threads == 0) {
			return new SynchronousContentManagerSession(sessionName, (int) totalWork, this, monitor);
		} else {
			return new AsyncContentManagerSession(threads, allowFailures, sessionName, (int) totalWork, this, monitor);
		}
	}
	
	/**
	 * @see IContentManager#createSession(String, boolean, long, IProgressMonitor)
	 */
	@Override
	public IContentManagerSession createSession(String sessionName, boolean allowFailures, long totalWork, IProgressMonitor monitor) {
		// Uses the shared static limit, so a limit of zero also makes this a synchronous session.
		return createSession(maxSimultaneousDownloads, allowFailures, sessionName, totalWork, monitor);
	}
	
	/**
	 * @see IContentManager#createSession(String, long, IProgressMonitor)
	 */
	@Override
	public IContentManagerSession createSession(String sessionName, long totalWork, IProgressMonitor monitor) {
		return createSession(maxSimultaneousDownloads, false, sessionName, totalWork, monitor);
	}
	
	/**
	 * Set the maximum number of simultaneous downloads of content handled by a content retrieve session.
	 * 
	 * @param count Maximum number of simultaneous downloads.
	 */
	public static void setMaxSimultaneousDownloads(int count) {
		// Zero is allowed and makes the default sessions synchronous.
		if (count < 0) {
			throw new IllegalArgumentException("Maximum number of threads must be zero or more."); //$NON-NLS-1$
		}
		
		maxSimultaneousDownloads = count;
	}
	
	/**
	 * Get the maximum number of simultaneous downloads of content handled by a content retrieve session.
	 * 
	 * @return count Maximum number of simultaneous downloads.
	 */
	public static int getMaxSimultaneousDownloads() {
		return maxSimultaneousDownloads;
	}

    /**
     * @see IContentManager#storeContent(String, String, IProgressMonitor)
     */
    @Override
    public IContent storeContent(String contentType, String content, IProgressMonitor monitor) throws TeamRepositoryException {
        if (content == null) {
            throw new IllegalArgumentException("The content string must not be null"); //$NON-NLS-1$
        }
        // Note that this code only works for UTF-8.
        byte[] stringBytes;
        try {
            // The string is stored as UTF-8 bytes with no delimiter conversion, and the Content
            // declares UTF-8.
            stringBytes = content.getBytes(HttpUtil.CharsetEncoding.UTF8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ContentManager.StringEncodingError"), HttpUtil.CharsetEncoding.UTF8, e)); //$NON-NLS-1$
        }
        ByteArrayInputStream input = new ByteArrayInputStream(stringBytes);
        return storeContent(contentType, HttpUtil.CharsetEncoding.UTF8.toString(), LineDelimiter.LINE_DELIMITER_NONE, input, null, monitor);
    }

    /**
     * @see IContentManager#storeContent(String, String, LineDelimiter, InputStream, long, UUID, HashCode, IProgressMonitor)
     */
    @Override
    public IContent storeContent(String mediaType, String characterEncoding, LineDelimiter lineDelimiter, InputStream inStream, long length, UUID predecessorId, HashCode contentHashCode, IProgressMonitor monitor) throws TeamRepositoryException {
        if (inStream == null) {
            throw new IllegalArgumentException();
        }
        
        if (mediaType == null) {
            try {
                inStream.close();
            } catch (IOException e) {}
            throw new IllegalArgumentException();
        }
        
        // validate line delimiter
        if (!validLineDelimiter(lineDelimiter)) {
            try {
                inStream.close();
            } catch (IOException e) {}
            throw new IllegalArgumentException();
        }
        
        // check that line delimiters and character encoding are consistent
        if (isTextType(mediaType)) {
            if ((characterEncoding == null) || characterEncoding.trim().equals("")) { //$NON-NLS-1$
                try {
                    inStream.close();
                } catch (IOException e) {}
                throw new IllegalArgumentException("Character encoding must be supplied if media type is text"); //$NON-NLS-1$
            }
        }
        if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
            if ((characterEncoding == null) || characterEncoding.trim().length() == 0) {
                try {
                    inStream.close();
                } catch (IOException e) {}
                throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present"); //$NON-NLS-1$
            }
        }
        
        // check hashcode
        if (contentHashCode == null) {
            try {
                inStream.close();
            } catch (IOException e) {}
            throw new IllegalArgumentException();
        }
        
        // With no conversion the caller's length and hash match the bytes and go straight to the
        // transport. Any conversion changes the bytes, so both are dropped and the measuring
        // overload recomputes them.
        if (lineDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
            return internalStoreContent(mediaType, characterEncoding, lineDelimiter, inStream, LineDelimiter.LINE_DELIMITER_NONE, length, predecessorId, contentHashCode, monitor);
        }
        return storeContent(mediaType, characterEncoding, lineDelimiter, inStream, predecessorId, monitor);
    }

    /**
     * @see IContentManager#storeContent(String, String, InputStream, UUID, IProgressMonitor)
     */
    @Override
    public IContent storeContent(String mediaType, String characterEncoding, InputStream inStream, UUID predecessorId, IProgressMonitor monitor) throws TeamRepositoryException {
        return storeContent(mediaType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, inStream, predecessorId, monitor);
    }

    /**
     * @see IContentManager#convertDelimitersDuringRetrieval(IContent)
     */
    @Override
    public boolean convertDelimitersDuringRetrieval(IContent content) {
        // True exactly when getConversionStream would convert: PLATFORM content on a client whose
        // delimiter is not LF. A CRLF client gets true; an LF client gets false.
        if ((content.getLineDelimiter() == LineDelimiter.LINE_DELIMITER_PLATFORM) && (SERVER_PLATFORM_LINE_DELIMITER != LineDelimiter.getPlatformDelimiter())) {
            return true;
        }
        return false;
    }

    /**
     * Reads a stream through once, converting delimiters, counting bytes, counting delimiters and
     * hashing, and keeps a copy for replay. The getters call run on demand, and cleanup must
     * follow to release the copy and any temp file.
     */
    private class StreamLengthUtility {
        private final InputStream input;
        private final LineDelimiterVerifier delimiterVerifier;
        private final LineDelimiter lineDelimiter;
        /**
         * The replay stream: a byte array for content up to the buffer size, a temp file for
         * larger content when storeInTemp is set, otherwise null.
         */
        private InputStream newInput;
        private File tmpFile;
        /**
         * -1 means run has not completed, and the getters use it to trigger run.
         */
        private long length = -1;
        private long lineDelimiterCount = 0;
        private HashCode contentHashCode;
        private final boolean storeInTemp;

        public StreamLengthUtility(InputStream is, String encoding, LineDelimiter convertToLineDelimiter, boolean storeInTemp) throws TeamRepositoryException {
            this.storeInTemp = storeInTemp;
            lineDelimiter = convertToLineDelimiter;
            // With NONE, the bytes pass through unchanged and no delimiters are counted.
            if (lineDelimiter == LineDelimiter.LINE_DELIMITER_NONE) {
                input = is;
                delimiterVerifier = null;
            } else {
                try {
                    if (lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM) {
                        // PLATFORM must be mapped to a concrete delimiter by the caller first,
                        // because the server's delimiter is not known here.
                        throw new IllegalArgumentException();
                    }
                    if (lineDelimiter == LineDelimiter.LINE_DELIMITER_LF) {
                        delimiterVerifier = new VerifyConvertToLFInputStream(is, encoding);
                    } else if (lineDelimiter == LineDelimiter.LINE_DELIMITER_CRLF) {
                        delimiterVerifier = new VerifyConvertToCRLFInputStream(is, encoding);
                    } else if (lineDelimiter == LineDelimiter.LINE_DELIMITER_CR) {
                        delimiterVerifier = new VerifyConvertToCRInputStream(is, encoding);
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new TeamRepositoryException(teamRepository(),
                    NLS.bind(Messages.getServerString("ContentManager.UnsupportedEncodingError"), e.getMessage()), e); //$NON-NLS-1$
                }
                // Turns the converting reader back into bytes, so the length and hash below are of
                // the converted content.
                input = new ReaderToInputStream(delimiterVerifier);
                }
        }
        
        public void run() throws TeamRepositoryException {
            // slurp the input stream and count the length.  While we are
            // doing so, save it to a backup location - an in-memory
            // stream if it is small, and else a temporary file if
            // storeInTemp is set.
            byte[] content = new byte[32768];
            // lengthSoFar counts only the buffer; longer content is counted in the long length.
            int lengthSoFar = 0;
            int r = 0;
            HashComputingInputStream hashCalculator = new HashComputingInputStream(input);
            try {
                // Fills the buffer until it is full or the stream ends. A 10,000-byte stream ends
                // with r at -1 and lengthSoFar at 10,000. A stream of exactly 32768 bytes fills
                // the buffer with r still positive, so it takes the large-content branch.
                while (lengthSoFar != content.length && r != -1) {
                    r = hashCalculator.read(content, lengthSoFar, content.length - lengthSoFar);
                    if (r != -1) {
                        lengthSoFar += r;
                    }
                }
                // r at -1 means the stream ended before the buffer filled.
                if (r == -1) {
                    // the whole content stream fit into the buffer.  We can
                    // store it all in a byte array.
                    newInput = new ByteArrayInputStream(content, 0, lengthSoFar);
                    length = lengthSoFar;
                } else {
                    // Without storeInTemp the rest is only counted and hashed, and newInput stays
                    // null; the provider path takes that as its cue to open a second stream.
                    if (!storeInTemp) {
                        length = lengthSoFar;
                        while ((r = hashCalculator.read(content)) != -1) {
                            length += r;
                        } 
                    } else {
                        // we've gone beyond the size that will fit
                        // into a buffer.  Write it to a temporary file.
                        tmpFile = File.createTempFile("blob", null); //$NON-NLS-1$
                        FileOutputStream out = new FileOutputStream(tmpFile);
                        BufferedOutputStream bufOut = new BufferedOutputStream(out, 32000);
                        try {
                            // The full first buffer is written before the remaining bytes, so
                            // length starts at 32768.
                            bufOut.write(content, 0, content.length);
                            length = content.length;
                            int numbytes = hashCalculator.read(content);
                            while (numbytes > -1) {
                                length += numbytes;
                                bufOut.write(content, 0, numbytes);
                                numbytes = hashCalculator.read(content);
                            }
                        } finally {
                            try {
                                bufOut.close();
                            } catch (IOException e) {}
                        }
                        newInput = new BufferedInputStream(new FileInputStream(tmpFile));
                    }
                }
                if (delimiterVerifier != null) {
                    // Read only after the whole stream has passed through, when the count is
                    // final.
                    lineDelimiterCount = delimiterVerifier.getLineDelimiterCount();
                }
                // The hash covers every byte, including those past the buffer that are spooled or
                // discarded.
                contentHashCode = new HashCode(hashCalculator.getHash());
                
            } catch (IOException e) {
                // in case we get called again
                length = -1;
                throw new TeamRepositoryException(teamRepository(), 
                        NLS.bind(Messages.getServerString("ContentManager.PreprocessingIOError"), e.getMessage()), e); //$NON-NLS-1$
            } finally {

                // Closes the source stream after any run, successful or not, so the caller's
                // stream cannot be read again.
                try {
                    hashCalculator.close();
                    input.close();
                } catch (IOException e) {}
            }
        }
        
        public long getStreamLength() throws TeamRepositoryException {
            if (length == -1) {
                run();
            }
            return length;
        }
        
        public InputStream getInputStream() throws TeamRepositoryException {
            if (length == -1) {
                run();
            }
            return newInput;
        }
        
        public long getLineDelimiterCount() throws TeamRepositoryException {
            if (length == -1) {
                run();
            }
            return lineDelimiterCount;
        }
        
        /**
         * Keyed on contentHashCode rather than length, but both are set by the same successful
         * run.
         */
        public HashCode getContentHashCode() throws TeamRepositoryException {
            if (contentHashCode == null) {
                run();
            }
            return contentHashCode;
        }
        
        /**
         * Closes the replay stream, then deletes any temp file even if the close fails; the close
         * failure is then rethrown unchecked. It may be called when run produced no replay stream.
         */
        public void cleanup() {
            try {
                if (newInput != null) {
                    newInput.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(NLS.bind(Messages.getServerString("ContentManager.FileCleanupError"), e.getMessage()), e); //$NON-NLS-1$
            } finally {
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }
}
