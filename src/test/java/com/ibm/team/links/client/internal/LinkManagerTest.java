/*
 * Tests the client link manager against a test server: creating and saving links, querying and
 * following them, deleting and archiving them, and the link events a listener receives. The base
 * class starts the server, and then logIn, as its subclass @BeforeAll, logs in once and gets the
 * one ILinkManager that every test shares. Each test gives its links new contributor references
 * from newItem, so its queries by reference see only its own links. Each test registers an Events
 * listener before acting. It compares sets of link item ids, so order and repeats never matter.
 */
package com.ibm.team.links.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.links.client.ILinkEvent;
import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinkManagerTest extends StandInTestCase {

    /**
     * Two link type ids that the server accepts; the unknown-type test relies on them saving while
     * another id is refused.
     */
    static final String RELATED = "com.example.links.relatedTo";
    static final String DEPENDS = "com.example.links.dependsOn";

    static ITeamRepository repository;
    static ILinkManager links;

    @BeforeAll
    static void logIn() throws TeamRepositoryException {
        repository = login("ADMIN", "ADMIN");
        links = (ILinkManager) repository.getClientLibrary(ILinkManager.class);
    }

    /** Collects the link events of one type; counts down once per event. */
    static class Events implements IListener {
        final List<ILinkEvent> events = new ArrayList<ILinkEvent>();
        /**
         * Sized to the number of events a test expects; each event received counts it down once.
         */
        final CountDownLatch received;
        /**
         * The listener is registered here, so an Events must be made before the calls whose events
         * it waits for.
         */
        Events(String type, int expected) {
            received = new CountDownLatch(expected);
            links.addGenericListener(type, this);
        }
        /**
         * Synchronized because events is a plain ArrayList and await reads it under the same lock.
         */
        public synchronized void handleEvents(List list) {
            for (Object event : list) {
                events.add((ILinkEvent) event);
                received.countDown();
            }
        }
        Set<UUID> await() throws InterruptedException {
            // Fails the test unless the expected count arrives within 5 seconds; extra events are
            // still collected and show up in the returned set.
            assertTrue(received.await(5, TimeUnit.SECONDS));
            Set<UUID> ids = new HashSet<UUID>();
            synchronized (this) {
                for (ILinkEvent event : events)
                    ids.add(event.getLink().getItemId());
            }
            return ids;
        }
    }

    /** A reference to a contributor of its own, so that each test sees only its own links. */
    static IItemReference newItem() {
        return links.referenceFactory().createReferenceToItem(IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
    }

    /**
     * Only for item references; a URI reference fails the cast.
     */
    static IItemHandle item(IReference reference) {
        return ((IItemReference) reference).getReferencedItem();
    }

    static Set<UUID> ids(ILink... linkArray) {
        Set<UUID> ids = new HashSet<UUID>();
        for (ILink link : linkArray)
            ids.add(link.getItemId());
        return ids;
    }

    static Set<UUID> ids(ILinkQueryPage page) {
        return ids(page.getLinks().toArray(new ILink[0]));
    }

    /**
     * Creates a link and saves it at once, with no progress monitor.
     */
    static ILink saved(String type, IReference source, IReference target) throws TeamRepositoryException {
        ILink link = links.createLink(type, source, target);
        links.saveLink(link, null);
        return link;
    }

    @Test
    void createAndSaveLinksQueuesSaveEvents() throws Exception {
        // Three saved events are expected: one from saveLink and one for each of the two links in
        // the saveLinks batch.
        Events saved = new Events(ILinkEvent.LINK_SAVED_EVENT_TYPE, 3);
        IReference me = links.referenceFactory().createReferenceToItem(repository.loggedInContributor());
        IReference other = newItem();
        URI uri = URI.create("http://example.org/doc?page=2");
        ILink toItem = links.createLink(RELATED, me, other);
        ILink toUri = links.createLink(DEPENDS, other, links.referenceFactory().createReferenceFromURI(uri));
        ILink second = links.createLink(RELATED, other, me);
        links.saveLink(toItem, null);
        links.saveLinks(Arrays.asList(toUri, second), null);

        assertEquals(ids(toItem, toUri, second), saved.await());
        List<ILink> found = links.findLinksBySource(other, null).getLinks();
        assertEquals(ids(toUri, second), ids(found.toArray(new ILink[0])));
        ILink foundToUri = found.get(0);
        assertEquals(DEPENDS, foundToUri.getLinkTypeId());
        assertEquals(uri, ((IURIReference) foundToUri.getTargetRef()).getURI());
        assertEquals(item(other).getItemId(), item(foundToUri.getSourceRef()).getItemId());
        // A link read back from the server carries a state id.
        assertTrue(foundToUri.hasStateId());
    }

    @Test
    void findAndFollowLinks() throws Exception {
        IReference a = newItem(), b = newItem(), c = newItem();
        // The URN holds a fresh UUID, so only this test's link can target it.
        IReference uri = links.referenceFactory().createReferenceFromURI(URI.create("urn:x-" + UUID.generate().getUuidValue()));
        ILink ab = saved(RELATED, a, b), bc = saved(RELATED, b, c), au = saved(DEPENDS, a, uri);
        // Saving ab again adds a second state, which findAllLinkStates counts below, while every
        // query still returns its one item id.
        links.saveLink(ab, null);

        assertEquals(ids(ab, au), ids(links.findLinksBySource(a, null)));
        assertEquals(ids(au), ids(links.findLinksBySource(DEPENDS, a, null)));
        // Of sources a and c, only a is the source of a RELATED link, so only ab comes back.
        assertEquals(ids(ab), ids(links.findLinksBySource(new String[] { RELATED }, new IReference[] { a, c }, null)));
        assertEquals(ids(ab), ids(links.findLinksByTarget(b, null)));
        assertEquals(ids(au), ids(links.findLinksByTarget(new String[] { DEPENDS }, uri, null)));
        // Matches either end: b is the target of ab and the source of bc.
        assertEquals(ids(ab, bc), ids(links.findLinks(b, null)));
        assertEquals(ids(bc), ids(links.findLinks(RELATED, c, null)));
        assertEquals(ids(ab, bc, au), ids(links.findLinks(new String[] { RELATED, DEPENDS }, new IReference[] { a, c }, null)));

        // A query by type alone sees links from every test, so the test only checks containment
        // and that au's type is left out.
        Set<UUID> relatedByType = ids(links.findLinks(new String[] { RELATED }, null));
        assertTrue(relatedByType.containsAll(ids(ab, bc)) && !relatedByType.contains(au.getItemId()));
        assertTrue(ids(links.findLinksByItemType(new String[] { DEPENDS }, IContributor.ITEM_TYPE, null)).contains(au.getItemId()));
        assertTrue(ids(links.findLinksBySourceItemType(new String[] { DEPENDS }, IContributor.ITEM_TYPE, null)).contains(au.getItemId()));
        // au's target is a URI, not a contributor item, so a target item type query leaves it out.
        assertFalse(ids(links.findLinksByTargetItemType(new String[] { DEPENDS }, IContributor.ITEM_TYPE, null)).contains(au.getItemId()));
        // With source a and the contributor item type, the test expects ab but not au, whose
        // target is a URI.
        assertEquals(ids(ab), ids(links.findLinks(null, false, new IReference[] { a }, null, false, null, IContributor.ITEM_TYPE, false, null)));
        // A reference to the link bc itself, taken as an item, finds bc.
        assertEquals(ids(bc), ids(links.findLinks(new IItemReference[] { links.referenceFactory().createReferenceToItem(bc) }, null)));

        List<ILink> states = links.findAllLinkStates(b, null).getLinks();
        assertEquals(3, states.size(), "two states of ab, one of bc");

        assertEquals(ids(ab, bc), ids(links.followLinks(true, false, new String[] { RELATED }, new IItemHandle[] { item(a) }, null)));
        // The same chain followed backward from c.
        assertEquals(ids(ab, bc), ids(links.followLinks(false, true, new String[] { RELATED }, new IItemHandle[] { item(c) }, null)));
        assertEquals(ids(bc), ids(links.followLinks(true, false, new String[] { RELATED }, new IItemHandle[] { item(b) }, null)));
    }

    @Test
    void deleteAndArchiveLinks() throws Exception {
        // d3 is expected among the deleted events even though auto-archiving is on when it is
        // deleted; only a1 and a2 give archived events.
        Events deleted = new Events(ILinkEvent.LINK_DELETED_EVENT_TYPE, 3);
        Events archived = new Events(ILinkEvent.LINK_ARCHIVED_EVENT_TYPE, 2);
        IReference source = newItem(), target = newItem();
        ILink d1 = saved(RELATED, source, target), d2 = saved(RELATED, source, target), d3 = saved(RELATED, source, target);
        ILink a1 = saved(RELATED, source, target), a2 = saved(RELATED, source, target), kept = saved(RELATED, source, target);

        links.deleteLink(d1, null);
        links.deleteLinks(Arrays.asList(d2), null);
        links.archiveLink(a1, null);
        links.archiveLinks(Arrays.asList(a2), null);
        // Off by default; the finally block turns it off again so the other tests keep that
        // default.
        assertFalse(links.isAutoLinkArchivingEnabled());
        links.setAutoLinkArchivingEnabled(true);
        try {
            assertTrue(links.isAutoLinkArchivingEnabled());
            // With auto-archiving on, d3 stays as an archived link: queries that include archived
            // links return it below, while queries without them do not.
            links.deleteLink(d3, null);
        } finally {
            links.setAutoLinkArchivingEnabled(false);
        }

        assertEquals(ids(d1, d2, d3), deleted.await());
        assertEquals(ids(a1, a2), archived.await());
        // Plain queries return neither deleted nor archived links, so only kept is left.
        assertEquals(ids(kept), ids(links.findLinksBySource(source, null)));
        assertEquals(ids(kept), ids(links.findLinks(target, null)));
        // The true flag adds archived links (a1, a2 and the auto-archived d3); d1 and d2 are gone
        // in every query.
        assertEquals(ids(kept, a1, a2, d3), ids(links.findLinksBySource(source, true, null)));
        assertEquals(ids(kept, a1, a2, d3), ids(links.findLinksByTarget(target, true, null)));
        assertEquals(ids(kept), ids(links.findLinksByTarget(target, false, null)));
        assertEquals(ids(kept, a1, a2, d3), ids(links.findLinks(null, true, new IReference[] { source }, null, false, null, null, false, null)));
        // With the second flag false, setting the fifth flag does not bring back the archived
        // links of this source query.
        assertEquals(ids(kept), ids(links.findLinks(null, false, new IReference[] { source }, null, true, null, null, false, null)));
        assertEquals(ids(kept, a1, a2, d3), ids(links.findAllLinkStates(source, null)));
    }

    @Test
    void applyQueuesEventsWithoutServerCall() throws Exception {
        Events saved = new Events(ILinkEvent.LINK_SAVED_EVENT_TYPE, 1);
        Events deleted = new Events(ILinkEvent.LINK_DELETED_EVENT_TYPE, 1);
        Events archived = new Events(ILinkEvent.LINK_ARCHIVED_EVENT_TYPE, 1);
        IReference source = newItem();
        ILink link = links.createLink(RELATED, source, newItem());
        // The apply methods only queue events for listeners; the query at the end finds nothing,
        // even with archived links included, so nothing was stored.
        links.applySavedLinks(Arrays.asList(link));
        links.applyDeletedLinks(Arrays.asList(link));
        links.applyArchivedLinks(Arrays.asList(link));
        assertEquals(ids(link), saved.await());
        assertEquals(ids(link), deleted.await());
        assertEquals(ids(link), archived.await());
        assertTrue(links.findLinksBySource(source, true, null).getLinks().isEmpty());
    }

    @Test
    void unknownLinkTypeIsCreatedButRefusedAtSaveAndQueuesNoEvent() throws Exception {
        Events saved = new Events(ILinkEvent.LINK_SAVED_EVENT_TYPE, 1);
        IReference source = newItem();
        // createLink takes an unknown type id without complaint; only saving refuses it.
        ILink unknown = links.createLink("com.example.links.noSuchType", source, newItem());
        assertEquals("com.example.links.noSuchType", unknown.getLinkTypeId());
        // The target impl type id comes back null for the unknown type but is kept for RELATED on
        // the next line.
        assertEquals(null, links.createLink("com.example.links.noSuchType", source, "impl", newItem()).getTargetImplTypeId());
        assertEquals("impl", links.createLink(RELATED, source, "impl", newItem()).getTargetImplTypeId());
        assertThrows(TeamRepositoryException.class, () -> links.saveLink(unknown, null));
        ILink known = links.createLink(RELATED, source, newItem());
        // known comes before unknown in the batch; the assertion below expects known to be stored
        // even though the call throws.
        assertThrows(TeamRepositoryException.class, () -> links.saveLinks(Arrays.asList(known, unknown), null));
        assertEquals(ids(known), ids(links.findLinksBySource(source, null)), "the links before the refused one are stored");
        ILink last = saved(DEPENDS, source, newItem());
        // The only saved event is the one for last: neither the refused single save nor the batch
        // that stored known queued one, which the size check confirms.
        assertEquals(ids(last), saved.await(), "no event for a refused save or batch");
        assertEquals(1, saved.events.size());
        assertThrows(IllegalArgumentException.class, () -> links.createLink(RELATED, source, null));
    }
}
