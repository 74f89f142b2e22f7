/*
 * Tests the content manager's store and retrieve calls against the test server: raw bytes,
 * strings, line-delimiter conversion, charset conversion to UTF-8, known size and hash, stream
 * providers, and byte comparison. Every stored content is read back through both retrieveContent
 * and retrieveContentStream, which must agree. Checksums are matched against a SHA-1 hex string
 * computed here. The last test sets a system property before logging in, so it gets a repository
 * that stores content through the REST service.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerInputStreamProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentManagerTest extends StandInTestCase {

    /**
     * A system property the last test sets before making a repository and clears right after.
     */
    private static final String USE_CONTENT_REST = "com.ibm.team.repository.client.internal.useContentRest";

    private static IContentManager contents;

    @BeforeAll
    static void logIn() throws Exception {
        contents = login("alice", "alice-pw").contentManager();
    }

    /**
     * Seeded with the length, so the same length always gives the same bytes.
     */
    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * Lowercase two-digit hex per byte, the form getChecksum is compared against.
     */
    static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static byte[] retrieve(IContentManager manager, IContent content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.retrieveContent(content, out, null);
        // Reads the content a second time as a stream and fails unless both ways return the same
        // bytes.
        try (InputStream in = manager.retrieveContentStream(content, null)) {
            assertArrayEquals(out.toByteArray(), in.readAllBytes());
        }
        return out.toByteArray();
    }

    static String text(InputStream in) throws IOException {
        // Java 9 try-with-resources on an existing variable closes the stream after reading.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Small content stays in memory, larger content is spooled to a temporary file first. */
    @Test
    void storesBytesAndRetrievesThem() throws Exception {
        // One length for each storage path that the test's comment describes.
        for (int length : new int[] { 1000, 100_000 }) {
            byte[] bytes = randomBytes(length);
            IContent content = contents.storeContent("application/octet-stream", null, new ByteArrayInputStream(bytes), null);
            assertEquals(length, content.getRawLength());
            assertEquals(sha1(bytes), ((Content) content).getChecksum());
            assertArrayEquals(bytes, retrieve(contents, content));
        }
    }

    @Test
    void storesAStringAndGetsTheTextBack() throws Exception {
        IContent content = contents.storeContent("text/plain", "h\u00e9llo \u2713 \ud83d\ude00", null);
        assertEquals("UTF-8", content.getCharacterEncoding());
        assertEquals("h\u00e9llo \u2713 \ud83d\ude00", text(contents.retrieveContentStream(content, null)));
    }

    @Test
    void convertsLineDelimiters() throws Exception {
        String mixed = "a\r\nb\rc\nd\r";
        // The mixed input has four delimiters (CRLF, CR, LF, CR); each case gives the expected
        // text after conversion.
        String[][] cases = { { "LINE_DELIMITER_LF", "a\nb\nc\nd\n" }, { "LINE_DELIMITER_CRLF", "a\r\nb\r\nc\r\nd\r\n" },
                { "LINE_DELIMITER_CR", "a\rb\rc\rd\r" }, { "LINE_DELIMITER_NONE", mixed } };
        for (String[] c : cases) {
            IContent content = contents.storeContent("text/plain", "UTF-8", LineDelimiter.valueOf(c[0]),
                    new ByteArrayInputStream(mixed.getBytes(StandardCharsets.UTF_8)), null, null);
            assertEquals(c[1], new String(retrieve(contents, content), StandardCharsets.UTF_8), c[0]);
            // The raw length is the converted length, e.g. 8 chars for LF ("a\nb\nc\nd\n") and 12
            // for CRLF.
            assertEquals(c[1].length(), content.getRawLength());
            // NONE keeps the bytes unchanged and counts no delimiters; every other case counts the
            // four.
            assertEquals(c[0].equals("LINE_DELIMITER_NONE") ? 0 : 4, ((Content) content).getLineDelimiterCount());
        }
        // PLATFORM travels as LF and comes back with the delimiter of the platform that reads it
        IContent platform = contents.storeContent("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_PLATFORM,
                new ByteArrayInputStream(mixed.getBytes(StandardCharsets.UTF_8)), null, null);
        assertEquals(LineDelimiter.LINE_DELIMITER_PLATFORM, platform.getLineDelimiter());
        String separator = System.getProperty("line.separator");
        try {
            System.setProperty("line.separator", "\r\n");
            // With a CRLF separator the stored LF has to be converted on retrieval, so this
            // returns true.
            assertTrue(contents.convertDelimitersDuringRetrieval(platform));
            assertEquals("a\r\nb\r\nc\r\nd\r\n", text(contents.retrieveContentStream(platform, null)));
            System.setProperty("line.separator", "\n");
            // With an LF separator the stored form already matches, so no conversion is needed.
            assertFalse(contents.convertDelimitersDuringRetrieval(platform));
            assertEquals("a\nb\nc\nd\n", text(contents.retrieveContentStream(platform, null)));
        } finally {
            // Puts back the separator read before the try, so the later tests see the JVM's own
            // value.
            System.setProperty("line.separator", separator);
        }
        // any delimiter on retrieval, and a text of another charset stored as UTF-8
        assertEquals("a\rb\rc\rd\r", text(contents.retrieveContentStream(platform, "UTF-8", LineDelimiter.LINE_DELIMITER_CR, null)));
        // The text is given as ISO-8859-1 and the test expects it stored as UTF-8, with "\r\n"
        // turned into "\n".
        IContent latin = contents.storeText("text/plain", "ISO-8859-1", LineDelimiter.LINE_DELIMITER_LF,
                new ByteArrayInputStream("caf\u00e9\r\n".getBytes(StandardCharsets.ISO_8859_1)), null, null);
        assertEquals("UTF-8", latin.getCharacterEncoding());
        assertEquals("caf\u00e9\n", text(contents.retrieveContentStream(latin, null)));
    }

    @Test
    void refusesWhatCannotBeStored() throws Exception {
        // An array, so the anonymous stream can set the flag that the lambda-free check below
        // reads.
        boolean[] closed = { false };
        InputStream stream = new ByteArrayInputStream(new byte[] { 'x' }) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The same four-argument call that stores application/octet-stream with a null second
        // argument is refused for text/plain.
        assertThrows(IllegalArgumentException.class, () -> contents.storeContent("text/plain", null, stream, null));
        // The stream is closed even though the call was refused.
        assertTrue(closed[0]);
        // bytes that are not UTF-8 cannot be converted
        assertThrows(TeamRepositoryException.class, () -> contents.storeContent("text/plain", "UTF-8",
                LineDelimiter.LINE_DELIMITER_LF, new ByteArrayInputStream(new byte[] { 'a', (byte) 0xff, '\n' }), null, null));
    }

    @Test
    void storesWithKnownSizeAndHash() throws Exception {
        byte[] bytes = randomBytes(5000);
        // The size and hash given in advance match the bytes, so the store succeeds and keeps that
        // checksum.
        IContent content = contents.storeContent("application/octet-stream", null, LineDelimiter.LINE_DELIMITER_NONE,
                new ByteArrayInputStream(bytes), bytes.length, null, new HashCode(sha1(bytes)), null);
        assertEquals(sha1(bytes), ((Content) content).getChecksum());
        assertArrayEquals(bytes, retrieve(contents, content));
        // the server's refusal of a wrong hash reaches the caller
        assertThrows(TeamRepositoryException.class, () -> contents.storeContent("application/octet-stream", null,
                LineDelimiter.LINE_DELIMITER_NONE, new ByteArrayInputStream(bytes), bytes.length, null, new HashCode(sha1(new byte[1])), null));
    }

    /** Content too large for the buffer is read a second time from the provider and converted again. */
    @Test
    void storesFromAStreamProvider() throws Exception {
        // 5000 lines "line i\r\n" come to 53,890 bytes; with LF they convert to 48,890 chars, the
        // raw length checked below.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 5000; i++)
            lines.append("line ").append(i).append("\r\n");
        byte[] bytes = lines.toString().getBytes(StandardCharsets.UTF_8);
        int[] calls = { 0 };
        IContentManagerInputStreamProvider provider = new IContentManagerInputStreamProvider() {
            public InputStream getInputStream(int flags) {
                calls[0]++;
                return new ByteArrayInputStream(bytes);
            }
            public InputStream wrapInputStream(InputStream in) {
                return in;
            }
        };
        IContent content = contents.storeContent("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_LF, provider, null, null);
        // The provider is asked twice: the content is read once and then converted again from a
        // new stream.
        assertEquals(2, calls[0]);
        String expected = lines.toString().replace("\r\n", "\n");
        // All ASCII, so the char count equals the stored byte length.
        assertEquals(expected.length(), content.getRawLength());
        assertEquals(5000, ((Content) content).getLineDelimiterCount());
        assertEquals(sha1(expected.getBytes(StandardCharsets.UTF_8)), ((Content) content).getChecksum());
        assertEquals(expected, text(contents.retrieveContentStream(content, null)));
    }

    @Test
    void comparesContentBytes() throws Exception {
        // Stored separately; the comparison looks at the bytes, not the content ids.
        IContent one = contents.storeContent("text/plain", "same bytes", null);
        IContent two = contents.storeContent("text/plain", "same bytes", null);
        IContent other = contents.storeContent("text/plain", "other bytes", null);
        assertTrue(contents.areContentBytesIdentical(one, two, null));
        assertFalse(contents.areContentBytesIdentical(one, other, null));
    }

    /** The switch is read when the repository is made, so this uses a repository of its own. */
    @Test
    void storesAndRetrievesThroughTheRestService() throws Exception {
        ITeamRepository restRepository;
        // The repository reads the switch when it is made, so it must be set before login.
        System.setProperty(USE_CONTENT_REST, "true");
        try {
            restRepository = login("bob", "bob-pw");
        } finally {
            // Cleared in finally, so later logins, even after a failed one, use the default path.
            System.clearProperty(USE_CONTENT_REST);
        }
        IContentManager rest = restRepository.contentManager();
        // 70,000 random bytes, stored and read back through the REST path.
        byte[] bytes = randomBytes(70_000);
        IContent content = rest.storeContent("application/octet-stream", null, new ByteArrayInputStream(bytes), null);
        assertNotNull(content.getContentId());
        assertEquals(sha1(bytes), ((Content) content).getChecksum());
        assertArrayEquals(bytes, retrieve(rest, content));
        // CRLF conversion also applies on this path: "x\ny" comes back as "x\r\ny".
        IContent text = rest.storeContent("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_CRLF,
                new ByteArrayInputStream("x\ny".getBytes(StandardCharsets.UTF_8)), null, null);
        assertEquals("x\r\ny", text(rest.retrieveContentStream(text, null)));
        assertThrows(TeamRepositoryException.class, () -> rest.storeContent("application/octet-stream", null,
                LineDelimiter.LINE_DELIMITER_NONE, new ByteArrayInputStream(bytes), bytes.length, null, new HashCode(sha1(new byte[1])), null));
        // Logs out this test's own repository; the class's shared repository stays logged in.
        restRepository.logout();
    }
}
