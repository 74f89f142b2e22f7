package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.model.Link;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;

/**
 * Makes new links, and saves, deletes or archives collections of links one by one through the
 * link service. A new link is a working copy with a new item id; the link service checks its type
 * when it is saved.
 */
public class AuditableLinkUtils {

    /**
     * The class keeps no state, so one shared instance serves every caller.
     */
    public static final AuditableLinkUtils INSTANCE = new AuditableLinkUtils();

    private AuditableLinkUtils() {
    }

    /**
     * The link keeps only the type's id, not the type object; a null type throws before the ends
     * are checked.
     */
    public ILink createLink(ILinkType linkType, IReference source, IReference target) throws TeamRepositoryException {
        if (linkType == null) {
            throw new IllegalArgumentException("A link needs a link type"); //$NON-NLS-1$
        }
        return createLink(linkType.getLinkTypeId(), source, target);
    }

    /**
     * The link names its type by the handle; the link service resolves it when the link is saved.
     */
    public ILink createLink(ILinkTypeHandle linkTypeHandle, IReference source, IReference target) throws TeamRepositoryException {
        if (linkTypeHandle == null) {
            throw new IllegalArgumentException("A link needs a link type"); //$NON-NLS-1$
        }
        Link link = newLink(source, target);
        link.setLinkType(linkTypeHandle);
        return link;
    }

    /**
     * Any non-null id is accepted here; the link service checks that the type exists only when the
     * link is saved.
     */
    public ILink createLink(String linkTypeId, IReference source, IReference target) throws TeamRepositoryException {
        if (linkTypeId == null) {
            throw new IllegalArgumentException("A link needs a link type"); //$NON-NLS-1$
        }
        Link link = newLink(source, target);
        link.setLinkTypeId(linkTypeId);
        return link;
    }

    /**
     * Like the three-argument form; the link also records the target's implementation type id.
     */
    public ILink createLink(ILinkType linkType, IReference source, String targetImplTypeId, IReference target) throws TeamRepositoryException {
        // The cast holds because newLink always makes a Link; the implementation type id is stored
        // as given, null included.
        Link link = (Link) createLink(linkType, source, target);
        link.setTargetImplTypeId(targetImplTypeId);
        return link;
    }

    /**
     * Both ends are checked before the item is made, so a refused call creates nothing.
     */
    private Link newLink(IReference source, IReference target) {
        if (source == null || target == null) {
            throw new IllegalArgumentException("A link needs a source and a target"); //$NON-NLS-1$
        }
        // The item type makes a new working copy with a fresh item id.
        Link link = (Link) ILink.ITEM_TYPE.createItem();
        link.setSourceRef(source);
        link.setTargetRef(target);
        return link;
    }

    /**
     * Saves the links in the collection's order; the first failure stops it.
     */
    public void saveLinks(Collection<ILink> links, IRemoteLinkService service) throws TeamRepositoryException {
        // Links saved before a failure stay saved; nothing is undone.
        for (ILink link : links) {
            service.saveAuditableLink(link);
        }
    }

    /**
     * Deletes the links in the collection's order; the first failure stops it.
     */
    public void deleteLinks(Collection<ILink> links, IRemoteLinkService service) throws TeamRepositoryException {
        for (ILink link : links) {
            service.deleteAuditableLink(link);
        }
    }

    /**
     * Archives the links in the collection's order; the first failure stops it.
     */
    public void archiveLinks(Collection<ILink> links, IRemoteLinkService service) throws TeamRepositoryException {
        for (ILink link : links) {
            service.archiveAuditableLink(link);
        }
    }
}
