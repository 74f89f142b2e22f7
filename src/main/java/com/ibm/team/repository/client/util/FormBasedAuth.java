package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.SSLContextUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Handles form based authentication for HTTP requests to a Team Repository
 * Server.
 */
public class FormBasedAuth
{
	
	// Strings for URLs and headers that we need to 
	// recognize for form based authentication
	private static final String GET_METHOD = "GET"; //$NON-NLS-1$
	private static final String POST_METHOD = "POST"; //$NON-NLS-1$
	private static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"; //$NON-NLS-1$
	private static final String LOCATION_HEADER = "Location"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_HEADER = "Content-Type"; //$NON-NLS-1$
	private static final String COOKIE = "Cookie"; //$NON-NLS-1$
	private static final String SET_COOKIE_HEADER = "Set-Cookie"; //$NON-NLS-1$
	private static final String SET_COOKIE_HEADER2 = "Set-Cookie2"; //$NON-NLS-1$
	private static final String CONNECTION_HEADER = "Connection"; //$NON-NLS-1$
	private static final String CLOSE_CONNECTION = "close"; //$NON-NLS-1$
	private static final String COOKIE_PATH = "Path";  //$NON-NLS-1$

	private static final String FORM_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
	private static final String FORM_AUTH_REQUIRED_MSG = "authrequired"; //$NON-NLS-1$
	private static final String FORM_AUTH_FAILED_MSG = "authfailed"; //$NON-NLS-1$

	// Magic URIs for form based authentication in Jazz
    private static final String FORM_AUTH_URI = "/j_security_check";	//$NON-NLS-1$
    private static final String FORM_AUTH_FAILED_URI = "/auth/authfailed"; //$NON-NLS-1$
	
	// Cookie name/value storage
	public static class JazzSessionCookieHandler extends CookieHandler {
		
		/**
		 * Only cookies with the same name are ordered. Where one path is a prefix of the other,
		 * the longer path comes first, so "/jazz/web" sorts before "/jazz". Different names
		 * compare equal.
		 */
		private static class CookiePathComparator implements Comparator<CookieStruct> {

			public int compare(CookieStruct c1, CookieStruct c2) {
				if ( c1 == c2 )
				{
					return 0;
				}
				
				if ( !c1.name.equals(c2.name)) {
					return 0;
				}

				if (c1.path.startsWith(c2.path)) {
					return -1;
				}
				if (c2.path.startsWith(c1.path)) {
					return 1;
				}
				return 0;
			}
			
		}

		// This map holds cookies we've received in Set-Cookie or Set-Cookie2 
		// headers. The domain part of the URL used to receive the cookie is the key.
		// The domain is the lowercase hostname of the URL to match the behavior of 
		// whatever transports will use the get() method.
		private final Map < String, Set<CookieStruct> > fCookieMap = 
			new HashMap< String, Set<CookieStruct> >();

		// Implement the get method of a CookieHandler. We ignore the request headers.
		public Map<String, List<String>> get(URI uri,
				Map<String, List<String>> requestHeaders) throws IOException {

			if ( uri == null )
			{
			      throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
			}
			if ( requestHeaders == null ) 
			{
				throw new IllegalArgumentException("requestHeaders must not be null"); //$NON-NLS-1$
			}

			// If we don't have any cookie for the domain part of the URL
			// return an empty map
			Set<CookieStruct> cookies = fCookieMap.get(getDomain(uri));
			// An empty map means no Cookie header is added to the request.
			if ( cookies == null || cookies.size() == 0 )
			{
				return new HashMap<String, List<String>>();
			}

			String uriPath = uri.getPath();
			
			// Pull out the cookies with matching paths
			List<CookieStruct> foundCookies = new ArrayList<CookieStruct>();
			for ( CookieStruct cookie : cookies ) 
			{
				// This is a plain string prefix test, so cookie path "/jazz" also matches
				// "/jazzx".
				if ( pathMatches(uriPath, cookie.path) ) {
					foundCookies.add(cookie);
				}
			}
				
			// And ensure that the list of strings is sorted by path.
			List<String> mapVal = sortAndFormat(foundCookies);
			Map<String, List<String>> tmp = new HashMap<String, List<String>>();
			tmp.put(COOKIE, mapVal);
			return tmp;
		}

		// Implement the put method from the CookieHandler
		public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {

			// Extract the Set-Cookie and Set-Cookie2 headers and process them.
			for (Map.Entry< String, List<String>> entry : responseHeaders.entrySet() )	
			{
				String key = entry.getKey();
				if ( key == null 
						|| (!key.equalsIgnoreCase(SET_COOKIE_HEADER) && !key.equalsIgnoreCase(SET_COOKIE_HEADER2)) )
				{
					continue;
				}

				List<String> cookieStrings = entry.getValue();
				if ( cookieStrings == null ) { 
					continue;
				}

				updateCookieMap(uri, cookieStrings);
			}

		}

		// Place this cookie in the cookie map.
		private void updateCookieMap(URI uri, List<String> cookies)
		{
			// Get the domain
			String domain = getDomain(uri);
			
			// For each of the Set-Cookie headers which can contain
			// multiple name/value pairs, process each of them.
			for ( String cookieString : cookies ) 
			{
				// Create the string representing name=value and a descriptor
				CookieStruct cookie = extractCookie(cookieString);
				synchronized ( fCookieMap ) 
				{
					// If the domain name is not in the map, add it to the map
					Set<CookieStruct> loginCookies = fCookieMap.get(domain);
					if ( loginCookies == null ) {
						loginCookies = new HashSet<CookieStruct>();
						fCookieMap.put(domain, loginCookies);
					}

					// If an existing cookie matches, replace it, otherwise
					// add this cookie. 
					if ( loginCookies.contains(cookie) )
					{
						// HashSet.add keeps an existing equal element, so the old entry is removed
						// first to store the new value. Equality is on name and path only, so one
						// name with two paths gives two entries.
						loginCookies.remove(cookie);
					}
					loginCookies.add(cookie);
				}
			}
		}

		// This converts the string from the Set-Cookie/Set-Cookie2 into
		// a descriptor. Of all the fields, really only path and the name 
		// are important)
		private CookieStruct extractCookie(String cookieString) {
			
			CookieStruct cookie = new CookieStruct();

			// There are multiple values separated by a ;, and the first is the name/value
			StringTokenizer tokenizer = new StringTokenizer(cookieString,";");  //$NON-NLS-1$

			// If we don't have a single string we are done.
			if ( !tokenizer.hasMoreTokens() ) {
				return cookie;
			}

			// Split the name and value apart.
			String token = tokenizer.nextToken();
			// A first token without '=' yields a cookie with an empty name. It is stored but
			// skipped when headers are built.
			int ndx = token.indexOf('=');
			if ( ndx == -1 ) {
				return cookie;
			}			

			// Extract the name and value
			cookie.name = token.substring(0,ndx).trim();
			// "a=" gives an empty value rather than null.
			if ( ndx == token.length() -1 ) {
				cookie.value = new String();
			} else {
				cookie.value = token.substring(ndx+1).trim();
			}

			// Now continue processing the rest of the values (some optional)
			while ( tokenizer.hasMoreTokens() ) 
			{
				// Split this related value into a name/value pair.
				token = tokenizer.nextToken();
				ndx = token.indexOf('=');
				// Parsing stops at the first attribute without '=', such as Secure. A Path after
				// it is not read.
				if ( ndx == -1 ) 
				{
					return cookie;
				}
				String name = token.substring(0,ndx).trim();
				String value = null;
				if ( ndx != token.length() - 1 ) 
				{
					value = token.substring(ndx+1).trim();
				}

				// If this is a Path entry keep it, otherwise drop it
				if ( name.equalsIgnoreCase(COOKIE_PATH) ) 
				{
					// "Path=" with nothing after it sets the path to null, and such a cookie
					// matches no non-null request path.
					cookie.path = value;
				}
			}
			return cookie;
		}
			
		// Return true if the basePath begins with the pathMatch
		private boolean pathMatches(String basePath, String pathMatch)
		{
			if ( basePath == pathMatch) {
				return true;
			}

			if ( basePath == null || pathMatch == null ) {
				return false;
			}
			if ( basePath.startsWith(pathMatch) ) {
				return true;
			}
			return false;
		}

		// Sorts the cookies by path and formats them as name=value strings.
		private List<String> sortAndFormat(List<CookieStruct> cookies) {

			// More specific paths of the same cookie name come first
			Collections.sort(cookies, new CookiePathComparator());
			
			// For each of the cookies we are returning add it to the list.
			List<String> cookieHeader = new ArrayList<String>();
			for ( CookieStruct cookie : cookies ) {
				if ( cookie.name.length() == 0 ) {
					continue;
				}
				
				// Each cookie becomes its own entry in the Cookie header list, in sorted order.
				String cookieString = String.format("%s=%s", cookie.name, cookie.value); //$NON-NLS-1$
				cookieHeader.add(cookieString);
			}

			return cookieHeader;
		}
		
		// Extract the domain from the URI.
		private static String getDomain(URI uri)
		{
			// The key ignores scheme and port, so cookies are shared across ports of one host. The
			// URI must have a host.
			return uri.getHost().toLowerCase();
		}
		
		
		private static class CookieStruct {

			public String name = new String();
			public String value = new String();
			public String path = new String();

			@Override
			public boolean equals(Object o) {
				if (  this == o ) 
				{
					return true;
				}
				
				if ( o == null ) 
				{
					return false;
				}
				
				if ( !( o instanceof CookieStruct) ) {
					return false;
				}
				
				CookieStruct that = (CookieStruct)o;
				if ( path.equals(that.path)  
							&&  name.equals(that.name) )
				{
					return true;
				}
				return false;
			}

			@Override
			public int hashCode() {
				// Hashes the same fields that equals compares, so set lookups by name and path
				// stay consistent.
				return (path+name).hashCode();
			}
			
		}
	};


	/**
	 * If the request sent on the given connection resulted in an AUTH_REQUIRED
	 * response then performs Jazz's form based authentication and re-opens
	 * a connection to the given URL.
	 * 
	 * The session cookies received are cached using a CookieHandler, which is
	 * installed as the default if none is set.
	 * 
	 * @param urlCon the connection used for the original request
	 * @param url the original request URL
	 * @return a new connection to the URL, or null if no authentication was required
	 * @throws IOException
	 */
	public static URLConnection handleFormBasedAuthentication(
			URLConnection urlCon, String url)	throws IOException
	{
		// If the CookieHandler isn't in use establish ours
		if (CookieHandler.getDefault() == null) {
			CookieHandler cookieHandler = new JazzSessionCookieHandler();
			CookieHandler.setDefault(cookieHandler);
		}

		String formAuthMsg = urlCon.getHeaderField(FORM_AUTH_HEADER);
		// Only the exact value "authrequired" starts the login. A missing header or any other
		// value returns null, and the caller keeps its original response.
		if ("authrequired".equals(formAuthMsg) == false) //$NON-NLS-1$
			return null;
		
		formBasedAuthenticate(url, urlCon);

		// Re-issue the open for the original URL but make sure we force a 
		// close after we are done.
		URL urlObj = new URL(url);
		// A URLConnection that has already read its response cannot be sent again, so the original
		// URL is opened once more after the login.
		urlCon = urlObj.openConnection();
		urlCon.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);

		return urlCon;
	}

	
	// Return the team repository that controls this URI
	private static TeamRepository getTeamRepository(String uri)
	{
		if ( uri == null ) 
		{
			return null;
		}

		// We need the repositories URI (not the service URI) so
		// we can perform the login on it.
		Location loc = null;
		try {
			// Any parse failure is treated as "no repository" rather than as an error.
			loc = Location.location(new URI(uri));
		} catch ( Exception e ) {
			return null;
		}

		// If we don't have a URI then that isn't really an error.
		String repoUri = loc.getRepoUri();
		if ( repoUri.length() == 0 ) {
			return null;
		}

		// Return the ITeamRepository for this uri
		TeamRepository repo = 
			(TeamRepository)TeamPlatform.getTeamRepositoryService().getTeamRepository(repoUri, ITeamRepositoryService.EXISTING_SHARED);
		return repo;
		
	}
	// Trim off the trailing / of the uri if it is present
	private static String trimTrailingSlash(String uri)
	{
		if ( uri == null )
		{
			return uri;
		}

		if ( !uri.endsWith("/") && !uri.endsWith("\\") )
		{
			return uri;
		}

		int len = uri.length();
		// A lone "/" or "\" becomes an empty string. Longer values lose only one trailing
		// separator.
		if ( len > 1 )
		{
			return uri.substring(0, len-1);
		} 

		// New string
		return new String();
	}

	// Form based authentication. The login connections trust the server as the caller's
	// connection does.
	private static void formBasedAuthenticate(String uri, URLConnection urlCon) throws IOException
	{
		// Get the ITeamRepositry that controls this URI
		TeamRepository repo = getTeamRepository(uri);
		// With no repository for this URI nothing is posted, and the caller still re-opens the
		// connection without a login.
		if ( repo == null ) {
			return;
		}

		// We need to login to the server
    	String repoUri = trimTrailingSlash(repo.getRepositoryURI());
    	String authURLString = repoUri + FORM_AUTH_URI;
		URL authURL;
		try {
			authURL = new URL(authURLString);
		} catch (MalformedURLException e) {
			throw new RuntimeException(NLS.bind(Messages.getServerString("FormBasedAuth.UnexpectedAuthUri"),  //$NON-NLS-1$
					authURLString));
		}
		// The cast requires the repository URI to use http or https.
		HttpURLConnection authConnection = (HttpURLConnection) authURL.openConnection();
		if (authConnection instanceof HttpsURLConnection)
			setupSSLSupport(authConnection, urlCon);
	    authConnection.setRequestMethod(POST_METHOD);
	    authConnection.addRequestProperty(CONTENT_TYPE_HEADER, FORM_URL_ENCODED_CONTENT_TYPE);
	    authConnection.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);
	    authConnection.setDoOutput(true);
	    // Redirects are not followed so that the 302 and its Location header can be inspected
	    // below.
	    authConnection.setInstanceFollowRedirects(false);
	    
	    // Construct the content that contains URL encoded values of 
	    // the user name and password.
	    repo.formBasedAuthenticate(authConnection);
	    
		// Connect to trigger the authentication on the server.
		int status;
		try {
			// Reading the response code sends the POST. Any failure is wrapped, with its message,
			// in a RuntimeException.
			status = authConnection.getResponseCode();			
		} catch (Throwable t) {
			throw new RuntimeException(NLS.bind(Messages.getServerString("FormBasedAuth.LoginError"), t.getMessage()), t); //$NON-NLS-1$
		}
		
		// The login response is checked for the auth header before its status. Any value of that
		// header is an error, even one that is not recognised.
		String authResponse = authConnection.getHeaderField(FORM_AUTH_HEADER);
		if (authResponse != null)
		{
			if (authResponse.equals(FORM_AUTH_REQUIRED_MSG))
				throw new RuntimeException(NLS.bind(Messages.getServerString("FormBasedAuth.ProtectedResourceError"), FORM_AUTH_URI));  //$NON-NLS-1$
			else if (authResponse.equals(FORM_AUTH_FAILED_MSG))
				throw new RuntimeException(Messages.getServerString("FormBasedAuth.InvalidCreds"));  //$NON-NLS-1$
			throw new RuntimeException(NLS.bind(Messages.getServerString("FormBasedAuth.UnexpectedServletResponse"), FORM_AUTH_REQUIRED_MSG, FORM_AUTH_FAILED_MSG, authResponse)); //$NON-NLS-1$
		}

		// Only a 302 counts as a finished login. Every other status, including 200, raises an
		// error.
		if ( status == HttpURLConnection.HTTP_MOVED_TEMP ) {

			String location = authConnection.getHeaderField(LOCATION_HEADER);
			// A redirect whose target contains /auth/authfailed means the credentials were
			// rejected.
			if ( location != null && location.indexOf(FORM_AUTH_FAILED_URI) != -1 )
			{
				// authentication failed so throw an exception
				throw new RuntimeException(Messages.getServerString("FormBasedAuth.InvalidCreds")); //$NON-NLS-1$
			}

			// Redirected so cause a GET on the login URL
			authConnection = (HttpURLConnection) authURL.openConnection();
			if (authConnection instanceof HttpsURLConnection)
				setupSSLSupport(authConnection, urlCon);
		    authConnection.setRequestMethod(GET_METHOD);
		    authConnection.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);
		    authConnection.setDoInput(true);
		    authConnection.setInstanceFollowRedirects(false);		    
			authConnection.connect();
			status = authConnection.getResponseCode();			
			authConnection.getInputStream().close();
			authConnection.disconnect();
		}
		else
		{
			throw new RuntimeException(NLS.bind(Messages.getServerString("FormBasedAuth.UnexpectedUriResponse"), authURLString, HttpURLConnection.HTTP_MOVED_TEMP, status)); //$NON-NLS-1$
		}
	}
	
	// Gives the connection the certificate and host name checks of the caller's connection.
	private static void setupSSLSupport(URLConnection connection, URLConnection urlCon) {
		// The settings are copied only when the caller's connection is also HTTPS. Otherwise the
		// new connection keeps the JDK defaults.
		if (urlCon instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(((HttpsURLConnection) urlCon).getSSLSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(((HttpsURLConnection) urlCon).getHostnameVerifier());
		}
	}

	/**
	 * If appropriate, enable support for not-yet-trusted SSL certificates for the given connection.  This
	 * needs to happen before the connection is established.
	 * 
	 * @param urlConnection
	 */
	public static void setupLazySSLSupport(URLConnection urlConnection) {
		// If we don't have an HttpsURLConnection, just return.
		if (!(urlConnection instanceof HttpsURLConnection))
			return;
		
		// X509TrustManager accepts all client and server certificates.
		TrustManager trustAllCerts = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType) {}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return null; }
		};

		// HostnameVerifier accepts every host name.
		HostnameVerifier hv = new HostnameVerifier() {
		  public boolean verify(String urlHostname, SSLSession sslSession) {
		    return true;
		  } 
		};

		// If no context is created, only the host name check is replaced. Must run before the
		// connection is established.
		SSLContext sc = SSLContextUtil.createSSLContext(trustAllCerts);
		if ( sc != null )
		{
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
		}
		((HttpsURLConnection) urlConnection).setHostnameVerifier(hv);
	}
}
