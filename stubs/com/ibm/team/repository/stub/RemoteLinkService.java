// Stand-in for the repository server: the link service, with the links and all their states kept in
// memory, and the link types read from a file at start.
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.internal.IRemoteLinkService;
import com.ibm.team.links.common.model.Link;
import com.ibm.team.links.common.model.LinkType;
import com.ibm.team.links.common.model.LinksFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IDtoReverseConverter;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * The stand-in's {@link IRemoteLinkService}. Each link keeps its states in the order they were saved
 * (the last one is current) and an archived flag; a deleted link is gone with its states.
 */
public class RemoteLinkService implements IRemoteLinkService {

    private static final class StoredLink {
        final List<Link> states = new ArrayList<>();
        boolean archived;

        Link current() {
            return states.get(states.size() - 1);
        }
    }

    private final StandInServer server;
    private final Map<String, LinkType> linkTypes = new LinkedHashMap<>();
    private final Map<UUID, StoredLink> links = new LinkedHashMap<>();
    private boolean autoArchiving;

    /** @param linkTypesFile the link type ids, see stubs/linktypes.txt */
    public RemoteLinkService(StandInServer server, Path linkTypesFile) throws IOException {
        this.server = server;
        // Each line that is not blank and does not start with # becomes one link type with a new
        // state id; a repeated id replaces the earlier type under that key.
        for (String line : Files.readAllLines(linkTypesFile)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            LinkType type = LinksFactory.eINSTANCE.createLinkType();
            type.setStateId(UUID.generate());
            type.setLinkTypeId(line);
            linkTypes.put(line, type);
        }
    }

    @Override
    public synchronized void saveAuditableLink(ILink link) throws TeamRepositoryException {
        // The stored state is a copy, so later changes to the caller's link never reach it.
        Link state = (Link) EcoreUtil.copy((EObject) link);
        LinkType type = typeOf(state);
        if (type == null)
            throw new TeamRepositoryException("Unknown link type: " + state.getLinkTypeId());
        if (state.getSourceRef() == null || state.getTargetRef() == null)
            throw new TeamRepositoryException("A link needs a source and a target.");
        StoredLink stored = links.computeIfAbsent(state.getItemId(), k -> new StoredLink());
        state.setLinkTypeId(type.getLinkTypeId());
        // In this stub, neither the passed state id nor its predecessor is checked against the
        // current state, so a save made from an older state still becomes current.
        state.setPredecessor(stored.states.isEmpty() ? null : stored.current().getStateHandle());
        state.setStateId(UUID.generate());
        state.setModified(new Date());
        state.setModifiedBy(server.getContributor(server.getCurrentUser()));
        stored.states.add(state);
    }

    @Override
    public synchronized void deleteAuditableLink(ILink link) {
        // With auto-archiving on, a delete only sets the archived flag and keeps every state; with
        // it off, the link and all its states are gone.
        if (autoArchiving)
            archiveAuditableLink(link);
        else
            links.remove(link.getItemId());
    }

    @Override
    public synchronized void archiveAuditableLink(ILink link) {
        StoredLink stored = links.get(link.getItemId());
        if (stored != null)
            stored.archived = true;
    }

    @Override
    public Object[] findRegisteredAuditableLinksByEndpoint(IReference endpoint) {
        return findRegisteredAuditableLinksByNamesByEndpoints(null, new IReference[] { endpoint });
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNameByEndpoint(String linkTypeId, IReference endpoint) {
        return findRegisteredAuditableLinksByNamesByEndpoints(new String[] { linkTypeId }, new IReference[] { endpoint });
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByEndpoint(String[] linkTypeIds, IReference endpoint) {
        return findRegisteredAuditableLinksByNamesByEndpoints(linkTypeIds, new IReference[] { endpoint });
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByEndpoints(String[] linkTypeIds, IReference[] endpoints) {
        return select(false, link -> in(link.getLinkTypeId(), linkTypeIds)
                && (in(link.getSourceRef(), endpoints) || in(link.getTargetRef(), endpoints)));
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByItemType(String[] linkTypeIds, IItemType itemType) {
        return select(false, link -> in(link.getLinkTypeId(), linkTypeIds)
                && (ofType(link.getSourceRef(), itemType) || ofType(link.getTargetRef(), itemType)));
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesBySourceItemType(String[] linkTypeIds, IItemType sourceItemType) {
        return findRegisteredAuditableLinks(linkTypeIds, false, null, sourceItemType, false, null, null, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByTargetItemType(String[] linkTypeIds, IItemType targetItemType) {
        return findRegisteredAuditableLinks(linkTypeIds, false, null, null, false, null, targetItemType, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinksBySource(IReference source) {
        return findRegisteredAuditableLinksBySourceByUriQryPrm(source, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinksByTarget(IReference target) {
        return findRegisteredAuditableLinksByNamesByTarget(null, target);
    }

    @Override
    public Object[] findRegisteredAuditableLinksBySourceByUriQryPrm(IReference source, boolean includeArchived) {
        return findRegisteredAuditableLinks(null, false, new IReference[] { source }, null, false, null, null, includeArchived);
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source) {
        return findRegisteredAuditableLinksByNamesBySources(linkTypeIds, new IReference[] { source });
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesBySources(String[] linkTypeIds, IReference[] sources) {
        return findRegisteredAuditableLinks(linkTypeIds, false, sources, null, false, null, null, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target) {
        return findRegisteredAuditableLinksByNamesByTargets(linkTypeIds, new IReference[] { target });
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNamesByTargets(String[] linkTypeIds, IReference[] targets) {
        return findRegisteredAuditableLinks(linkTypeIds, false, null, null, false, targets, null, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinks(String[] linkTypeIds, boolean includeKnownSourceArchived,
            IReference[] sources, IItemType sourceItemType, boolean includeKnownTargetArchived, IReference[] targets,
            IItemType targetItemType, boolean includeArchived) {
        // In this stub, the two known-archived flags are not kept per side: either one, when its
        // reference list is given, lets archived links through for every criterion.
        boolean archived = includeArchived || (includeKnownSourceArchived && sources != null)
                || (includeKnownTargetArchived && targets != null);
        return select(archived, link -> in(link.getLinkTypeId(), linkTypeIds)
                && in(link.getSourceRef(), sources) && ofType(link.getSourceRef(), sourceItemType)
                && in(link.getTargetRef(), targets) && ofType(link.getTargetRef(), targetItemType));
    }

    @Override
    public Object[] findRegisteredAuditableLinksByNames(String[] linkTypeIds) {
        return findRegisteredAuditableLinks(linkTypeIds, false, null, null, false, null, null, false);
    }

    @Override
    public Object[] findRegisteredAuditableLinksByReferences(IItemReference[] references) {
        // This matches a reference against the link's own item id, not an endpoint, and archived
        // links are left out.
        return select(false, link -> Arrays.stream(references)
                .anyMatch(reference -> reference.getReferencedItem().getItemId().equals(link.getItemId())));
    }

    @Override
    public synchronized ILink[] followRegisteredLinks(boolean forward, boolean backward, String[] linkTypeIds,
            IItemHandle[] startingItems) {
        Set<UUID> reached = new HashSet<>();
        Deque<UUID> toVisit = new ArrayDeque<>();
        for (IItemHandle item : startingItems) {
            if (reached.add(item.getItemId()))
                toVisit.add(item.getItemId());
        }
        Set<Link> followed = new LinkedHashSet<>();
        while (!toVisit.isEmpty()) {
            UUID itemId = toVisit.remove();
            for (StoredLink stored : links.values()) {
                Link link = stored.current();
                // Each link is followed at most once, and only from its current state; when both
                // its source and its target match, forward is taken if it is set.
                if (stored.archived || followed.contains(link) || !in(link.getLinkTypeId(), linkTypeIds))
                    continue;
                IReference next = forward && refersTo(link.getSourceRef(), itemId) ? link.getTargetRef()
                        : backward && refersTo(link.getTargetRef(), itemId) ? link.getSourceRef() : null;
                if (next == null)
                    continue;
                followed.add(link);
                // Only item references are walked further; a URI endpoint ends that path, yet the
                // link to it is still returned.
                if (next instanceof IItemReference) {
                    UUID nextId = ((IItemReference) next).getReferencedItem().getItemId();
                    if (reached.add(nextId))
                        toVisit.add(nextId);
                }
            }
        }
        return followed.toArray(new ILink[0]);
    }

    @Override
    public synchronized Object[] fetchRegisteredAllLinkStates(IReference reference) {
        List<ILink> result = new ArrayList<>();
        for (StoredLink stored : links.values()) {
            Link link = stored.current();
            // Matching uses the current state's endpoints and includes archived links; every state
            // of each match is returned, oldest first.
            if (same(link.getSourceRef(), reference) || same(link.getTargetRef(), reference))
                result.addAll(stored.states);
        }
        return result.toArray(new ILink[0]);
    }

    @Override
    public synchronized void setAutoLinkArchivingEnabled(boolean enabled) {
        autoArchiving = enabled;
    }

    @Override
    public synchronized boolean isAutoLinkArchivingEnabled() {
        return autoArchiving;
    }

    @Override
    public synchronized IDtoReverseConverter<ILinkType> getLinkType(ILink link) {
        return typeOf((Link) link);
    }

    @Override
    public synchronized IDtoReverseConverter<ILinkType> getLinkTypeById(String linkTypeId) {
        return linkTypes.get(linkTypeId);
    }

    /** The known type the link names by id or, failing that, by handle; null when there is none. */
    private LinkType typeOf(Link link) {
        if (link.getLinkTypeId() != null)
            return linkTypes.get(link.getLinkTypeId());
        if (link.getLinkType() == null)
            return null;
        for (LinkType type : linkTypes.values()) {
            if (type.getItemId().equals(link.getLinkType().getItemId()))
                return type;
        }
        return null;
    }

    /** The current states of the links that pass the test, archived ones only when asked for. */
    private synchronized ILink[] select(boolean includeArchived, Predicate<Link> test) {
        List<ILink> result = new ArrayList<>();
        for (StoredLink stored : links.values()) {
            if ((includeArchived || !stored.archived) && test.test(stored.current()))
                result.add(stored.current());
        }
        return result.toArray(new ILink[0]);
    }

    /** Whether the references name the same item (by item id) or the same URI. */
    private static boolean same(IReference a, IReference b) {
        if (a instanceof IItemReference && b instanceof IItemReference)
            return refersTo(a, ((IItemReference) b).getReferencedItem().getItemId());
        if (a instanceof IURIReference && b instanceof IURIReference)
            return ((IURIReference) a).getURI().equals(((IURIReference) b).getURI());
        return false;
    }

    private static boolean refersTo(IReference reference, UUID itemId) {
        return reference instanceof IItemReference
                && ((IItemReference) reference).getReferencedItem().getItemId().equals(itemId);
    }

    /** Whether the reference is one of the references; any reference is when there are none (null). */
    private static boolean in(IReference reference, IReference[] references) {
        return references == null || Arrays.stream(references).anyMatch(other -> same(reference, other));
    }

    private static boolean in(String linkTypeId, String[] linkTypeIds) {
        return linkTypeIds == null || Arrays.asList(linkTypeIds).contains(linkTypeId);
    }

    /** Whether the reference refers to an item of the type; any reference does when the type is null. */
    private static boolean ofType(IReference reference, IItemType itemType) {
        return itemType == null || (reference instanceof IItemReference
                && itemType.equals(((IItemReference) reference).getReferencedItem().getItemType()));
    }
}
