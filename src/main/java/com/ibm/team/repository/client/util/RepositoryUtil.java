package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.ConnectionUtil;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.ibm.team.repository.common.transport.CancelableCaller;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ICancelableRunnable;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;

import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Utility methods for accessing repository information such as the repository
 * id, clock, version, etc. A valid repository URI must be supplied via the repo object, or
 * in the case of getRepositoryId, the repository URI itself.
 */
public class RepositoryUtil {
	
	/** 
	 * Returns the repository's Id.
	 * 
	 * @param repositoryURI - The repository's URI.
	 * @return The repository's id, or null if it could not be fetched.
	 */
	public static UUID getRepositoryId(String repositoryURI) {
		// make sure the repo URI is properly formatted			
		repositoryURI = HttpUtil.trimTrailingSlash(repositoryURI);
		
		// A URI given as ".../ccm/" is trimmed first, so the request goes to
		// ".../ccm/repo/repositoryId" without a doubled slash.
		String urlString = String.format("%s/%s/%s", repositoryURI, "repo", "repositoryId");
		UUID uuid = null;
		// Any failure here, such as a malformed URL, an I/O error or text that is not a UUID, is
		// logged at info level and produces null instead of an exception.
		try
		{
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			// Only HTTPS connections get the FormBasedAuth SSL setup, and it must happen before
			// connect().
			if (conn instanceof HttpsURLConnection)
				FormBasedAuth.setupLazySSLSupport(conn);

			conn.setRequestMethod("GET");
			conn.addRequestProperty("Accept", HttpUtil.MediaType.TEXT.toString());
			conn.addRequestProperty("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString());
			conn.setDoInput(true);
			conn.connect();
			
			BufferedReader reader = new BufferedReader(HttpUtil.createReader(
					conn.getInputStream(), HttpUtil.CharsetEncoding.UTF8));
			// Only the first line of the response body is used as the id.
			String value = reader.readLine();
           
			conn.disconnect();

			uuid = UUID.valueOf(value);
			
		} catch (Exception ex) {
			String msg = NLS.bind(Messages.getServerString("RepositoryUtil.RepositoryNotFound"), repositoryURI, ex.getMessage());
			log.info(msg, ex);
		}
		
		return uuid;
	}
	
	/**
	 * Returns the repository's current clock time
	 * 
	 * @param repo - The repository proxy.
	 * @param monitor - The progress monitor.
	 * @return The repository clock time.
	 */
	public static Timestamp getRepositoryTime(ITeamRepository repo, IProgressMonitor monitor)
	    throws TeamRepositoryException {
		String time = fetchResourceValue(repo, "time", ClientUtil.getMonitor(monitor));
		
		try {
			// A parse failure surfaces as an unchecked IllegalStateException, not as
			// TeamRepositoryException.
			return DateUtils.parseTimeRFC3339(time);
		}
		catch(ParseException e) {
			String msg = String.format("Unexpected error parsing server time \"%s\": %s", time, e.getMessage());
            throw new IllegalStateException(msg);
		}
	}
	
	/** 
	 * Returns the repository's current product version.
	 * 
	 * @param repo - The repository proxy.
	 * @param monitor - The progress monitor.
	 * @return The repository product version.
	 */
	public static String getRepositoryVersion(ITeamRepository repo, IProgressMonitor monitor)
	    throws TeamRepositoryException {
		return fetchResourceValue(repo, "productVersion", ClientUtil.getMonitor(monitor));
	}

	/** 
	 * Returns the repository's current build id.
	 * 
	 * @param repo - The repository proxy.
	 * @param monitor - The progress monitor.
	 * @return The repository build id.
	 */
	public static String getRepositoryBuildId(ITeamRepository repo, IProgressMonitor monitor)
	    throws TeamRepositoryException {
		return fetchResourceValue(repo, "buildId", ClientUtil.getMonitor(monitor));
	}

    /**
     * Returns the first line of the repository REST resource named by resourceId, or null if the
     * body is empty.
     */
    private static String fetchResourceValue(ITeamRepository teamRepository, final String resourceId, IProgressMonitor monitor)
	    throws TeamRepositoryException {
    	
    	if (teamRepository == null)
    		throw new IllegalArgumentException("repo must not be null");
    	
    	if (resourceId == null || resourceId.length() == 0)
    		throw new IllegalArgumentException("resourceId must not be null or empty");
    	     	
		if (monitor == null)
			throw new IllegalArgumentException("monitor must not be null");

		// The repository must be the TeamRepository implementation. Any other ITeamRepository
		// fails here with ClassCastException.
		final TeamRepository repo = (TeamRepository)teamRepository;
		final ITeamRestServiceClient restClient = repo.getRepositoryRestService();

	    Exception thrownException = null;
	    // Clears any earlier error before the request. The finally block sets a new error only if
	    // this call fails.
	    repo.setErrorState(ITeamRepository.ERROR_STATE_NONE,null);
	    
		Location loc = Location.serviceLocation(repo.getRepositoryURI(), IRepositoryRestService.class,
				resourceId, null);
	    final ITeamRestServiceClient.IRestClientConnection connection = restClient.getConnection(loc);

	    connection.addRequestHeader("Accept", HttpUtil.MediaType.TEXT.toString());
	    connection.addRequestHeader("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString());
	    // The response is held in a one-element array because the anonymous runnable below cannot
	    // assign to a local variable.
	    final ITeamRestServiceClient.IRestClientConnection.Response[] response = new ITeamRestServiceClient.IRestClientConnection.Response[1];
        try {
	        // send the get and process the response

        	CancelableCaller.call(monitor, new ICancelableRunnable() {
				public void run(IProgressMonitor monitor)
				    throws OperationCanceledException {
					try {
						// The total work is unknown. done() in finally keeps beginTask/done
						// balanced even when doGet throws.
						monitor.beginTask(null, IProgressMonitor.UNKNOWN);
						response[0] = connection.doGet();
						
					} catch(TeamRepositoryException te) {
						// re-throw this as a runtime exception so we can throw this from the call{} method
						throw new RuntimeException(te);
					} finally {
						monitor.done(); 
					}
				}
        	});
			
			BufferedReader reader = new BufferedReader(HttpUtil.createReader(
					response[0].getResponseStream(), HttpUtil.CharsetEncoding.UTF8));
			return reader.readLine();
    	}
    	catch(RuntimeException ex) {
            // Other RuntimeExceptions, including OperationCanceledException, are rethrown
            // unchanged and are not recorded as a connection error on the repository.
            Throwable cause = ex.getCause();
            
            // unwrap the TeamRepositoryException thrown by the request
            if (cause != null && (cause instanceof TeamRepositoryException) ) {
            	thrownException = (TeamRepositoryException)cause;
            	throw (TeamRepositoryException)cause;
            }
            
            // something else went horribly wrong...
            throw ex;
    	}
    	catch (Exception ex) {
            // Checked exceptions, such as I/O errors while reading the stream, are wrapped with
            // the resource id in the message.
            thrownException = ex;
            String msg = NLS.bind(Messages.getServerString("RepositoryUtil.ResourceNotFound"), resourceId, ex.getMessage());
            throw new TeamRepositoryException(msg, ex);
		} finally {
			// Record the connection error on the repository
            if (thrownException!=null) {
                // Only failed calls reach this. A TeamRepositoryException is also tagged with this
                // repository as its origin.
                ConnectionUtil.setConnectionError(thrownException, repo);
                if (thrownException instanceof TeamRepositoryException)
                	((TeamRepositoryException)thrownException).setOrigin(repo);
            }
            
            // Release runs on every path, including a successful return, because the line has
            // already been read by then.
            if (connection != null)
            	connection.release();
		}
    }
 
    private static final Log log = LogFactory.getLog("com.ibm.team.repository.client");
}
