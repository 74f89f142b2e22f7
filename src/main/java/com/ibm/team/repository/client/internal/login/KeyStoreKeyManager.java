/*
 * Supplies client certificates for TLS client authentication from one KeyStore whose private-key
 * entries are all opened with one password. TLS handshake code calls chooseClientAlias, which
 * gathers matching aliases through getClientAliases for each requested key type. It merges them
 * without duplicates and hands the list to a process-wide IAliasChooser. getCertificateChain and
 * getPrivateKey then look up the chosen alias. The chooser is static state shared by all instances
 * and stays null until setClientAliasChooser runs. Lookup failures are logged and turned into null
 * or empty results instead of exceptions.
 */
package com.ibm.team.repository.client.internal.login;

import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.login.IAliasChooser;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class KeyStoreKeyManager implements X509KeyManager {

    /**
     * Shared by every instance. Passing null to the setter installs a default that takes the first
     * alias, so callers need not supply their own.
     */
    private static IAliasChooser CLIENT_ALIAS_CHOOSER = null;
    private static final Log LOGGER = LogFactory.getLog(KeyStoreKeyManager.class) ;

    public static void setClientAliasChooser(IAliasChooser aliasChooser) {
        if (aliasChooser == null) {
            aliasChooser = createDefaultAliasChooser();
        }

        CLIENT_ALIAS_CHOOSER = aliasChooser;
    }

    /**
     * The default picks index 0, which relies on chooseClientAlias never passing it an empty list.
     */
    private static IAliasChooser createDefaultAliasChooser() {
        return new IAliasChooser() {

            public String chooseAlias(List<String> aliases) {
                return aliases.get(0);
            }
        };
    }

    /**
     * the keystore holding the client keys
     */
    private KeyStore keyStore = null;

    /**
     * the password of the keystore entries
     */
    private char[] password = null;

    /**
     * The array reference is kept, not copied, so later changes to the caller's array affect every
     * entry lookup made here.
     */
    public KeyStoreKeyManager(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }
    
    /**
     * Lets the configured alias chooser pick one of the given aliases,
     * or returns null if there are none.
     */
    private String chooseClientAlias(List<String> aliases) {
        // The empty check keeps the chooser from ever seeing an empty list, where the default
        // chooser's get(0) would throw.
        boolean empty = aliases.isEmpty();
        if (empty) {
            return null;
        } else {
            return CLIENT_ALIAS_CHOOSER.chooseAlias(aliases);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {    
        List<String> list = getAllClientAliases(keyTypes, issuers);
        return chooseClientAlias(list);
    }
    
    /**
     * {@inheritDoc}
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        //not applicable to client authentication
        System.err.println("chooseServerAlias"); //$NON-NLS-1$
        return null;
    }

    private List<String> getAllClientAliases(String[] keyTypes, Principal[] issuers) {
        // Merges the per-type alias lists in first-seen order, and contains() drops an alias
        // already added. For example, keyTypes {"RSA", "RSA"} with RSA aliases [a, b] still yields
        // [a, b].
        List<String> list = new ArrayList<String>(15);
        for (String keyType : keyTypes) {
            String[] aliases = getClientAliases(keyType, issuers);

            for (String alias : aliases) {
                boolean exists = list.contains(alias);
                if (!exists) {
                    list.add(alias);
                }
            }
        }
        return list;
    }
    
    /**
     * {@inheritDoc}
     */
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            //each alias in X509KeyManager correlates to a certificate chain
            //but KeyStore gives us Certificates.
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            // KeyStore gives a null chain for an unknown alias or a non-key entry, and that null
            // is passed back. Otherwise every certificate is cast to X509Certificate, so a chain
            // holding another certificate type would throw ClassCastException.
            if (certChain==null)
                return null;
            ArrayList<X509Certificate> certChainList = new ArrayList<X509Certificate>(certChain.length);
            for (int i=0; i<certChain.length; i++)
                certChainList.add((X509Certificate)certChain[i]);
            return certChainList.toArray(new X509Certificate[0]);
        }
        catch (KeyStoreException e) {
            return null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        Vector<String> temp = new Vector<String>();
        try {
            // Walks every alias and keeps only private-key entries whose certificate's public-key
            // algorithm equals keyType exactly, such as "RSA". Each entry is opened with the one
            // shared password.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                //only add if it is a private key entry
                if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    try {
                        KeyStore.PrivateKeyEntry privKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
                        X509Certificate cert = (X509Certificate)privKey.getCertificate();
                        if (keyType.equals(cert.getPublicKey().getAlgorithm())) {
                            temp.add(alias);
                        }
                    } catch (UnrecoverableEntryException e) {
                        // An entry that can't be opened is logged and skipped, so the remaining
                        // aliases are still checked and returned.
                        String pattern = Messages.getClientString("KeyStoreKeyManager.FailedToGetClientAlias"); //$NON-NLS-1$
                        String message = NLS.bind(pattern, alias) ;
                        LOGGER.error(message, e) ;
                    
                    } catch (NoSuchAlgorithmException e) {
                        String pattern = Messages.getClientString("KeyStoreKeyManager.NoSuchAlgorithmException"); //$NON-NLS-1$
                        String message = NLS.bind(pattern, alias) ;
                        LOGGER.error(message, e) ;
                    
					}
                } // else skip the certificate add
            }
        } catch (KeyStoreException e) {
            // A KeyStoreException here ends the whole walk, but aliases collected before it are
            // still returned.
            String message = Messages.getClientString("KeyStoreKeyManager.FailedToGetClientAliases"); //$NON-NLS-1$
            LOGGER.error(message, e)  ;
        }
           
        return temp.toArray(new String[0]);
    }
    
    /** 
     * {@inheritDoc}
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            // getKey returns null for an unknown alias. Every failure caught below is logged and
            // also ends in null, so callers never see an exception.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (UnrecoverableKeyException e) {
            String pattern = Messages.getClientString("KeyStoreKeyManager.FailToGetPrivateKey"); //$NON-NLS-1$
            String message = NLS.bind(pattern, alias) ;
            LOGGER.error(message, e) ;
        } catch (KeyStoreException e){
            String pattern = Messages.getClientString("KeyStoreKeyManager.FailToGetPrivateKey"); //$NON-NLS-1$
            String message = NLS.bind(pattern, alias) ;
            LOGGER.error(message, e) ;
        } catch (NoSuchAlgorithmException e){
            String pattern = Messages.getClientString("KeyStoreKeyManager.NoSuchAlgorithmException"); //$NON-NLS-1$
            String message = NLS.bind(pattern, alias) ;
            LOGGER.error(message, e) ;
        
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        //not applicable to client authentication
        System.err.println("getServerAliases"); //$NON-NLS-1$
        return null;
    }
}
