package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractTeamServer;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HostUnknownException;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ICertificateValidator.Trust;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.InsecureProtocolException;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * A repository server reached over HTTP(S).
 * <p>
 * Every request goes to the URL its caller gives. The server keeps the session of this object
 * (its cookies); when the server answers a request with the header
 * <code>X-com-ibm-team-repository-web-auth-msg: authrequired</code>, it logs in with its
 * credentials and sends the request once more. With a user id and password the login is a POST
 * of <code>j_username</code> and <code>j_password</code> to <code>j_security_check</code> of the
 * repository; a redirect to <code>/auth/authfailed</code> means the credentials are wrong. With
 * key managers the client certificate of the TLS connection names the user; in the Negotiate
 * mode the JVM's Kerberos or Windows support authenticates the requests.
 * </p>
 */
public class RemoteTeamServer extends AbstractTeamServer {

    static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
    private static final String AUTH_REQUIRED = "authrequired"; //$NON-NLS-1$
    private static final String AUTH_FAILED = "authfailed"; //$NON-NLS-1$
    private static final String AUTH_FAILED_URI = "/auth/authfailed"; //$NON-NLS-1$
    private static final String LOGIN_PATH = "j_security_check"; //$NON-NLS-1$
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded"; //$NON-NLS-1$

    /** Certificates accepted for as long as the JVM runs. */
    private static final Set<X509Certificate> permanentlyAccepted = Collections.synchronizedSet(new HashSet<X509Certificate>());

    private enum Mode {
        FORM, NEGOTIATE, CERTIFICATE
    }

    private final ICertificateValidator validator;
    private final Map<Class, ITeamService> services = new HashMap<Class, ITeamService>();
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private final Set<X509Certificate> sessionAccepted = Collections.synchronizedSet(new HashSet<X509Certificate>());
    private final X509TrustManager trustManager = new ValidatingTrustManager();
    private final HostnameVerifier hostnameVerifier = new ValidatingHostnameVerifier();

    private Mode mode = Mode.FORM;
    private String userId;
    private String password;
    private KeyManager[] keyManagers;
    private SSLContext sslContext;
    private java.net.Proxy proxy;
    private Authenticator proxyAuthenticator;
    private volatile X509Certificate[] serverCertificatePath;
    private volatile IOAuthHandler oauthHandler;

    RemoteTeamServer(String repositoryURL, ICertificateValidator validator) {
        super(repositoryURL);
        this.validator = validator;
    }

    /**
     * @return true if the JVM can authenticate as the Windows user (on Windows)
     */
    public static boolean isWindowsAuthAvailable() {
        return System.getProperty("os.name", "").startsWith("Windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void setOAuthHandler(IOAuthHandler handler) {
        this.oauthHandler = handler;
    }

    /**
     * @return the user id and the password of the credentials, "" where there is none
     */
    public synchronized String[] getHttpCredentials() throws IOException {
        return new String[] { userId == null ? "" : userId, password == null ? "" : password }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setCredentials(String userId, String password) {
        setCredentials(Mode.FORM, userId, password, null);
    }

    public void setCredentials(boolean integratedWindows) {
        // the JVM picks Kerberos or the Windows credentials when the server asks for Negotiate
        setCredentials(Mode.NEGOTIATE, null, null, null);
    }

    public void setCredentials(KeyManager[] keyManagers) {
        setCredentials(Mode.CERTIFICATE, null, null, keyManagers);
    }

    private void setCredentials(Mode mode, String userId, String password, KeyManager[] keyManagers) {
        synchronized (this) {
            if (this.mode == mode && equal(this.userId, userId) && equal(this.password, password)
                    && this.keyManagers == keyManagers)
                return;
            this.mode = mode;
            this.userId = userId;
            this.password = password;
            if (this.keyManagers != keyManagers)
                sslContext = null;
            this.keyManagers = keyManagers;
        }
        // a session of other credentials must not be used
        closeConnections();
    }

    public synchronized String getUserid() {
        return userId;
    }

    public synchronized void setProxy(String host, String type, int port, final String userName, final String password) {
        if (host == null || host.length() == 0) {
            proxy = null;
            proxyAuthenticator = null;
            return;
        }
        java.net.Proxy.Type proxyType = "SOCKS".equalsIgnoreCase(type) ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP; //$NON-NLS-1$
        proxy = new java.net.Proxy(proxyType, InetSocketAddress.createUnresolved(host, port));
        proxyAuthenticator = userName == null ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY)
                    return null;
                return new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray());
            }
        };
    }

    @Override
    public void setRepositoryURL(String url) {
        super.setRepositoryURL(url);
        closeConnections();
    }

    public void closeConnections() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    public synchronized ITeamService getService(Class serviceInterface) {
        ITeamService service = services.get(serviceInterface);
        if (service == null) {
            final Object implementation = createImplementation(serviceInterface);
            if (implementation == null)
                return null;
            service = new ITeamService() {
                public Object getImplementation() {
                    return implementation;
                }
            };
            services.put(serviceInterface, service);
        }
        return service;
    }

    private Object createImplementation(Class serviceInterface) {
        if (serviceInterface == ITeamRawRestServiceClient.class || serviceInterface == IInternalRawRestServiceClient.class)
            return new TeamRawRestServiceClient(this);
        if (ITeamRestService.class.isAssignableFrom(serviceInterface))
            return new TeamRestServiceClient(this, serviceInterface);
        if (serviceInterface == IDirectWritingContentService.class)
            return new ContentServiceClient(this);
        if (!serviceInterface.isInterface())
            return null;
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] { serviceInterface },
                new RemoteServiceHandler(this, serviceInterface));
    }

    public boolean isLocal() {
        return false;
    }

    public X509Certificate[] getServerCertificatePath() {
        return serverCertificatePath;
    }

    /**
     * Sends a request whose body (if any) is in memory, and reads the status of the answer.
     */
    HttpURLConnection send(String url, String method, Map<String, String> headers, byte[] body, String contentType)
            throws TeamRepositoryException {
        return send(url, method, headers, body, null, -1, contentType);
    }

    /**
     * Sends a request whose body is a stream, and reads the status of the answer. A stream can
     * be sent only once, so the server logs in first if there is no session yet.
     * 
     * @param length the number of bytes of the body, or -1 to send it in chunks
     */
    HttpURLConnection send(String url, String method, Map<String, String> headers, InputStream body, long length,
            String contentType) throws TeamRepositoryException {
        return send(url, method, headers, null, body, length, contentType);
    }

    private HttpURLConnection send(String url, String method, Map<String, String> headers, byte[] bytes, InputStream stream,
            long length, String contentType) throws TeamRepositoryException {
        TeamServiceCallContextImpl.checkCancelable();
        if (stream != null && !hasSession())
            login(url, true);
        for (boolean retried = false;; retried = true) {
            HttpURLConnection connection = open(url, method);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.addRequestProperty(header.getKey(), header.getValue());
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
            TeamServiceCallContextImpl.connectionOpened(connection);
            try {
                if (bytes != null) {
                    // not streamed, so that the JVM can send it again when the server asks for a
                    // Negotiate (Kerberos) ticket
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                } else if (stream != null) {
                    connection.setDoOutput(true);
                    if (length >= 0)
                        connection.setFixedLengthStreamingMode(length);
                    else
                        connection.setChunkedStreamingMode(0);
                    try (OutputStream out = connection.getOutputStream()) {
                        stream.transferTo(out);
                    }
                }
                connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                throw toException(e);
            } catch (RuntimeException e) {
                // e.g. the body stream was canceled
                connection.disconnect();
                throw e;
            } finally {
                TeamServiceCallContextImpl.connectionClosed(connection);
            }
            keepCookies(connection);
            if (!AUTH_REQUIRED.equals(connection.getHeaderField(AUTH_HEADER)))
                return connection;
            discard(connection);
            if (retried)
                throw new AuthenticationException("The server asks for authentication again after the login", url); //$NON-NLS-1$
            login(url, false);
            if (stream != null)
                throw new TeamRepositoryException("The session ended while the body was sent to " + url //$NON-NLS-1$
                        + "; it cannot be sent again"); //$NON-NLS-1$
        }
    }

    private HttpURLConnection open(String url, String method) throws TeamRepositoryException {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            throw new TeamRepositoryException("Invalid URL " + url, e); //$NON-NLS-1$
        }
        java.net.Proxy proxy;
        Authenticator proxyAuthenticator;
        synchronized (this) {
            proxy = this.proxy;
            proxyAuthenticator = this.proxyAuthenticator;
        }
        HttpURLConnection connection;
        try {
            // A connection takes the JVM's default CookieHandler when it is made; this one is made
            // without it, as this server keeps its session itself. CookieHandler's getDefault and
            // setDefault hold its class's monitor, so no other connection sees the handler missing.
            synchronized (CookieHandler.class) {
                CookieHandler cookieHandler = CookieHandler.getDefault();
                CookieHandler.setDefault(null);
                try {
                    connection = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
                } finally {
                    CookieHandler.setDefault(cookieHandler);
                }
            }
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw toException(e);
        } catch (ClassCastException e) {
            throw new TeamRepositoryException("Not an HTTP URL: " + url); //$NON-NLS-1$
        }
        if (connection instanceof HttpsURLConnection) {
            SSLContext context = getSSLContext();
            if (context != null)
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
        }
        int timeout = getConfiguration().getSocketTimeout();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (proxyAuthenticator != null)
            connection.setAuthenticator(proxyAuthenticator);
        if (isRepositoryOrigin(u)) {
            String cookieHeader = getCookieHeader();
            if (cookieHeader != null)
                connection.setRequestProperty("Cookie", cookieHeader); //$NON-NLS-1$
        }
        return connection;
    }

    /**
     * Logs in for a request that the server refused, or (before) for a request whose body can be
     * sent only once.
     */
    private void login(String requestUrl, boolean beforehand) throws TeamRepositoryException {
        Mode mode;
        String userId;
        String password;
        synchronized (this) {
            mode = this.mode;
            userId = this.userId;
            password = this.password;
        }
        if (mode == Mode.CERTIFICATE) {
            if (beforehand)
                return;
            throw new InvalidCertificateOrSmartcardException("The server did not accept the client certificate for " //$NON-NLS-1$
                    + requestUrl, null);
        }
        if (mode == Mode.NEGOTIATE || userId == null || userId.length() == 0) {
            if (beforehand)
                return;
            throw new AuthenticationException("Authentication required for " + requestUrl, requestUrl); //$NON-NLS-1$
        }
        String loginUrl = getRepositoryURL() + LOGIN_PATH;
        byte[] form = ("j_username=" + URLEncoder.encode(userId, StandardCharsets.UTF_8) //$NON-NLS-1$
                + "&j_password=" + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8)) //$NON-NLS-1$ //$NON-NLS-2$
                .getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection connection = open(loginUrl, "POST"); //$NON-NLS-1$
        connection.setRequestProperty("Content-Type", FORM_CONTENT_TYPE); //$NON-NLS-1$
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(form.length);
        TeamServiceCallContextImpl.connectionOpened(connection);
        int status;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            status = connection.getResponseCode();
        } catch (IOException e) {
            connection.disconnect();
            throw toException(e);
        } finally {
            TeamServiceCallContextImpl.connectionClosed(connection);
        }
        keepCookies(connection);
        String authMessage = connection.getHeaderField(AUTH_HEADER);
        String location = connection.getHeaderField("Location"); //$NON-NLS-1$
        discard(connection);
        if (AUTH_FAILED.equals(authMessage) || (status == HttpURLConnection.HTTP_MOVED_TEMP && location != null
                && location.contains(AUTH_FAILED_URI)))
            throw new InvalidUserCredentialsException("Invalid user id or password for " + getRepositoryURL(), requestUrl); //$NON-NLS-1$
        if (authMessage != null || (status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_OK))
            throw new AuthenticationException("Unexpected answer " + status + " of " + loginUrl, requestUrl); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the exception for a failed request: OperationCanceledException (thrown) when the
     *         call was canceled, else HostUnknownException, InsecureProtocolException (no TLS
     *         agreed) or ConnectionException, with the IOException as cause
     */
    TeamRepositoryException toException(IOException e) {
        if (TeamServiceCallContextImpl.isCanceled())
            throw new OperationCanceledException();
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        if (e instanceof UnknownHostException)
            return new HostUnknownException(message, e);
        if (e instanceof SSLException && !causedByCertificate(e))
            return new InsecureProtocolException(message, e);
        return new ConnectionException(message, e);
    }

    private static boolean causedByCertificate(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException || t instanceof SSLPeerUnverifiedException)
                return true;
        }
        return false;
    }

    /**
     * @return the exception an error answer carries: the one the server threw, or
     *         <code>null</code> if the body is not a marshalled exception
     */
    Throwable readThrown(HttpURLConnection connection) throws TeamRepositoryException {
        String contentType = connection.getContentType();
        if (contentType == null || !contentType.startsWith(TeamServiceMarshaller.CONTENT_TYPE))
            return null;
        byte[] body;
        try (InputStream in = connection.getErrorStream()) {
            if (in == null)
                return null;
            body = in.readAllBytes();
        } catch (IOException e) {
            throw toException(e);
        }
        try {
            Object thrown = TeamServiceMarshaller.read(new ByteArrayInputStream(body), 1)[0];
            return thrown instanceof Throwable ? (Throwable) thrown : null;
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot read the error answer of " + connection.getURL(), e); //$NON-NLS-1$
        }
    }

    /**
     * @return the exception for an error answer that carries no thrown exception:
     *         ItemNotFoundException for 404, AuthenticationException for 401 and 403, else
     *         TeamServiceException with the status
     */
    TeamRepositoryException statusFailure(HttpURLConnection connection) {
        int status;
        String text;
        try {
            status = connection.getResponseCode();
            text = connection.getResponseMessage();
        } catch (IOException e) {
            return toException(e);
        }
        String url = connection.getURL().toString();
        discard(connection);
        String message = "Answer " + status + (text == null ? "" : " " + text) + " of " + url; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (status == HttpURLConnection.HTTP_NOT_FOUND)
            return new ItemNotFoundException(message);
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
            return new AuthenticationException(message, url);
        return new TeamServiceException(message, status);
    }

    /**
     * Throws an unchecked exception the server threw as it is.
     * 
     * @return a TeamRepositoryException the server threw, or a checked exception of another kind
     *         wrapped in one
     */
    static TeamRepositoryException asTeamRepositoryException(Throwable thrown) {
        if (thrown instanceof RuntimeException)
            throw (RuntimeException) thrown;
        if (thrown instanceof Error)
            throw (Error) thrown;
        if (thrown instanceof TeamRepositoryException)
            return (TeamRepositoryException) thrown;
        return new TeamRepositoryException(thrown.getMessage(), thrown);
    }

    /**
     * Reads the rest of the answer and closes it, so the connection can serve another request.
     */
    static void discard(HttpURLConnection connection) {
        try {
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                in.transferTo(OutputStream.nullOutputStream());
                in.close();
            }
        } catch (IOException e) {
            connection.disconnect();
        }
    }

    /**
     * @return the whole body of a successful answer
     */
    byte[] readBody(HttpURLConnection connection) throws TeamRepositoryException {
        TeamServiceCallContextImpl.connectionOpened(connection);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            connection.disconnect();
            throw toException(e);
        } finally {
            TeamServiceCallContextImpl.connectionClosed(connection);
        }
    }

    private boolean hasSession() {
        synchronized (cookies) {
            return !cookies.isEmpty();
        }
    }

    private String getCookieHeader() {
        synchronized (cookies) {
            if (cookies.isEmpty())
                return null;
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (header.length() > 0)
                    header.append("; "); //$NON-NLS-1$
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return header.toString();
        }
    }

    /**
     * Keeps the cookies the repository sets (name=value; attributes are not needed, as they are
     * only sent back to the repository).
     */
    private void keepCookies(HttpURLConnection connection) {
        if (!isRepositoryOrigin(connection.getURL()))
            return;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) //$NON-NLS-1$
                continue;
            for (String setCookie : header.getValue()) {
                String pair = setCookie.split(";", 2)[0]; //$NON-NLS-1$
                int equals = pair.indexOf('=');
                if (equals <= 0)
                    continue;
                String name = pair.substring(0, equals).trim();
                String value = pair.substring(equals + 1).trim();
                synchronized (cookies) {
                    if (value.length() == 0 || setCookie.toLowerCase(Locale.ENGLISH).contains("max-age=0")) //$NON-NLS-1$
                        cookies.remove(name);
                    else
                        cookies.put(name, value);
                }
            }
        }
    }

    private boolean isRepositoryOrigin(URL url) {
        try {
            URL repository = new URL(getRepositoryURL());
            return repository.getProtocol().equalsIgnoreCase(url.getProtocol())
                    && repository.getHost().equalsIgnoreCase(url.getHost())
                    && (repository.getPort() == -1 ? repository.getDefaultPort() : repository.getPort())
                        == (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private synchronized SSLContext getSSLContext() {
        if (sslContext == null)
            sslContext = SSLContextUtil.createSSLContext(keyManagers, trustManager);
        return sslContext;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Records the decision of the validator about a certificate the JVM does not trust.
     * 
     * @return true if the certificate is accepted
     */
    private boolean accept(X509Certificate certificate, CertificateException problem) {
        if (sessionAccepted.contains(certificate) || permanentlyAccepted.contains(certificate))
            return true;
        Trust trust = validator == null ? Trust.REJECT : validator.validate(certificate, problem);
        if (trust == Trust.ACCEPT_SESSION)
            sessionAccepted.add(certificate);
        else if (trust == Trust.ACCEPT_PERMANENT)
            permanentlyAccepted.add(certificate);
        return trust != null && trust != Trust.REJECT;
    }

    /**
     * Trusts what the JVM trusts; asks the certificate validator about the rest.
     */
    private final class ValidatingTrustManager implements X509TrustManager {

        private X509TrustManager jvmTrustManager;

        private synchronized X509TrustManager getJvmTrustManager() throws CertificateException {
            if (jvmTrustManager == null) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager)
                            jvmTrustManager = (X509TrustManager) manager;
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                if (jvmTrustManager == null)
                    throw new CertificateException("The JVM has no X.509 trust manager"); //$NON-NLS-1$
            }
            return jvmTrustManager;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getJvmTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            serverCertificatePath = chain;
            try {
                getJvmTrustManager().checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (chain == null || chain.length == 0 || !accept(chain[0], e))
                    throw e;
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            try {
                return getJvmTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

    /**
     * Called when the host name of the URL is not the one of the certificate: asks the
     * certificate validator.
     */
    private final class ValidatingHostnameVerifier implements HostnameVerifier {

        public boolean verify(String hostname, SSLSession session) {
            try {
                X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
                return accept(certificate, new CertificateException("The certificate of the server is not for the host " //$NON-NLS-1$
                        + hostname));
            } catch (SSLPeerUnverifiedException | ClassCastException e) {
                return false;
            }
        }
    }
}
