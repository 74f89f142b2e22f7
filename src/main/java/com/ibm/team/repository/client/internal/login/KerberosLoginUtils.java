package com.ibm.team.repository.client.internal.login;

import java.io.File;
import java.util.Properties;

/**
 * The Kerberos settings of the JDK (the system properties java.security.krb5.conf, .realm and
 * .kdc) as used by Kerberos logins. The settings of the last successful login are kept, so that
 * they can be saved with the login properties and applied again later.
 */
public class KerberosLoginUtils {

    private static final String KRB5_CONF = "java.security.krb5.conf"; //$NON-NLS-1$

    private static final String KRB5_REALM = "java.security.krb5.realm"; //$NON-NLS-1$

    private static final String KRB5_KDC = "java.security.krb5.kdc"; //$NON-NLS-1$

    /**
     * The only settings that are kept, copied or applied; any other property is ignored.
     */
    private static final String[] KEYS = { KRB5_CONF, KRB5_REALM, KRB5_KDC };

    /** The Kerberos settings in use. */
    private static final Properties internalProperties = new Properties();

    /**
     * @return true if the JDK has a Kerberos configuration: a realm and KDC set, or a krb5
     *         configuration file where the JDK looks for one
     */
    public static boolean isKerberosPossible() {
        // A realm and a KDC together stand in for a configuration file; either one alone is not
        // enough.
        if (System.getProperty(KRB5_REALM) != null && System.getProperty(KRB5_KDC) != null) {
            return true;
        }
        String conf = System.getProperty(KRB5_CONF);
        // An explicit path decides on its own; the default locations are not checked once it is
        // set.
        if (conf != null) {
            return new File(conf).isFile();
        }
        String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
        if (javaHome != null && new File(javaHome, "conf/security/krb5.conf").isFile()) { //$NON-NLS-1$
            return true;
        }
        // When windir is set, krb5.ini in that directory is the only place left to check.
        String windir = System.getenv("windir"); //$NON-NLS-1$
        if (windir != null) {
            return new File(windir, "krb5.ini").isFile(); //$NON-NLS-1$
        }
        return new File("/etc/krb5.conf").isFile(); //$NON-NLS-1$
    }

    /**
     * Keeps the Kerberos settings of the login that just succeeded.
     */
    public static void successfulLogin() {
        readSystemProperties();
    }

    /**
     * Copies the kept Kerberos settings into <code>p</code>.
     */
    public static void transferInternalPropertiesToProperties(Properties p) {
        // A null target is ignored.
        if (p == null) {
            return;
        }
        synchronized (internalProperties) {
            p.putAll(internalProperties);
        }
    }

    /**
     * Applies the Kerberos settings found in <code>p</code> to the JDK and keeps them. With
     * <code>null</code>, keeps the settings the JDK has now.
     */
    public static void transferInternalPropertiesFromProperties(Properties p) {
        if (p == null) {
            readSystemProperties();
            return;
        }
        synchronized (internalProperties) {
            for (String key : KEYS) {
                String value = p.getProperty(key);
                // A key missing from p leaves both the JDK setting and the kept one as they were.
                if (value != null) {
                    System.setProperty(key, value);
                    internalProperties.setProperty(key, value);
                }
            }
        }
    }

    private static void readSystemProperties() {
        synchronized (internalProperties) {
            // Cleared first, so a setting removed from the JDK is dropped here too.
            internalProperties.clear();
            for (String key : KEYS) {
                String value = System.getProperty(key);
                if (value != null) {
                    internalProperties.setProperty(key, value);
                }
            }
        }
    }

    private KerberosLoginUtils() {
        // static methods only
    }
}
