package com.ibm.team.repository.common.utils;

/**
 * The hash of some content, as text.
 */
public final class HashCode {

    private final String value;

    public HashCode(String value) {
        // The text is kept as given; nothing checks its form or null.
        this.value = value;
    }

    /**
     * @return the text of the hash
     */
    public String getValue() {
        return value;
    }
}
