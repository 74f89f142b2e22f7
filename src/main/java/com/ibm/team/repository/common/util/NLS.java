package com.ibm.team.repository.common.util;

/**
 * Binds arguments into a message: each <code>{n}</code> is replaced by the text of argument n.
 * No other character is special.
 */
public final class NLS {

    /**
     * @return the message with {0} replaced by <code>binding</code>
     */
    public static String bind(String message, Object binding) {
        return format(message, new Object[] { binding });
    }

    /**
     * @return the message with {0} replaced by <code>binding</code> and {1}, {2}.. by the
     *         elements of <code>bindings</code>
     */
    public static String bind(String message, Object binding, Object... bindings) {
        // A null varargs array counts as no further arguments.
        int more = bindings == null ? 0 : bindings.length;
        Object[] all = new Object[1 + more];
        all[0] = binding;
        if (more > 0) {
            System.arraycopy(bindings, 0, all, 1, more);
        }
        return format(message, all);
    }

    private static String format(String message, Object[] args) {
        if (message == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(message.length() + 16);
        int length = message.length();
        int i = 0;
        while (i < length) {
            char c = message.charAt(i);
            int close = c == '{' ? message.indexOf('}', i + 1) : -1;
            // close > i + 1 skips "{}". With "{{0}", the first '{' is kept and {0} is still bound.
            if (close > i + 1) {
                String number = message.substring(i + 1, close);
                int index = parseIndex(number);
                // An index with no argument, e.g. {3} when there are two, is kept as written.
                if (index >= 0 && index < args.length) {
                    // A null argument is written as "null".
                    result.append(String.valueOf(args[index]));
                    i = close + 1;
                    continue;
                }
            }
            // Anything that is not a placeholder of a given argument is kept as written.
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static int parseIndex(String number) {
        // At most four digits, so parseInt cannot overflow; longer numbers and signs are kept as
        // text.
        if (number.length() > 4) {
            return -1;
        }
        for (int i = 0; i < number.length(); i++) {
            if (number.charAt(i) < '0' || number.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(number);
    }

    private NLS() {
        // static methods only
    }
}
