package com.ibm.team.repository.common;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * A universally unique id. Its text form is "_" followed by the URL-safe base64 text of 16
 * random bytes (23 characters in all).
 */
public final class UUID implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int BYTES = 16;

    /**
     * One '_' plus 22 base64 characters. 16 bytes are 128 bits, and 128 / 6 rounded up is 22.
     */
    private static final int LENGTH = 23;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uuidValue;

    private UUID(String uuidValue) {
        this.uuidValue = uuidValue;
    }

    /**
     * @return a new random id
     */
    public static UUID generate() {
        byte[] bytes = new byte[BYTES];
        RANDOM.nextBytes(bytes);
        // Text from toText is canonical, so valueOf(getUuidValue()) always succeeds.
        return new UUID(toText(bytes));
    }

    /**
     * @param uuidValue the text form, as given by {@link #getUuidValue()}
     * @return the id of that text
     * @throws IllegalArgumentException if the text is not the text form of an id
     */
    public static UUID valueOf(String uuidValue) {
        // Cheap checks on null, length and the '_' marker run before decoding.
        if (uuidValue == null || uuidValue.length() != LENGTH || uuidValue.charAt(0) != '_') {
            throw new IllegalArgumentException("Not a UUID: " + uuidValue); //$NON-NLS-1$
        }
        byte[] bytes;
        try {
            // The leading '_' is a marker, not base64. It is skipped before decoding.
            bytes = Base64.getUrlDecoder().decode(uuidValue.substring(1));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a UUID: " + uuidValue, e); //$NON-NLS-1$
        }
        // Only the canonical text is accepted, so equal ids always have equal text.
        if (bytes.length != BYTES || !toText(bytes).equals(uuidValue)) {
            throw new IllegalArgumentException("Not a UUID: " + uuidValue); //$NON-NLS-1$
        }
        return new UUID(uuidValue);
    }

    private static String toText(byte[] bytes) {
        // Without padding, 16 bytes would end in "==", giving 25 characters instead of 23.
        return '_' + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * @return the text form of this id
     */
    public String getUuidValue() {
        return uuidValue;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing use only the text, which is valid because valueOf keeps it
        // canonical.
        return obj instanceof UUID && uuidValue.equals(((UUID) obj).uuidValue);
    }

    @Override
    public int hashCode() {
        return uuidValue.hashCode();
    }

    @Override
    public String toString() {
        return uuidValue;
    }
}
