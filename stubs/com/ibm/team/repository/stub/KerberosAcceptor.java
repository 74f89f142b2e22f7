// Stand-in for the repository server: accepts Kerberos tickets (HTTP Negotiate, RFC 4559) with the
// key table of its service principal, through the JDK's GSS-API.
package com.ibm.team.repository.stub;

import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import com.sun.net.httpserver.HttpExchange;

final class KerberosAcceptor {

    private static final String NEGOTIATE = "Negotiate ";
    private static final Oid SPNEGO = oid("1.3.6.1.5.5.2");

    private final Subject service = new Subject();

    /** Logs the service principal in with its key table (the KDC is not asked). */
    KerberosAcceptor(Path keyTab, String servicePrincipal) throws LoginException {
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("useKeyTab", "true", "keyTab",
                        keyTab.toString(), "principal", servicePrincipal, "storeKey", "true", "isInitiator", "false",
                        "doNotPrompt", "true"));
        new LoginContext("stand-in", service, null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { entry };
            }
        }).login();
    }

    /** The user (the client principal without its realm) of the request's Negotiate token, or null. */
    String accept(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith(NEGOTIATE))
            return null;
        byte[] token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length()).trim());
        try {
            String principal = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSContext context = manager.createContext(manager.createCredential(null,
                        GSSCredential.INDEFINITE_LIFETIME, SPNEGO, GSSCredential.ACCEPT_ONLY));
                // The reply token that acceptSecContext returns is dropped, so a Negotiate
                // exchange that needs more than one round never becomes established here, and the
                // user comes back as null.
                context.acceptSecContext(token, 0, token.length);
                return context.isEstablished() ? context.getSrcName().toString() : null;
            });
            // Only the part before the first @ is kept, so alice@REALM gives alice, and the realm
            // is never compared.
            return principal == null ? null : principal.split("@")[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Oid oid(String oid) {
        try {
            return new Oid(oid);
        } catch (org.ietf.jgss.GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
