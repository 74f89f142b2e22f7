package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.InvalidCertificateOrSmartcardException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Base implementation of login info for authenticating with smart cards or
 * certificates.
 * 
 */
public abstract class KeyStoreLoginInfo extends AbstractLoginInfo {

	private static final Log LOGGER = LogFactory.getLog(KeyStoreLoginInfo.class);
	
	protected static void logException(String message, Throwable t) {
		LOGGER.error(message, t);
	}
	
	protected static void logException(Throwable t) {
		logException(t.getMessage(), t);
	}
	
	protected static void logInfo(String message, Throwable t) {
		LOGGER.info(message, t);
	}
	
	protected static void logWarn(String message, Throwable t) {
		LOGGER.warn(message, t);
	}
	
	/**
	 * The store of certificates or smart card authentication information
	 */
	private volatile KeyStore keyStore;

	protected KeyStoreLoginInfo() {
		super();
	}

	protected KeyStoreLoginInfo(String pwd) {
		super();
		setPassword(pwd);
	}

	/**
	 * Adds the aliases of the key store's certificates and private keys to the given list,
	 * skipping those already present.
	 * @param aliases the list to add the aliases to.
	 * @throws AuthenticationException 
	 */
	protected void collectAliases(List<String> aliases) throws KeyStoreException, AuthenticationException {
		final KeyStore ks = getKeyStore();
		final Enumeration<String> eliases = ks.aliases();
		while (eliases.hasMoreElements()) {
			final String alias = eliases.nextElement();
			// A linear contains check keeps the list free of duplicates when a subclass gathers
			// aliases from several sources into the same list.
			final boolean isDuplicate = aliases.contains(alias);
			if (isDuplicate) {
				continue;
			}

			aliases.add(alias);
		}
	}
	
	private KeyStore basicGetKeyStore() {
		return keyStore;
	}
	
	protected abstract KeyStore createKeyStore() throws KeyStoreException;

	/**
	 * @return the set of aliases identifying the available certificates and
	 *         associated keys. This list will be empty if there is any error
	 *         scanning the certificates or if there are no certificates
	 *         available. It will not be null.
	 */
	public final List<String> getAliases() {
		// Errors are logged and swallowed, so callers always get a list, possibly partial or
		// empty, and never an exception.
		final List<String> aliases = new ArrayList<String>(5);
		try {
			/**
			 * Let the subclass's worry about collecting all the aliases.
			 */
			collectAliases(aliases);
			
			/**
			 * Sort the aliases to make sure the user sees them in a consistent, 'predictable' order.
			 */
			Collections.sort(aliases);
		} catch (final AuthenticationException e) {
			final String msg = Messages.getClientString("KeyStoreLoginInfo.FailedToAliases");
			logWarn(msg, null);
		} catch (final KeyStoreException e) {
			logException(e);
		}

		return aliases;
	}

	protected KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
		return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	}

	/**
	 * Create key managers for the current certificate selection.
	 */
	protected final KeyManager[] getKeyManagers() throws NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, AuthenticationException, TeamRepositoryException {

		final KeyManagerFactory kmf = getKeyManagerFactory();
		final KeyStore ks = getKeyStore();
		// With no key store, an empty array is returned so that setCredentials still receives a
		// non-null value.
		if (ks == null) {
			return new KeyManager[0];
		}
		// The store's password also unlocks the private keys, so keys protected by a different
		// password fail here with UnrecoverableKeyException.
		kmf.init(ks, getPasswordCharacters());

		return kmf.getKeyManagers();
	}

	/**
	 * Returns the key store, initializing it if necessary.
	 */
	protected final KeyStore getKeyStore() throws AuthenticationException {
		initializeKeyStore();
		final KeyStore ks = basicGetKeyStore();
		return ks;
	}

	protected final KeyStore getKeyStore(String type) throws KeyStoreException {
		return KeyStore.getInstance(type);
	}

	protected final char[] getPasswordCharacters() {
		String pwd = null;
		try {
			pwd = getPassword();
		} catch (SavedPasswordNotObtainedException e) {
			//allow null password
		}
		// A missing password, or a failed fetch, becomes an empty char array, never null, so
		// KeyStore.load and KeyManagerFactory.init always get an array.
		return pwd != null ? pwd.toCharArray() : new char[0];
	}

	/**
	 * Uses the key managers of this login info to set up the repo server.
	 */
	public final void handleCredentials(ITeamServer teamServer) throws TeamRepositoryException {
		// Checked security exceptions are wrapped in TeamRepositoryException;
		// AuthenticationException propagates as it is.
		try {
			KeyManager[] keyManagers = getKeyManagers();
			teamServer.setCredentials(keyManagers);
		} catch (NoSuchAlgorithmException e) {
			throw new TeamRepositoryException(e);
		} catch (KeyStoreException e) {
			throw new TeamRepositoryException(e);
		} catch (UnrecoverableKeyException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void initialize() throws TeamRepositoryException {
		super.initialize();
		initializeKeyStore();
	}

	private void initializeKeyStore() throws AuthenticationException {
		// The null check and the load happen under the same lock, so the store is loaded once even
		// with concurrent callers; a failed load leaves it null and the next call retries.
		synchronized (this) {
			if (basicGetKeyStore() != null) {
				return;
			}
			KeyStore ks = loadKeyStore();
			setKeyStore(ks);
		}
	}

	public boolean isValidLoginInfo() {
		try {
			KeyStore ks = getKeyStore();
			return ks != null;
		} catch (AuthenticationException e) {
			logException(e);
		}
		return false;
	}

	private KeyStore loadKeyStore() throws AuthenticationException {
		final KeyStore ks;
		try {
			ks = createKeyStore();
		} catch (KeyStoreException e1) {
			String msg = Messages.getClientString("KeyStoreLoginInfo.ERROR_INITIALIZING");
			throw new InvalidCertificateOrSmartcardException(msg, e1);
		}
		try {
			final InputStream ksInput = openKeyStoreInputStream();
			// Fetching the password may invoke the deferred callback, so it must happen before
			// load.
			char[] password = getPasswordCharacters();
			try {
				ks.load(ksInput, password);
			} finally {
				// ksInput may be null, which the default openKeyStoreInputStream returns;
				// KeyStore.load accepts a null stream, which suits stores that are not file-based.
				if (ksInput != null) {
					ksInput.close();
				}
			}
		} catch (final CertificateException e2) {
			final String msg = Messages.getClientString("KeyStoreLoginInfo.LOAD_CERTIFICATE_ERROR");
			throw new InvalidCertificateOrSmartcardException(msg, e2);
		} catch (final FileNotFoundException e2) {
			final String msg = Messages.getClientString("KeyStoreLoginInfo.CERTIFICATE_DOESNT_EXIST");
			throw new InvalidCertificateOrSmartcardException(msg, e2);
		} catch (final NoSuchAlgorithmException e2) {
			String msg = Messages.getClientString("KeyStoreLoginInfo.UNSUPPORTED_ENCRYPTION_ALGORITHM");
			msg = NLS.bind(msg, ks.getType());
			throw new InvalidCertificateOrSmartcardException(msg, e2);
		} catch (final IOException e2) {
			boolean invalidPwd = false;
			// An IOException caused by UnrecoverableKeyException or BadPaddingException is
			// reported as a wrong password; any other cause is reported as an unsupported key
			// size.
			if (e2.getCause() != null && (e2.getCause() instanceof UnrecoverableKeyException || e2.getCause() instanceof BadPaddingException)) {
				invalidPwd = true;
			}
			final String msg = Messages.getClientString(invalidPwd ? "KeyStoreLoginInfo.INVALID_PASSWORD" : "KeyStoreLoginInfo.UNSUPPORTED_ENCRYPTION_KEY_SIZE");
			throw new InvalidCertificateOrSmartcardException(msg, e2);
		}
		return ks;
	}

	@Override
	public boolean validateLoggedInUser(String loginUserId, String loggedInUserId) {
		/** Always assume user is valid */
		return true;
	}

	/**
	 * @return an input stream on the key store base upon the configuration
	 * @throws IOException
	 * @see {@link #createKeyStore()}
	 * @see {@link #loadKeyStore()}
	 */
	protected InputStream openKeyStoreInputStream() throws IOException {
		// Subclasses backed by a file override this; a null return makes load run without a
		// stream.
		return null;
	}

	private void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
}
