/*
 * Client-side OAuth helper for one repository, letting it act as a consumer or as a service
 * provider toward another repository. To get a token, the consumer repository first makes sure it
 * is registered with this one, and then this repository's provider service is asked for an
 * authorized request token for the resulting key. Registration looks up a stored consumer key for
 * the provider's realm. If there is none, it generates an AES secret, registers that secret with
 * the provider, and saves the key and secret locally. Every remote call runs through the context's
 * cancelable service wrapper with a sub-progress monitor.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IOAuthClientLibrary;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.IClientLibraryContext.IServiceRunnable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService;
import com.ibm.team.repository.common.oauth.OAuthHttpClient;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.common.util.NLS;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;

import javax.crypto.KeyGenerator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class OAuthClientLibrary extends EventSource implements IOAuthClientLibrary {

    /**
     * Supplies this repository's service interfaces and the cancelable-call wrapper that every
     * method uses.
     */
    private IClientLibraryContext context;

    /**
     * This repository's provider-side service, which registers consumers and issues and authorizes
     * request tokens.
     */
    private IOAuthProviderService providerService;
    /**
     * This repository's consumer-side service, which looks up and stores keys for the providers it
     * has registered with.
     */
    private IRemoteOAuthConsumerService consumerService;


    /**
     * Both services are resolved once here, so the context must already offer both interfaces
     * before any method is called.
     */
    public OAuthClientLibrary(IClientLibraryContext context) {
        this.context = context;
        providerService = (IOAuthProviderService) context.getServiceInterface(IOAuthProviderService.class);
        consumerService = (IRemoteOAuthConsumerService) context.getServiceInterface(IRemoteOAuthConsumerService.class);
    }

    /**
     * Returns a token that this repository, as provider, authorizes for the given consumer
     * repository. Work is split into two units. The first is the registration check, done through
     * the consumer's own library against this repository. The second is the token call. The key
     * from the first step is what the provider service is asked about, so the two steps cannot
     * swap order.
     */
    public String getAuthenticationToken(ITeamRepository consumerRepository, IProgressMonitor monitor)
            throws TeamRepositoryException {
        
        // get the library for accessing the other repository
        IOAuthClientLibrary consumerLibrary = (IOAuthClientLibrary)consumerRepository.getClientLibrary(IOAuthClientLibrary.class);
        // Replacing a null monitor lets beginTask, the sub-monitors and done be called without
        // further checks.
        monitor = monitor == null ? new NullProgressMonitor() : monitor;
        
        // The task name carries both repository URIs, this repository's first and the consumer's
        // second.
        final String taskName = NLS.bind(Messages.getServerString("OAuthClientLibrary.GetAuthenticationToken"), context.teamRepository().getRepositoryURI(), new Object[] {consumerRepository.getRepositoryURI()});
        monitor.beginTask(taskName, 2);

        try {
            // ensure the original consumer repository is registered as a consumer
            final String consumerKey = consumerLibrary.ensureConsumerIsRegistered(context.teamRepository(), new SubProgressMonitor(monitor, 1));

            // make the call to the service
            return context.callCancelableService(new IServiceRunnable<String>() {
                public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return providerService.getAuthorizedRequestToken(consumerKey);
                }
            }, new SubProgressMonitor(monitor, 1));
        } finally {
            // Runs on success and on failure, so the monitor is closed either way.
            monitor.done();
        }
    }

    /**
     * Runs on the consumer side with the provider repository as argument, and returns the key this
     * repository uses with that provider. The three work units are lookup, remote registration and
     * local save. When a key already exists, only the first unit is used before done.
     */
    public String ensureConsumerIsRegistered(ITeamRepository serviceProviderRepo, IProgressMonitor monitor)
            throws TeamRepositoryException {

        // get the library for accessing the service provider
        final IOAuthClientLibrary spLib = (IOAuthClientLibrary)serviceProviderRepo.getClientLibrary(IOAuthClientLibrary.class);
        
        // create the provider info
        final OAuthServiceProviderInfo providerInfo = spLib.getServiceProviderInfo();
        monitor = monitor == null ? new NullProgressMonitor() : monitor;

        final String taskName = NLS.bind(Messages
                .getServerString("OAuthClientLibrary.EnsureRegisteredConsumer"),
                context.teamRepository().getRepositoryURI(), new Object[]{serviceProviderRepo
                        .getRepositoryURI()});
        monitor.beginTask(taskName, 3);

        try {

            // check for the consumer key using the realm of the service provider
            String key = context.callCancelableService(new IServiceRunnable<String>() {
                public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                    // Keys are stored per realm of the provider, and the realm comes from the
                    // provider info built from the provider's URI.
                    return consumerService.getConsumerKey(providerInfo.getRealm());
                }
            }, new SubProgressMonitor(monitor, 1));

            // no key; this means we need to register
            if (key == null) {

                // create a symmetric key for this relationship
                KeyGenerator secretGenerator;
                try {
                    // The AES generator yields a random symmetric secret that is shared with the
                    // provider for this consumer relationship.
                    secretGenerator = KeyGenerator.getInstance("AES");
                } catch (NoSuchAlgorithmException e) {
                    // An unavailable algorithm is reported as a TeamRepositoryException, so
                    // callers handle a single checked type.
                    throw new TeamRepositoryException(MessageFormat.format("The required cipher algorithm \"{0}\" was not available", "AES"), e);
                }
                // The raw key bytes are Base64-encoded into ASCII text so the secret can travel as
                // a string literal.
                String consumerSecret = getBase64Encoded(secretGenerator.generateKey().getEncoded());

                // create the key with the service provider repository
                String consumerKey = spLib.registerConsumer(consumerSecret, new SubProgressMonitor(monitor, 1));

                // set the new information in the descriptor
                providerInfo.setConsumerKey(consumerKey);
                // The provider info now holds both the key and the secret; once saved locally, the
                // next lookup for this realm finds the key and skips registration.
                providerInfo.setConsumerSecret(consumerSecret);

                // save the provider information locally
                context.callCancelableService(new IServiceRunnable<Object>() {
                    public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                        consumerService.register(providerInfo);
                        return null;
                    }
                }, new SubProgressMonitor(monitor, 1));

                // A newly issued key is returned the same way as a key found by the lookup.
                key = consumerKey;
            }

            return key;
        } finally {
            monitor.done();
        }
    }

    /**
     * Runs on the provider repository's library, asking its provider service to register a
     * consumer whose secret is a plain string, and returns the key that service assigns.
     */
    public String registerConsumer(final String consumerSecret, IProgressMonitor monitor)
            throws TeamRepositoryException {

        // remote the service provider to register the consumer on our behalf
        return context.callCancelableService(new IServiceRunnable<String>() {
            public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                return providerService.registerConsumer(OAuthSecretType.STRING_LITERAL, consumerSecret);
            }
        }, monitor);
    }

    /**
     * Variant for a consumer identified by an RSA public key instead of a shared secret; the
     * result is the consumer key assigned by the provider.
     */
    public String registerConsumer(final PublicKey publicKey, IProgressMonitor monitor)
            throws TeamRepositoryException {
        try {
            // The factory converts the key to its X.509 form; a missing RSA factory or a key that
            // cannot be converted raises a GeneralSecurityException, caught below.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec encodedKey = factory.getKeySpec(publicKey, X509EncodedKeySpec.class);

            // add some encoding to the X509 key before sending it through a
            // string
            byte[] encodedBytes = encodedKey.getEncoded();
            byte[] b64EncodedBytes = Base64.encode(encodedBytes);
            // Base64 output contains only ASCII characters, so decoding it as ASCII keeps it
            // unchanged.
            final String encodedSecret = new String(b64EncodedBytes, "ASCII");

            return context.callCancelableService(new IServiceRunnable<String>() {
                public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                    return providerService.registerConsumer(OAuthSecretType.RSA_PUBLIC_KEY_LITERAL, encodedSecret);
                }
            }, monitor);
        } catch (GeneralSecurityException exp) {
            // Both security failures, a missing factory and a key that cannot be converted,
            // surface as a TeamRepositoryException.
            throw new TeamRepositoryException("An unexpected security excpetion occurred.", exp);
        } catch (UnsupportedEncodingException exp) {
            throw new TeamRepositoryException("The ASCII character encoding could not be created.", exp);
        }
    }

    /**
     * Shared Base64-to-ASCII-string step; an UnsupportedEncodingException is rewrapped so callers
     * see only TeamRepositoryException.
     */
    private String getBase64Encoded(byte[] bytes) throws TeamRepositoryException {
        try {
            return new String(Base64.encode(bytes), "ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException("The ASCII character encoding could not be found", e);
        }
    }

    /**
     * Describes this repository as a provider, built locally from its repository URI with no
     * remote call; ensureConsumerIsRegistered later fills in the key and secret on the returned
     * object.
     */
    public OAuthServiceProviderInfo getServiceProviderInfo() throws TeamRepositoryException {
        
        String repoURI = context.teamRepository().getRepositoryURI();
        OAuthServiceProviderInfo providerInfo = OAuthHttpClient.createProviderInfo(repoURI);
        
        return providerInfo;
    }

    /**
     * Records the approve or deny decision for a request token at this repository's provider
     * service; nothing is returned.
     */
    public void authorizeRequestToken(final String requestToken, final boolean approve, IProgressMonitor monitor)
            throws TeamRepositoryException {
        
        context.callCancelableService(new IServiceRunnable<Object>() {
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                providerService.authorizeRequestToken(requestToken, approve);
                return null;
            }
        }, monitor);
    }

    /**
     * Makes the same decision as authorizeRequestToken, but also returns the verifier string that
     * the provider service hands back.
     */
    public String authorizeRequestTokenWithVerifier(final String requestToken, final boolean approve, IProgressMonitor monitor)
            throws TeamRepositoryException {
        
        String verifier = context.callCancelableService(new IServiceRunnable<String>() {
            public String run(IProgressMonitor monitor) throws TeamRepositoryException {
                return providerService.authorizeRequestTokenWithVerifier(requestToken, approve);
            }
        }, monitor);
        return verifier;
    }
}
