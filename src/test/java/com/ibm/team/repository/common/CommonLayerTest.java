/*
 * Exercises pieces of the common layer directly, without a server. Each test feeds a value through
 * one conversion and back, or into a parser, then checks the result and the exception raised for
 * bad input. The conversions are message templates through NLS.bind, JSON text through
 * JSONObject.parse, ids and locations through their text forms, byte streams through
 * VerifyConvertToCRLFInputStream and items through TeamServiceMarshaller.write and read.
 */
package com.ibm.team.repository.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.VerifyConvertToCRLFInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the common layer that the client's jobs rest on: message binding, the version
 * check's JSON, ids, locations, the delimiter conversion of stored text and the wire format.
 */
class CommonLayerTest {

    @Test
    void bindsMessagesAndParsesTheVersionCheckAnswer() throws Exception {
        // An Object[] after the first argument is spread into the following placeholders: "a"
        // fills {0}, "b" and "c" fill {1} and {2}, and {3}, with no value, stays in the text as
        // written.
        assertEquals("a-b-c {3}", NLS.bind("{0}-{1}-{2} {3}", "a", new Object[] { "b", "c" }));
        // The apostrophe comes through unchanged, unlike java.text.MessageFormat, where a single
        // quote starts a quoted section.
        assertEquals("it's 5", NLS.bind("it's {0}", 5));

        JSONObject json = JSONObject.parse(new StringReader(
                "{\"compatible\":false, \"message\":\"say \\\"no\\\"\\u0021\", \"n\":-3, \"a\":[1.5,{\"b\":null}]}"));
        assertEquals(Boolean.FALSE, json.get("compatible"));
        assertEquals("say \"no\"!", json.get("message"));
        assertEquals(Long.valueOf(-3), json.get("n"));
        assertEquals(1.5, ((List) json.get("a")).get(0));
        // A missing value and an unclosed object both raise IOException rather than yielding a
        // partial object.
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"compatible\":}")));
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"compatible\":true")));
    }

    @Test
    void idsAndLocationsComeBackFromTheirText() {
        UUID id = UUID.generate();
        // getUuidValue's text parses back to an equal UUID.
        assertEquals(id, UUID.valueOf(id.getUuidValue()));
        assertThrows(IllegalArgumentException.class, () -> UUID.valueOf("not an id"));

        UUID state = UUID.generate();
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id, state);
        // The repository URI goes in without a trailing slash; the parsed location's getRepoUri
        // has one.
        Location location = Location.stateLocation(handle, "http://host:9/ctx");
        Location parsed = Location.location(URI.create(location.toString()));
        assertEquals("http://host:9/ctx/", parsed.getRepoUri());
        assertEquals(id, parsed.getItemHandle().getItemId());
        assertEquals(state, parsed.getItemHandle().getStateId());
        assertSame(IContributor.ITEM_TYPE, parsed.getItemHandle().getItemType());
        // The relative form parses back to the same relative form.
        assertEquals(location.toRelativeUri(), Location.location(location.toRelativeUri()).toRelativeUri());
        // For j_security_check the repository URI comes back empty, and a service path gives no
        // item handle.
        assertEquals("", Location.location(URI.create("http://host:9/ctx/j_security_check")).getRepoUri());
        assertNull(Location.location(URI.create("http://host:9/ctx/service/a.B/x")).getItemHandle());
    }

    /** Hands out one byte a read, so that a CR and its LF arrive in different reads. */
    static InputStream trickle(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at one byte, so the two UTF-8 bytes of the accented letter
                // and the CR LF pair are split across reads.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    void convertsDelimitersAcrossReadsAndRefusesBadBytes() throws Exception {
        VerifyConvertToCRLFInputStream converter = new VerifyConvertToCRLFInputStream(
                trickle("a\r\nb\rc\nd\u00e9".getBytes(StandardCharsets.UTF_8)), "UTF-8");
        StringWriter text = new StringWriter();
        converter.transferTo(text);
        // The CR LF pair stays as it is, the lone CR after b and the lone LF after c each become
        // CR LF, and all three count as delimiters.
        assertEquals("a\r\nb\r\nc\r\nd\u00e9", text.toString());
        assertEquals(3, converter.getLineDelimiterCount());

        // 0xff never occurs in UTF-8, so decoding fails during the transfer, not at construction.
        Reader bad = new VerifyConvertToCRLFInputStream(new ByteArrayInputStream(new byte[] { 'a', (byte) 0xff }), "UTF-8");
        assertThrows(IOException.class, () -> bad.transferTo(new StringWriter()));
        // An unknown charset name fails already at construction.
        assertThrows(java.io.UnsupportedEncodingException.class,
                () -> new VerifyConvertToCRLFInputStream(new ByteArrayInputStream(new byte[0]), "no-such-charset"));
    }

    @Test
    void carriesItemsAndExceptionsOverTheWire() throws Exception {
        Contributor contributor = RepositoryFactory.eINSTANCE.createContributor();
        contributor.setItemId(UUID.generate());
        contributor.setStateId(UUID.generate());
        contributor.setUserId("alice");
        // Origins are set on both the item and the exception to show that they are not carried
        // over.
        contributor.setOrigin("a repository");
        ItemNotFoundException failure = new ItemNotFoundException("gone");
        failure.setOrigin(this);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TeamServiceMarshaller.write(out, List.of(contributor, contributor), failure);
        // 2 is the number of values read back: the item list and the exception, in the order
        // written.
        Object[] read = TeamServiceMarshaller.read(new ByteArrayInputStream(out.toByteArray()), 2);

        List items = (List) read[0];
        assertTrue(items.get(0) instanceof Contributor);
        // The contributor written twice comes back as one instance, so shared references survive
        // the round trip.
        assertSame(items.get(0), items.get(1));
        Contributor copy = (Contributor) items.get(0);
        assertEquals(contributor.getItemId(), copy.getItemId());
        assertEquals("alice", copy.getUserId());
        assertNull(copy.getOrigin());
        ItemNotFoundException readFailure = (ItemNotFoundException) read[1];
        assertEquals("gone", readFailure.getMessage());
        assertNull(readFailure.getOrigin());
    }
}
