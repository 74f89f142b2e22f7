package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.SavedPasswordNotObtainedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Properties;

/**
 * Stores user's login data to be used by the client (e.g. password) for
 * Certificate Authentication
 */
public class SSLCertificateLoginInfo extends KeyStoreLoginInfo {

    private static final String CERTIFICATE_LOCATION = "certificateLocation";

    protected String certificateLocation;

    public SSLCertificateLoginInfo() {
    }
    
    /**
     * Constructor
     * 
     * @param certLocation location of the X.509 certificate
     * @param password password of the certificate in clear text.
     */
    public SSLCertificateLoginInfo(String certLocation, String password) {
        super(password);
        setCertificateLocation(certLocation);
    }

    public String getCertificateLocation() {
        return certificateLocation;
    }

    @Override
    protected KeyStore createKeyStore() throws KeyStoreException {
        // The file at certificateLocation is read as PKCS12, so it must contain the private key as
        // well as the certificate.
        return getKeyStore("PKCS12");
    }

    @Override
    public Properties getLoginProperties() {
        Properties props = super.getLoginProperties();
        // A null location makes Properties.setProperty throw NullPointerException, so a location
        // must be set first.
        props.setProperty(CERTIFICATE_LOCATION, certificateLocation);
        return props;
    }
    
    /**
     * @return the secure login properties for this login information; {@link Properties}.
     * @throws SavedPasswordNotObtainedException if the password cannot be obtained.
     */
    @Override
    public Properties getSecuredLoginProperties() throws SavedPasswordNotObtainedException {
    	Properties securedProperties = new Properties();
    	
        String locationKey = getCertificateLocation();
        // getPassword returns null only when no password was ever set; the empty-string default
        // below keeps setProperty from throwing.
        String password = getPassword();
        if (password == null) {
        	password = "";
        }
        // The password is keyed by the certificate path, so each location has its own saved
        // password; a null location throws here.
        securedProperties.setProperty(locationKey, password);

        return securedProperties;
    }

    @Override
    protected InputStream openKeyStoreInputStream() throws IOException {
        String location = getCertificateLocation();
        // A missing file raises FileNotFoundException, which loadKeyStore reports as a certificate
        // that does not exist.
        return new FileInputStream(location);
    }

    public void setCertificateLocation(String certLocation) {
        this.certificateLocation = certLocation;
    }

    @Override
    public void setLoginProperties(Properties p) {
        if (p == null)
            return;
        // An absent key clears the location to null rather than keeping the previous value.
        String certLoc = p.getProperty(CERTIFICATE_LOCATION, null);
        setCertificateLocation(certLoc);
    }
    
    /**
     * @param p the secure login properties for this login information; {@link Properties}.
     */
    @Override
    public void setSecuredLoginProperties(Properties p) {
    	if (p == null) {
    		return;
    	}
        // The location must be set before this call, since it is the key used to look up the
        // password.
        String locationKey = getCertificateLocation();
        String password = p.getProperty(locationKey);
        // A missing entry gives null, which setPassword stores as NONE.
        setPassword(password);
    }

}
