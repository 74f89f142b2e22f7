/*
 * Checks the Negotiate-based logins against the server inherited from StandInTestCase.
 * kerberosLogin installs a JAAS configuration and a krb5.conf location for the whole JVM. It then
 * makes the server accept Kerberos with the service keytab, logs in with KerberosLoginInfo and
 * undoes both global settings in a finally block. integratedWindowsNeedsWindows shows that off
 * Windows the Integrated Windows login fails with a fixed message.
 */
package com.ibm.team.repository.client.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.nio.file.Path;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

/**
 * The logins that the JVM's Negotiate support authenticates: Kerberos against the realm that
 * .ci/kerberos-setup.sh sets up (its directory in the environment variable KERBEROS_TEST_DIR), and
 * Integrated Windows, which this platform lacks.
 */
class KerberosLoginTest extends StandInTestCase {

    @Test
    void kerberosLogin() throws Exception {
        String dir = System.getenv("KERBEROS_TEST_DIR");
        // assumeTrue skips the test, rather than failing it, when no realm has been set up.
        assumeTrue(dir != null, "No Kerberos realm: run .ci/kerberos-setup.sh DIR and set KERBEROS_TEST_DIR=DIR (.ci/run does)");
        // the user's credentials, as a program's JAAS configuration gives them to the JVM
        AppConfigurationEntry alice = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("useKeyTab", "true", "keyTab",
                        Path.of(dir, "alice.keytab").toString(), "principal", "alice", "doNotPrompt", "true"));
        // The JVM-wide configuration is saved so it can be put back in the finally block; every
        // other user of JAAS sees the replacement while it is installed.
        Configuration configuration = Configuration.getConfiguration();
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The JDK's Kerberos GSS support asks for the entry
                // com.sun.security.jgss.krb5.initiate when it needs initiator credentials; every
                // other name gets null, meaning no entry.
                return name.equals("com.sun.security.jgss.krb5.initiate") ? new AppConfigurationEntry[] { alice } : null;
            }
        });
        String krb5Conf = Path.of(dir, "krb5.conf").toString();
        // Points the JVM's Kerberos at the realm's configuration; the login info is expected below
        // to have copied this value into its login properties.
        System.setProperty("java.security.krb5.conf", krb5Conf);
        try {
            server.acceptKerberos(Path.of(dir, "http.keytab"), "HTTP/127.0.0.1");
            ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
            // Kept in a variable so its login properties can still be read after logout.
            KerberosLoginInfo loginInfo = new KerberosLoginInfo();
            repository.registerLoginHandler((ILoginHandler2) r -> loginInfo);
            repository.login(null);
            assertEquals("alice", repository.loggedInContributor().getUserId());
            assertEquals("alice", repository.getUserId());
            repository.logout();
            // the Kerberos settings of the login are kept with its login properties
            assertEquals(krb5Conf, loginInfo.getLoginProperties().getProperty("java.security.krb5.conf"));
        } finally {
            // The property and the configuration are global to the JVM, so both are undone whether
            // or not the login succeeded.
            System.clearProperty("java.security.krb5.conf");
            Configuration.setConfiguration(configuration);
        }
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void integratedWindowsNeedsWindows() {
        assertFalse(AbstractLoginInfo.isWindowsAuthPossible());
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        repository.registerLoginHandler((ILoginHandler2) r -> new IntegratedWindowsLoginInfo());
        TeamRepositoryException e = assertThrows(TeamRepositoryException.class, () -> repository.login(null));
        assertEquals("Client attempted to use Integrated Windows Authentication type while it was not available", e.getMessage());
    }
}
