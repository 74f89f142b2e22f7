// Stand-in for the repository server: the OAuth service provider side, with its consumers and
// request tokens kept in memory.
package com.ibm.team.repository.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.util.Base64;

/**
 * The stand-in's {@link IOAuthProviderService}.
 */
public class OAuthProviderService implements IOAuthProviderService {

    /** A registered consumer: the kind of its secret and the secret. */
    public record Consumer(OAuthSecretType secretType, String secret) {
    }

    /**
     * A request token: its consumer, the user who last approved or denied it, whether it is approved,
     * and its verifier (null unless approved).
     */
    public record Token(String consumerKey, String userId, boolean approved, String verifier) {
    }

    private final StandInServer server;
    private final Map<String, Consumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    public OAuthProviderService(StandInServer server) {
        this.server = server;
    }

    /** The consumer of the key, or null. */
    public Consumer getConsumer(String consumerKey) {
        return consumers.get(consumerKey);
    }

    /** The request token, or null. */
    public Token getToken(String token) {
        return tokens.get(token);
    }

    /** A string secret must not be empty; a public key must be the Base64 of an X.509 encoded RSA key. */
    @Override
    public String registerConsumer(OAuthSecretType secretType, String secret) throws TeamRepositoryException {
        if (secretType == null || secret == null || secret.isEmpty())
            throw new TeamRepositoryException("A consumer needs a secret and its type.");
        if (secretType == OAuthSecretType.RSA_PUBLIC_KEY_LITERAL) {
            try {
                KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(secret.getBytes(StandardCharsets.US_ASCII))));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new TeamRepositoryException("The secret is not an RSA public key.", e);
            }
        }
        String consumerKey = UUID.generate().getUuidValue();
        consumers.put(consumerKey, new Consumer(secretType, secret));
        return consumerKey;
    }

    /** A new request token of a registered consumer, approved by the logged-in user. */
    @Override
    public String getAuthorizedRequestToken(String consumerKey) throws TeamRepositoryException {
        if (consumerKey == null || !consumers.containsKey(consumerKey))
            throw new TeamRepositoryException("No consumer is registered with the key " + consumerKey + ".");
        String token = UUID.generate().getUuidValue();
        tokens.put(token, new Token(consumerKey, server.getCurrentUser().userId, true, UUID.generate().getUuidValue()));
        return token;
    }

    @Override
    public void authorizeRequestToken(String requestToken, boolean approve) throws TeamRepositoryException {
        authorize(requestToken, approve);
    }

    /** @return the new verifier of the token, or null if it was denied */
    @Override
    public String authorizeRequestTokenWithVerifier(String requestToken, boolean approve)
            throws TeamRepositoryException {
        return authorize(requestToken, approve).verifier();
    }

    private Token authorize(String requestToken, boolean approve) throws TeamRepositoryException {
        Token token = requestToken == null ? null : tokens.get(requestToken);
        if (token == null)
            throw new TeamRepositoryException("No request token " + requestToken + ".");
        Token result = new Token(token.consumerKey(), server.getCurrentUser().userId, approve,
                approve ? UUID.generate().getUuidValue() : null);
        tokens.put(requestToken, result);
        return result;
    }
}
