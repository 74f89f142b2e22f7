/*
 * Logs in with a smart card by reading certificates from the Windows personal key store that
 * KeyStoreLoginInfo loads, and hands key selection to the "KeyStoreKeyManager" factory registered
 * in the static block. The identity is held in alias, which is set directly, restored from login
 * properties under "userId", or found by matching a certificate's public key against the store.
 * Every constructor except the one taking a chooser passes KeyStoreKeyManager an inner chooser
 * that ignores the offered list and returns whatever alias holds when it is asked.
 */
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.internal.login.KeyStoreKeyManager;
import com.ibm.team.repository.client.internal.login.KeyStoreKeyManagerProvider;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.AuthenticationException;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Stores user's login data to be used by the client for
 * smartcards.
 * 
 */
public class SmartCardLoginInfo extends KeyStoreLoginInfo {

	static {
		/** registers the provider of the "KeyStoreKeyManager" key manager factory */
		Security.addProvider(new KeyStoreKeyManagerProvider());
	}
	
	/**
	 * This class provides a callback for the key store key manager to pick a
	 * user alias from the set of available ones.
	 * 
	 */
	private class SmartCardAliasChooser implements IAliasChooser {
		public String chooseAlias(List<String> availableAliases) {
			// Reads the outer field at call time, so later changes to alias take effect, and null
			// is returned when none was set or restored.
			return SmartCardLoginInfo.this.alias;
		}
	}

	private static final Log LOGGER = LogFactory.getLog(SmartCardLoginInfo.class);
	
	public static final String ALIAS = "userId";
	
	public SmartCardLoginInfo() {
		KeyStoreKeyManager.setClientAliasChooser(new SmartCardAliasChooser());
	}

	/**
	 * Constructor.
	 * @param alias {@link java.lang.String}
	 */
	public SmartCardLoginInfo(String alias) {
		this.alias = alias;
		KeyStoreKeyManager.setClientAliasChooser(new SmartCardAliasChooser());
	}

	/**
	 * Comparing the certificate's encoded public key with each certificate in the store loads the
	 * key store during construction, so a store that cannot be opened fails here as
	 * TeamRepositoryException.
	 */
	public SmartCardLoginInfo(byte[] certBytes) throws TeamRepositoryException {
		ByteArrayInputStream certStream;
		try {
			// Null certBytes makes this constructor throw NullPointerException, which is reported
			// with the same message as an unparsable certificate.
			certStream = new ByteArrayInputStream(certBytes);
		} catch (NullPointerException e1) {
			String msg = Messages.getClientString("SmartCardLoginInfo.ErrorGeneratingCertificateFromBytes");
			LOGGER.error(msg);
			throw new TeamRepositoryException(msg, e1);
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(certStream);

			byte[] clientPubKeyDataCert = null;
			if(cert != null){
				PublicKey clientPubKeyCert = cert.getPublicKey();
				if(clientPubKeyCert != null){
					clientPubKeyDataCert = clientPubKeyCert.getEncoded(); 
				}
			}
			// A null key (no certificate or no public key) matches nothing, so the lookup throws
			// with the message bound to "null".
			alias = getAliasFromEncodedKey(clientPubKeyDataCert);
		} catch (CertificateException e) {
			String msg = Messages.getClientString("SmartCardLoginInfo.ErrorGeneratingCertificateFromBytes");
			LOGGER.error(msg);
			throw new TeamRepositoryException(msg, e);
		}

		KeyStoreKeyManager.setClientAliasChooser(new SmartCardAliasChooser());
	}

	/**
	 * @param aliasChooser {@link com.ibm.team.repository.client.login.IAliasChooser}
	 */
	public SmartCardLoginInfo(IAliasChooser aliasChooser) {
		// The supplied chooser picks the alias itself; the field stays null, so getLoginProperties
		// then stores no alias.
		KeyStoreKeyManager.setClientAliasChooser(aliasChooser);
	}

	@Override
	protected KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
		// Resolvable only because the static block added KeyStoreKeyManagerProvider; it replaces
		// the default algorithm used by getKeyManagers.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("KeyStoreKeyManager");
		return kmf;
	}

	@Override
	protected KeyStore createKeyStore() throws KeyStoreException {
		/** use the Windows personal certificate store */
		return getKeyStore("Windows-MY");
	}

	/**
	 * @return false
	 * @see com.ibm.team.repository.client.login.AbstractLoginInfo#hasPassword()
	 */
	public boolean hasPassword() {
		return false;
	}
	
	/**
	 * @see com.ibm.team.repository.client.login.AbstractLoginInfo#getLoginProperties()
	 */
	@Override
	public Properties getLoginProperties() {
		Properties props = super.getLoginProperties();
		// Properties rejects null values, so a missing alias is left out rather than stored.
		if (alias != null) {
			props.setProperty(ALIAS, alias);
		}
		return props;
	}

	@Override
	public void setLoginProperties(Properties p) {
		if (p == null) {
			return;
		}
		// Properties without "userId" reset alias to null.
		this.alias = p.getProperty(ALIAS);
	}
	
	private String getAliasFromEncodedKey(byte[] encodedKey) throws TeamRepositoryException {
		KeyStore keyStore;
		try {
			keyStore = getKeyStore();
		} 
		catch (AuthenticationException ae) {
			throw new TeamRepositoryException(ae);
		}
		Certificate certFromStore = null;
		// getAliases logs store errors and returns an empty list, in which case the loop is
		// skipped and the not-found error is thrown.
		for (final String alias : this.getAliases()) {
			try {
				certFromStore = keyStore.getCertificate(alias);
			} 
			catch (KeyStoreException ex) {
				final String msg = Messages.getClientString("KeyStoreKeyManager.FailedToGetClientAlias");
				LOGGER.error(NLS.bind(msg, alias), ex);
				// An unreadable entry is logged and skipped rather than ending the search.
				continue;
			}
		
			if(certFromStore == null){
				continue;
			}
			PublicKey pubKeyFromStore = certFromStore.getPublicKey();
			byte[] pubKeyEncodedFromStore = null;
			if(pubKeyFromStore != null){
				pubKeyEncodedFromStore = pubKeyFromStore.getEncoded();
			}
			// Keys are compared byte for byte; because getAliases sorts its list, the
			// alphabetically first matching alias wins.
			if( encodedKey != null && pubKeyEncodedFromStore != null && Arrays.equals(encodedKey, pubKeyEncodedFromStore)){
				return alias;
			}
		}
		String msg = Messages.getClientString("SmartCardLoginInfo.PublicKeyNotFound");
		// Keys longer than 80 bytes are cut for the message, e.g. a 294-byte key prints its first
		// 80 byte values followed by "...".
		if(encodedKey != null && encodedKey.length > 80){
			String keyStart = Arrays.toString(Arrays.copyOf(encodedKey, 80)) + "...";
			msg = NLS.bind(msg, keyStart);
		}else {
			msg = NLS.bind(msg, Arrays.toString(encodedKey));
		}
		LOGGER.error(msg);
		throw new TeamRepositoryException(msg);
	}

	private String alias;
}
