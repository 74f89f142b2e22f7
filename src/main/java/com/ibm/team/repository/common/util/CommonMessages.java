package com.ibm.team.repository.common.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads strings from a caller's message bundle.
 */
public class CommonMessages {

    /**
     * @param caller a class whose class loader sees the bundle
     * @param bundleName the base name of the bundle, e.g. "a.b.messages"
     * @param key the key of the string
     * @return the string, or "!key!" when the bundle or the key is missing
     */
    public static String getString(Class<?> caller, String bundleName, String key) {
        try {
            // The caller's class loader is used, so a bundle that only the caller's module sees is
            // still found.
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), caller.getClassLoader());
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing string shows as "!key!" in the text instead of throwing, so it stays
            // visible without breaking the caller.
            return '!' + key + '!';
        }
    }

    private CommonMessages() {
        // static methods only
    }
}
