package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.IDeferredSecuredLoginInfo;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.internal.login.KerberosLoginUtils;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.transport.client.RemoteTeamServer;

import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores user's login data to be used by the client (e.g. password).
 * This is the base implementation of the {@link ILoginInfo2} interface.
 * Subclasses customize how a particular server can be logged in to.
 */
public abstract class AbstractLoginInfo implements ILoginInfo2, IDeferredSecuredLoginInfo {

	/**
	 * @return true if Kerberos as an authentication handler is possible on this platform.
	 */
	public static boolean isKerberosPossible(){
	    return KerberosLoginUtils.isKerberosPossible();
	}
	
	/**
	 * @return true if Integrated Windows Auth as an authentication handler is possible on this platform.
	 */
    public static boolean isWindowsAuthPossible() {
        return RemoteTeamServer.isWindowsAuthAvailable();
    }
    
    /**
	 * Value used to make clear when no password has been specified.
	 */
	protected final String NONE = "";

	/** The password in encoded form (not plain text) */
	private String password;

	/**
	 * Identity getter method for this object.
	 * @return the class name of this object.
	 */
	public String getId() {
		return getClass().getName();
	}
	
	/**
	 * Default implementation
	 */
	public void initialize() throws TeamRepositoryException {
	}

	/**
	 * Default implementation
	 */
	public boolean hasPassword() {
		return true;
	}

	/**
	 * Default implementation
	 */
	public boolean isValidLoginInfo() {
		return true;
	}

	/**
	 * Optional check used during authentication.
	 * 
	 * The default implementation is to always return true.
	 * @param loginUserId user information from client
	 * @param loggedInUserId user information from server
	 * @return true if the logged in user is acceptable.
	 */
	public boolean validateLoggedInUser(String loginUserId, String loggedInUserId) {
		return true;
	}

	/**
	 * Default implementation
	 */
	public void successfulLogin() {
	}

	/** 
	 * Returns the login properties used to persist information about this object
	 * 
	 * Default implementation.
	 * 
	 * @return login properties; {@link Properties}. 
	 */
	public Properties getLoginProperties() {
		return new Properties();
	}

	/** 
	 * Returns the secured login properties used to persist information about this object
	 * 
	 * Default implementation.
	 * 
	 * @return secured login properties; {@link Properties}. 
	 * @throws SavedPasswordNotObtainedException 
	 */
	public Properties getSecuredLoginProperties() throws SavedPasswordNotObtainedException {
		return new Properties();
	}

	/**
	 * Default implementation.
	 */
	public void setSecuredLoginProperties(Properties p) {
		// do nothing
	}

	// ---------------------------------------------
	// IDeferredSecuredLoginInfo implementation
	// ---------------------------------------------

	/** A callback to load the password if it hasn't been fetched yet. */
	private ISecuredLoginPropertiesCallback secureCallback = null;
	
	/** Set to true once the password has been fetched. */
	private AtomicBoolean passwordFetched = new AtomicBoolean(false);

	/**
	 * The callback is held until the first getPassword call, which may invoke it to load the
	 * secured properties into this object.
	 */
	public void setSecuredLoginPropertiesCallback(ISecuredLoginPropertiesCallback callback) {
		secureCallback = callback;
	}
	
	// ---------------------------------------------
	
	
	/** 
	 * Fetches the password and decodes it for the subclass.
	 * 
	 * @return the password in clear text.
	 * @throws SavedPasswordNotObtainedException
	 */
	public String getPassword() throws SavedPasswordNotObtainedException {
		// The callback is consulted at most once per instance: getAndSet flips the flag before the
		// fetch, so a second or concurrent call skips it even if the first fetch threw or set
		// nothing.
		if (secureCallback != null && !passwordFetched.getAndSet(true)) {
			secureCallback.fetchSecuredLoginProperties(this);
		}
		try {
			// The field holds Base64 text, so it is decoded on every read; null passes through
			// unchanged, while the NONE value decodes to an empty string.
			return password != null ? decodePassword(password) : password;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(Messages.getClientString("AbstractLoginInfo.PasswordDecode.error"), ex);
        }
	}

	/** Encodes a plain text password for storage in {@link #password}.
	 * @param pPassword the password in clear text.
	 */
	public void setPassword(String pPassword) {
		try {
			// A null password is stored as NONE, not null, so later reads return an empty string
			// rather than null.
			this.password = pPassword != null ? encodePassword(pPassword) : NONE;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(Messages.getClientString("AbstractLoginInfo.PasswordEncode.error"), ex);
        }
	}
	
	private String encodePassword(String pPassword) throws UnsupportedEncodingException {
		// The password is UTF-8 bytes wrapped in Base64, for example "ab" becomes "YWI=". This is
		// reversible encoding, not encryption.
		return new String(Base64.encode(pPassword.getBytes("UTF-8")), "UTF-8");
	}
	
	private String decodePassword(String pPassword) throws UnsupportedEncodingException {
		return new String(Base64.decode(pPassword.getBytes("UTF-8")), "UTF-8");
	}

	/**
	 * Clears the password held in this login info.
	 */
	public void clearPassword() {
		// Goes through setPassword, so the cleared value is the encoded form of an empty string.
		setPassword(NONE);
	}

}
