// Stand-in for the repository server: a small HTTP server on the loopback address that answers the
// client library's wire protocol from the data it keeps in memory.
package com.ibm.team.repository.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.login.LoginException;

import com.ibm.team.links.common.internal.IRemoteLinkService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IContentRestService;
import com.ibm.team.repository.common.internal.IItemRestService;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService;
import com.ibm.team.repository.common.service.IContentComparisonService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in repository server. Anonymous: {@code repo/repositoryId}, {@code versionCompatibility} and
 * the form login {@code j_security_check}. Everything below {@code service/} and {@code resource/} needs
 * the session cookie of a form login; service calls are dispatched to the registered implementation of
 * the service interface, with the session's user available from {@link #getCurrentUser()}.
 */
public class StandInServer {

    /** Header that tells the client a protected resource needs a form login. */
    public static final String AUTH_MSG_HEADER = "X-com-ibm-team-repository-web-auth-msg";
    private static final String SESSION_COOKIE = "JSESSIONID";

    /** A service interface and the object that implements it. */
    private record Registered(Class<?> type, Object implementation) {
    }

    private final HttpServer http;
    private final String contextPath;
    private final Map<String, StandInUser> users = new ConcurrentHashMap<>();
    private final Map<String, StandInUser> sessions = new ConcurrentHashMap<>();
    private final Map<String, Registered> services = new ConcurrentHashMap<>();
    private final ThreadLocal<StandInUser> currentUser = new ThreadLocal<>();
    private final ItemDatabase items = new ItemDatabase();
    private final UUID rootId = UUID.generate();
    private final Instant startTime = Instant.now();
    private final String serverStateId = UUID.generate().getUuidValue();
    private final SecureRandom random = new SecureRandom();
    private volatile String serverVersion;
    private volatile KerberosAcceptor kerberos;
    private ExecutorService executor;

    /** A server on the given port (0: a free port) with the context path "/ctx". */
    public StandInServer(int port, Path usersFile) throws IOException {
        this(port, "/ctx", usersFile);
    }

    /**
     * @param port the port, 0 for a free one
     * @param contextPath the path of the repository on the server, e.g. "/ctx"
     * @param usersFile the users, see stubs/users.txt
     */
    public StandInServer(int port, String contextPath, Path usersFile) throws IOException {
        this(port, contextPath, usersFile, false);
    }

    /** As above, over HTTPS when {@code https}: see {@link StandInTls} (its key store is beside the users file). */
    public StandInServer(int port, String contextPath, Path usersFile, boolean https) throws IOException {
        this.contextPath = contextPath;
        // The root and every contributor item are made anew on each start and kept only in memory,
        // so their ids differ between runs, unlike a real repository, whose items persist in its
        // database.
        RepositoryRoot root = RepositoryFactory.eINSTANCE.createRepositoryRoot();
        root.setItemId(rootId);
        root.setStateId(UUID.generate());
        root.setModified(Date.from(startTime));
        items.put(root);
        for (StandInUser user : StandInUser.read(usersFile))
            addUser(user);
        register(IRepositoryRemoteService.class, new RepositoryRemoteService(this));
        register(IRepositoryRestService.class, new RepositoryRestService(this));
        register(IItemRestService.class, new ItemRestService(this));
        register(IQueryService.class, new QueryService(this));
        register(IContributorService.class, new ContributorService(this));
        ContentService contents = new ContentService();
        register(IDirectWritingContentService.class, contents);
        register(IContentRestService.class, new ContentRestService(this, contents));
        register(IContentComparisonService.class, new ContentComparisonService(contents));
        LicenseService licences = new LicenseService(this);
        register(ILicenseService.class, licences);
        register(IDefaultLicenseProviderService.class, licences);
        register(ILicenseAdminService2.class, licences);
        register(IOAuthProviderService.class, new OAuthProviderService(this));
        register(IRemoteOAuthConsumerService.class, new RemoteOAuthConsumerService());
        register(IExternalUserRegistryService.class,
                new ExternalUserRegistryService(this, usersFile.resolveSibling("groups.txt")));
        register(IRemoteLinkService.class, new RemoteLinkService(this, usersFile.resolveSibling("linktypes.txt")));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        http = https ? StandInTls.createServer(address, usersFile.resolveSibling("server.p12")) : HttpServer.create(address, 0);
        http.createContext(contextPath + "/", this::handle);
    }

    /** Starts it: {@code port users-file}; prints the repository URL. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <port> <users file>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println(server.getRepositoryURL());
    }

    public void start() {
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    /** The repository URL, with a trailing '/', e.g. http://127.0.0.1:PORT/ctx/ */
    public String getRepositoryURL() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + contextPath + "/";
    }

    /** Makes {@code implementation} answer the calls of the service interface. */
    private <T> void register(Class<T> serviceInterface, T implementation) {
        services.put(serviceInterface.getName(), new Registered(serviceInterface, implementation));
    }

    /** The object that answers the calls of the service interface, or null. */
    public <T> T getService(Class<T> serviceInterface) {
        Registered service = services.get(serviceInterface.getName());
        return service == null ? null : serviceInterface.cast(service.implementation);
    }

    /** The user of the session whose request is being answered on this thread (null outside a request). */
    public StandInUser getCurrentUser() {
        return currentUser.get();
    }

    public StandInUser getUser(String userId) {
        return users.get(userId);
    }

    /** The users, in no particular order. */
    public Collection<StandInUser> getUsers() {
        return users.values();
    }

    /** Adds a user who can then log in, and a contributor item for it. */
    public void addUser(StandInUser user) {
        Contributor contributor = RepositoryFactory.eINSTANCE.createContributor();
        contributor.setItemId(UUID.generate());
        contributor.setStateId(UUID.generate());
        contributor.setUserId(user.userId);
        contributor.setName(user.name);
        contributor.setEmailAddress(user.emailAddress);
        contributor.setModified(new Date());
        items.put(contributor);
        user.contributorId = contributor.getItemId();
        users.put(user.userId, user);
    }

    public ItemDatabase getItems() {
        return items;
    }

    public IRepositoryRoot getRepositoryRoot() {
        return (IRepositoryRoot) items.getCurrent(rootId);
    }

    /** The current state of the user's contributor item. */
    public IContributor getContributor(StandInUser user) {
        return (IContributor) items.getCurrent(user.contributorId);
    }

    /** An id fixed when the server started. */
    public String getServerStateId() {
        return serverStateId;
    }

    public Instant getStartTime() {
        return startTime;
    }

    /** The version the server compares clients with; by default the client library's own version. */
    public String getServerVersion() {
        String version = serverVersion;
        return version != null ? version : ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityVersion();
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(contextPath.length() + 1);
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("repo/repositoryId") && method.equals("GET")) {
                send(exchange, 200, "text/plain; charset=UTF-8", rootId.getUuidValue());
            } else if (path.equals("versionCompatibility") && method.equals("GET")) {
                versionCompatibility(exchange);
            } else if (path.equals("j_security_check")) {
                if (method.equals("POST"))
                    login(exchange, new String(body, StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "text/plain; charset=UTF-8", "");
            } else if (path.startsWith("service/") || path.startsWith("resource/")) {
                StandInUser user = authenticate(exchange);
                if (user == null) {
                    exchange.getResponseHeaders().set(AUTH_MSG_HEADER, "authrequired");
                    if (kerberos != null)
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
                    send(exchange, kerberos != null ? 401 : 200, "text/plain; charset=UTF-8", "");
                    return;
                }
                currentUser.set(user);
                try {
                    if (path.startsWith("service/"))
                        service(exchange, path.substring("service/".length()), body);
                    else
                        ((RestService) services.get(IItemRestService.class.getName()).implementation).handle(exchange, path, body);
                } finally {
                    currentUser.remove();
                }
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "no such resource: " + path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void versionCompatibility(HttpExchange exchange) throws IOException {
        String clientVersion = query(exchange).get("clientVersion");
        String version = getServerVersion();
        String json;
        if (version.equals(clientVersion)) {
            json = "{\"compatible\":true,\"isJTS\":false}";
        } else {
            String message = "The client version " + clientVersion + " is not compatible with the server version "
                    + version + ".";
            json = "{\"compatible\":false,\"isJTS\":false,\"serverVersion\":" + jsonString(version) + ",\"uri\":"
                    + jsonString(getRepositoryURL()) + ",\"message\":" + jsonString(message) + "}";
        }
        send(exchange, 200, "application/json; charset=UTF-8", json);
    }

    private void login(HttpExchange exchange, String form) throws IOException {
        Map<String, String> fields = decodeForm(form);
        String userId = fields.get("j_username");
        StandInUser user = userId == null ? null : users.get(userId);
        if (user != null && user.password.equals(fields.get("j_password"))) {
            startSession(exchange, user);
            exchange.getResponseHeaders().set("Location", contextPath + "/");
        } else {
            exchange.getResponseHeaders().set("Location", contextPath + "/auth/authfailed");
        }
        exchange.sendResponseHeaders(302, -1);
    }

    private void startSession(HttpExchange exchange, StandInUser user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes)
            session.append(String.format("%02X", b & 0xff));
        sessions.put(session.toString(), user);
        exchange.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=" + contextPath);
    }

    /** Makes protected requests without a session ask for a Kerberos ticket (HTTP Negotiate) of a user. */
    public void acceptKerberos(Path keyTab, String servicePrincipal) throws LoginException {
        kerberos = new KerberosAcceptor(keyTab, servicePrincipal);
    }

    /**
     * The user of the request's session cookie, else of its client certificate, else of its Kerberos
     * ticket (which starts a session), or null.
     */
    private StandInUser authenticate(HttpExchange exchange) {
        StandInUser user = sessionUser(exchange);
        String userId = user == null ? StandInTls.clientUserId(exchange) : null;
        if (userId != null)
            user = users.get(userId);
        if (user == null && kerberos != null && (userId = kerberos.accept(exchange)) != null) {
            user = users.get(userId);
            if (user != null)
                startSession(exchange, user);
        }
        return user;
    }

    /** The user of the request's session cookie, or null. */
    private StandInUser sessionUser(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null)
            return null;
        for (String header : cookieHeaders) {
            for (String cookie : header.split("[;,]")) {
                cookie = cookie.trim();
                if (cookie.startsWith(SESSION_COOKIE + "=")) {
                    StandInUser user = sessions.get(cookie.substring(SESSION_COOKIE.length() + 1));
                    if (user != null)
                        return user;
                }
            }
        }
        return null;
    }

    /** {@code path} is what follows "service/": an interface name, then '/' and a REST path for REST services. */
    private void service(HttpExchange exchange, String path, byte[] body) throws IOException {
        int slash = path.indexOf('/');
        String serviceName = slash < 0 ? path : path.substring(0, slash);
        Registered service = services.get(serviceName);
        if (service == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "no such service: " + serviceName);
        } else if (slash >= 0 && service.implementation instanceof RestService) {
            ((RestService) service.implementation).handle(exchange, path.substring(slash + 1), body);
        } else if (slash < 0 && exchange.getRequestMethod().equals("POST")) {
            call(exchange, service, body);
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "no such resource: service/" + path);
        }
    }

    /** A service call: the method name, its parameter type names and the arguments, marshalled. */
    private void call(HttpExchange exchange, Registered service, byte[] body) throws IOException {
        Object[] request = TeamServiceMarshaller.read(new ByteArrayInputStream(body), 3);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            Method method = TeamServiceMarshaller.findMethod(service.type, (String) request[0], (String[]) request[1]);
            Object result = method.invoke(service.implementation, (Object[]) request[2]);
            TeamServiceMarshaller.write(answer, result);
            send(exchange, 200, TeamServiceMarshaller.CONTENT_TYPE, answer.toByteArray());
            return;
        } catch (InvocationTargetException e) {
            TeamServiceMarshaller.writeThrowable(answer, e.getCause());
        } catch (NoSuchMethodException e) {
            TeamServiceMarshaller.writeThrowable(answer, new TeamRepositoryException("The service "
                    + service.type.getName() + " has no method " + request[0] + Arrays.toString((String[]) request[1])));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            TeamServiceMarshaller.writeThrowable(answer, e);
        }
        send(exchange, 500, TeamServiceMarshaller.CONTENT_TYPE, answer.toByteArray());
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
    }

    /** The decoded parameters of the request's query. */
    public static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return decodeForm(query == null ? "" : query);
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> result = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String jsonString(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                result.append('\\').append(c);
            else if (c < ' ')
                result.append(String.format("\\u%04x", (int) c));
            else
                result.append(c);
        }
        return result.append('"').toString();
    }
}
