/*
 * Exercises the OAuth client library with two in-process servers: the fixture's server acts as the
 * provider, and a second server, started once for the whole class, acts as the consumer. Each test
 * logs in to one side or both, calls the library, and then reads the records that the call left
 * behind. On the provider these are its consumers and tokens; on the consumer it is the provider
 * info it stored. Nothing in this class clears the consumer server between tests, so whatever a
 * test leaves on it stays there until the class ends.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.IOAuthClientLibrary;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService;
import com.ibm.team.repository.stub.OAuthProviderService;
import com.ibm.team.repository.stub.RemoteOAuthConsumerService;
import com.ibm.team.repository.stub.StandInServer;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The fixture's server is the OAuth service provider, a second stand-in the consumer. */
class OAuthClientLibraryTest extends StandInTestCase {

    private static StandInServer consumerServer;

    @BeforeAll
    static void startConsumer() throws Exception {
        // The users file path is relative, so it resolves against the working directory of the
        // test run.
        consumerServer = new StandInServer(0, Path.of("stubs/users.txt"));
        consumerServer.start();
    }

    @AfterAll
    static void stopConsumer() {
        // Runs once after every test in the class, matching the single start in startConsumer.
        consumerServer.stop();
    }

    /**
     * Logs in to the consumer server through an unmanaged repository, which is a separate instance
     * from any shared one for the same URL, so this session does not touch other repositories.
     */
    private static ITeamRepository loginToConsumer() throws TeamRepositoryException {
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(
                consumerServer.getRepositoryURL());
        repository.registerLoginHandler(handler("bob", "bob-pw"));
        // The handler registered just above supplies the credentials when login asks for them.
        repository.login(null);
        return repository;
    }

    private static IOAuthClientLibrary library(ITeamRepository repository) {
        // The library is looked up by its interface class, and the result is cast to that
        // interface.
        return (IOAuthClientLibrary) repository.getClientLibrary(IOAuthClientLibrary.class);
    }

    private static OAuthProviderService provider() {
        // Reads the provider's server-side service object, cast to the concrete
        // OAuthProviderService so the tests can look up its consumer and token records directly.
        return (OAuthProviderService) server.getService(IOAuthProviderService.class);
    }

    @Test
    void registerConsumerWithASecretOrAnRsaKey() throws Exception {
        IOAuthClientLibrary library = library(login("alice", "alice-pw"));
        // The returned string is the consumer key that the provider assigned, and the same key is
        // used to look up the stored record.
        String secretKey = library.registerConsumer("a shared secret", null);
        // A string secret is stored unchanged with type STRING_LITERAL, and is compared by equals
        // against a freshly built Consumer.
        assertEquals(new OAuthProviderService.Consumer(OAuthSecretType.STRING_LITERAL, "a shared secret"),
                provider().getConsumer(secretKey));
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        PublicKey publicKey = rsa.generateKeyPair().getPublic();
        String rsaKey = library.registerConsumer(publicKey, null);
        OAuthProviderService.Consumer consumer = provider().getConsumer(rsaKey);
        assertEquals(OAuthSecretType.RSA_PUBLIC_KEY_LITERAL, consumer.secretType());
        // The MIME decoder ignores line breaks in the stored secret, so this check holds whether
        // or not the library wraps the Base64 text of the key's encoded form.
        assertArrayEquals(publicKey.getEncoded(), Base64.getMimeDecoder().decode(consumer.secret()));
        // a key that is not an RSA key is refused before any call
        PublicKey ecKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        assertThrows(TeamRepositoryException.class, () -> library.registerConsumer(ecKey, null));
    }

    @Test
    void serviceProviderInfoHasTheRepositoryAsRealm() throws Exception {
        ITeamRepository repository = login("alice", "alice-pw");
        OAuthServiceProviderInfo info = library(repository).getServiceProviderInfo();
        // The realm is the provider server's repository URL, and this info carries no consumer
        // key.
        assertEquals(server.getRepositoryURL(), info.getRealm());
        assertNull(info.getConsumerKey());
    }

    @Test
    void ensureConsumerIsRegisteredRegistersOnce() throws Exception {
        ITeamRepository providerRepository = login("alice", "alice-pw");
        IOAuthClientLibrary consumerLibrary = library(loginToConsumer());
        // This is called on the consumer side with the provider's repository. It registers the
        // consumer with the provider and returns the key that the consumer server stores for that
        // provider.
        String key = consumerLibrary.ensureConsumerIsRegistered(providerRepository, null);
        // The consumer server keeps its provider info keyed by the provider's repository URL.
        OAuthServiceProviderInfo stored = ((RemoteOAuthConsumerService) consumerServer
                .getService(IRemoteOAuthConsumerService.class)).getProviderInfo(server.getRepositoryURL());
        assertEquals(key, stored.getConsumerKey());
        // The secret stored on the consumer side is the one the provider holds as a STRING_LITERAL
        // secret, so both sides share it.
        assertEquals(new OAuthProviderService.Consumer(OAuthSecretType.STRING_LITERAL, stored.getConsumerSecret()),
                provider().getConsumer(key));
        // A second call returns the same key rather than a new one.
        assertEquals(key, consumerLibrary.ensureConsumerIsRegistered(providerRepository, null));
    }

    @Test
    void getAuthenticationTokenOfTheRegisteredConsumer() throws Exception {
        ITeamRepository consumerRepository = loginToConsumer();
        // This is called on the provider-side library with the consumer repository. The token it
        // returns is tied to the consumer key that the consumer server stored for this provider.
        String token = library(login("alice", "alice-pw")).getAuthenticationToken(consumerRepository, null);
        OAuthProviderService.Token issued = provider().getToken(token);
        assertEquals(((RemoteOAuthConsumerService) consumerServer.getService(IRemoteOAuthConsumerService.class))
                .getProviderInfo(server.getRepositoryURL()).getConsumerKey(), issued.consumerKey());
    }

    @Test
    void authorizeRequestTokenByTheLoggedInUser() throws Exception {
        ITeamRepository consumerRepository = loginToConsumer();
        String token = library(login("alice", "alice-pw")).getAuthenticationToken(consumerRepository, null);
        // The token is authorised through a library logged in as a different user from the one
        // that requested it.
        IOAuthClientLibrary library = library(login("bob", "bob-pw"));
        library.authorizeRequestToken(token, false, null);
        // The token's user is the user who authorised it, and plain authorizeRequestToken leaves
        // it unapproved.
        assertEquals("bob", provider().getToken(token).userId());
        assertFalse(provider().getToken(token).approved());
        // Passing false returns no verifier and leaves the token unapproved.
        assertNull(library.authorizeRequestTokenWithVerifier(token, false, null));
        // Passing true returns a verifier, which is the same one recorded on the token, and marks
        // the token approved.
        String verifier = library.authorizeRequestTokenWithVerifier(token, true, null);
        assertNotNull(verifier);
        assertEquals(verifier, provider().getToken(token).verifier());
        assertTrue(provider().getToken(token).approved());
    }
}
