package com.ibm.team.repository.common.model;

/**
 * Kind of secret an OAuth consumer registers with a provider.
 */
public enum OAuthSecretType {

    /**
     * A shared secret given as text.
     */
    STRING_LITERAL,

    /**
     * The consumer's RSA public key (Base64 of its X.509 encoding).
     */
    RSA_PUBLIC_KEY_LITERAL
}
