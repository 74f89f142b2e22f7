/*
 * Service provider behind the custom KeyManagerFactory algorithm. engineInit(KeyStore, char[])
 * stores the keystore and a private copy of the password. Each engineGetKeyManagers call then
 * returns one new KeyStoreKeyManager sharing both, so that init must run first. The parameter-spec
 * init stores neither value.
 */
package com.ibm.team.repository.client.internal.login;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {

	private char[] password;
	private KeyStore ks;
	
	@Override
	protected KeyManager[] engineGetKeyManagers() {
		KeyStoreKeyManager[] kskm = new KeyStoreKeyManager[1];
		kskm[0] = new KeyStoreKeyManager(ks, password);
		return kskm;
	}

	@Override
	protected void engineInit(ManagerFactoryParameters spec)
			throws InvalidAlgorithmParameterException {
	}

	@Override
	protected void engineInit(KeyStore keyStore, char[] pswd)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		this.ks = keyStore;
		// Because of the copy, clearing the caller's array afterwards doesn't affect managers
		// created here.
		this.password = new char[pswd.length];
		System.arraycopy(pswd, 0, this.password, 0, pswd.length);
	}
}
