/*
 * Parses one JSON object from a reader into nested maps and lists by recursive descent. The Parser
 * reads one character ahead: peek looks at it, take consumes it and advances the offset used in
 * error messages. readValue chooses a reader by the first character of the value: readObject and
 * readArray call back into readValue for each member or element, while readString, readWord and
 * readNumber handle the leaves. parse accepts only an object, with nothing but whitespace around
 * it, and every failure surfaces as an IOException.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A JSON object. Its values are Strings, Longs or Doubles, Booleans, null, JSONObjects and
 * ArrayLists of these.
 */
public class JSONObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Reads one JSON object, which must be the whole text of the reader.
     *
     * @param reader the JSON text
     * @return the object
     * @throws IOException if the text cannot be read or is not a JSON object
     */
    public static JSONObject parse(Reader reader) throws IOException {
        Parser parser = new Parser(reader);
        parser.skipWhitespace();
        // Checking here rather than leaving it to readObject rejects a top-level array or scalar,
        // for example "[1]", before any of it is read.
        if (parser.peek() != '{') {
            throw parser.error("expected '{'"); //$NON-NLS-1$
        }
        JSONObject result = parser.readObject();
        parser.skipWhitespace();
        // -1 is the end of the stream, so "{} x" fails here and trailing whitespace alone is
        // accepted.
        if (parser.peek() != -1) {
            throw parser.error("unexpected text after the object"); //$NON-NLS-1$
        }
        return result;
    }

    private static class Parser {

        private final Reader reader;

        /** The next character, read ahead; -2 when none is read ahead yet. */
        private int next = -2;

        /**
         * Counts the characters consumed so far, never the end of the stream; an error raised
         * after a bad character was taken reports the offset just past it.
         */
        private int offset = 0;

        Parser(Reader reader) {
            this.reader = reader;
        }

        /**
         * The end of the stream (-1) stays cached like any other character, so repeated peeks at
         * the end do not read again.
         */
        int peek() throws IOException {
            if (next == -2) {
                next = reader.read();
            }
            return next;
        }

        int take() throws IOException {
            int c = peek();
            next = -2;
            if (c != -1) {
                offset++;
            }
            return c;
        }

        void expect(char c) throws IOException {
            if (take() != c) {
                throw error("expected '" + c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        IOException error(String message) {
            return new IOException("Invalid JSON at offset " + offset + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Only the four JSON whitespace characters are skipped; any other character stops the loop
         * and is left for the caller to judge.
         */
        void skipWhitespace() throws IOException {
            int c = peek();
            while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                take();
                c = peek();
            }
        }

        JSONObject readObject() throws IOException {
            expect('{');
            JSONObject object = new JSONObject();
            skipWhitespace();
            // The empty object is handled before the loop, which would otherwise demand a member
            // name and reject "{}".
            if (peek() == '}') {
                take();
                return object;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("expected a member name"); //$NON-NLS-1$
                }
                String name = readString();
                skipWhitespace();
                expect(':');
                // A repeated member name replaces the earlier value in the map, so the last one
                // wins.
                object.put(name, readValue());
                skipWhitespace();
                int c = take();
                if (c == '}') {
                    return object;
                }
                if (c != ',') {
                    throw error("expected ',' or '}'"); //$NON-NLS-1$
                }
            }
        }

        List<Object> readArray() throws IOException {
            expect('[');
            List<Object> array = new ArrayList<Object>();
            skipWhitespace();
            // As in readObject, "[]" must be caught here, since readValue would reject ']' as a
            // value.
            if (peek() == ']') {
                take();
                return array;
            }
            while (true) {
                array.add(readValue());
                skipWhitespace();
                int c = take();
                if (c == ']') {
                    return array;
                }
                if (c != ',') {
                    throw error("expected ',' or ']'"); //$NON-NLS-1$
                }
            }
        }

        Object readValue() throws IOException {
            skipWhitespace();
            int c = peek();
            switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            case 't':
                readWord("true"); //$NON-NLS-1$
                return Boolean.TRUE;
            case 'f':
                readWord("false"); //$NON-NLS-1$
                return Boolean.FALSE;
            case 'n':
                readWord("null"); //$NON-NLS-1$
                return null;
            default:
                // A number must start with '-' or a digit, so "+1" and ".5" are rejected here.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("expected a value"); //$NON-NLS-1$
            }
        }

        /**
         * Each character of the literal must follow, so "tru" or "nul" fail; what comes after the
         * literal is left for the caller to check.
         */
        void readWord(String word) throws IOException {
            for (int i = 0; i < word.length(); i++) {
                if (take() != word.charAt(i)) {
                    throw error("expected " + word); //$NON-NLS-1$
                }
            }
        }

        String readString() throws IOException {
            expect('"');
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = take();
                if (c == -1) {
                    throw error("unterminated string"); //$NON-NLS-1$
                }
                if (c == '"') {
                    return text.toString();
                }
                // Raw characters below 0x20 are refused; in JSON text they must be escaped, for
                // example as \n.
                if (c < 0x20) {
                    throw error("control character in string"); //$NON-NLS-1$
                }
                if (c != '\\') {
                    text.append((char) c);
                    continue;
                }
                // At the end of the stream e is -1 and falls to the default case, reporting a bad
                // escape.
                int e = take();
                switch (e) {
                case '"':
                case '\\':
                case '/':
                    text.append((char) e);
                    break;
                case 'b':
                    text.append('\b');
                    break;
                case 'f':
                    text.append('\f');
                    break;
                case 'n':
                    text.append('\n');
                    break;
                case 'r':
                    text.append('\r');
                    break;
                case 't':
                    text.append('\t');
                    break;
                case 'u':
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(take(), 16);
                        if (digit < 0) {
                            throw error("bad \\u escape"); //$NON-NLS-1$
                        }
                        code = code * 16 + digit;
                    }
                    text.append((char) code);
                    break;
                default:
                    throw error("bad escape"); //$NON-NLS-1$
                }
            }
        }

        Object readNumber() throws IOException {
            StringBuilder text = new StringBuilder();
            boolean integral = true;
            int c = peek();
            // The loop gathers any run of number characters loosely, so "1-2" or "1.2.3" are
            // collected whole and then refused by the pattern below.
            while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
                if (c == '.' || c == 'e' || c == 'E') {
                    integral = false;
                }
                text.append((char) take());
                c = peek();
            }
            String number = text.toString();
            // The pattern keeps the JSON grammar: no leading zero as in "01", digits after the
            // point, and digits in the exponent.
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) { //$NON-NLS-1$
                throw error("bad number " + number); //$NON-NLS-1$
            }
            // "42" becomes the Long 42; "12345678901234567890" overflows a long and falls through
            // to a Double; "1e2" is not integral and becomes the Double 100.0.
            if (integral) {
                try {
                    return Long.valueOf(number);
                } catch (NumberFormatException e) {
                    // too large for a long
                }
            }
            return Double.valueOf(number);
        }
    }
}
