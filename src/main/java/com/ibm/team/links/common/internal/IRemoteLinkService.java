package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IDtoReverseConverter;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The repository's link service. The queries answer the current states of the links they find,
 * archived links left out unless a flag asks for them. A null array or item type puts no
 * constraint on the links found.
 */
public interface IRemoteLinkService {

    /**
     * Stores a new state of the link, creating the link if it is new. A link of a type the
     * repository does not know is refused.
     */
    public void saveAuditableLink(ILink link) throws TeamRepositoryException;

    /**
     * Deletes the link if it exists; when auto-archiving is enabled it is archived instead.
     */
    public void deleteAuditableLink(ILink link) throws TeamRepositoryException;

    /**
     * Archives the link if it exists: it is then found only by the queries that ask for archived
     * links.
     */
    public void archiveAuditableLink(ILink link) throws TeamRepositoryException;

    /** Links with the reference as source or target. */
    public Object[] findRegisteredAuditableLinksByEndpoint(IReference endpoint) throws TeamRepositoryException;

    /**
     * Links of the one type with the reference as source or target. Like every query here, the
     * answer is an array of ILink, as BasicLinkQueryPage casts it.
     */
    public Object[] findRegisteredAuditableLinksByNameByEndpoint(String linkTypeId, IReference endpoint) throws TeamRepositoryException;

    /**
     * Links of any of the types with the reference at either end; a null array allows every type.
     */
    public Object[] findRegisteredAuditableLinksByNamesByEndpoint(String[] linkTypeIds, IReference endpoint) throws TeamRepositoryException;

    /** Links of the types with one of the references as source or target. */
    public Object[] findRegisteredAuditableLinksByNamesByEndpoints(String[] linkTypeIds, IReference[] endpoints) throws TeamRepositoryException;

    /** Links of the types with an item of the item type at either end. */
    public Object[] findRegisteredAuditableLinksByNamesByItemType(String[] linkTypeIds, IItemType itemType) throws TeamRepositoryException;

    /**
     * Like the item type query, but only the source end is matched against the item type.
     */
    public Object[] findRegisteredAuditableLinksByNamesBySourceItemType(String[] linkTypeIds, IItemType sourceItemType) throws TeamRepositoryException;

    /**
     * Like the item type query, but only the target end is matched against the item type.
     */
    public Object[] findRegisteredAuditableLinksByNamesByTargetItemType(String[] linkTypeIds, IItemType targetItemType) throws TeamRepositoryException;

    /**
     * Links with the reference as source; archived links are left out.
     */
    public Object[] findRegisteredAuditableLinksBySource(IReference source) throws TeamRepositoryException;

    /**
     * Links with the reference as target; archived links are left out.
     */
    public Object[] findRegisteredAuditableLinksByTarget(IReference target) throws TeamRepositoryException;

    /** Links with the reference as source, archived ones too when includeArchived. */
    public Object[] findRegisteredAuditableLinksBySourceByUriQryPrm(IReference source, boolean includeArchived) throws TeamRepositoryException;

    /**
     * Links of the types with the reference as source.
     */
    public Object[] findRegisteredAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException;

    /**
     * Links of the types with one of the references as source.
     */
    public Object[] findRegisteredAuditableLinksByNamesBySources(String[] linkTypeIds, IReference[] sources) throws TeamRepositoryException;

    /**
     * Links of the types with the reference as target.
     */
    public Object[] findRegisteredAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target) throws TeamRepositoryException;

    /**
     * Links of the types with one of the references as target.
     */
    public Object[] findRegisteredAuditableLinksByNamesByTargets(String[] linkTypeIds, IReference[] targets) throws TeamRepositoryException;

    /**
     * The general query. Archived links are found when includeArchived, when
     * includeKnownSourceArchived and sources are given, or when includeKnownTargetArchived and
     * targets are given.
     */
    public Object[] findRegisteredAuditableLinks(String[] linkTypeIds, boolean includeKnownSourceArchived, IReference[] sources,
            IItemType sourceItemType, boolean includeKnownTargetArchived, IReference[] targets, IItemType targetItemType,
            boolean includeArchived) throws TeamRepositoryException;

    /**
     * Links of the types, whatever their ends.
     */
    public Object[] findRegisteredAuditableLinksByNames(String[] linkTypeIds) throws TeamRepositoryException;

    /** The links the item references refer to. */
    public Object[] findRegisteredAuditableLinksByReferences(IItemReference[] links) throws TeamRepositoryException;

    /**
     * The links of the types reached from the starting items: forward from source to target,
     * backward from target to source, as far as item references lead.
     */
    public ILink[] followRegisteredLinks(boolean forward, boolean backward, String[] linkTypeIds, IItemHandle[] startingItems) throws TeamRepositoryException;

    /** Every stored state, archived ones included, of the links with the reference at either end. */
    public Object[] fetchRegisteredAllLinkStates(IReference reference) throws TeamRepositoryException;

    /**
     * Decides whether deleteAuditableLink deletes a link or archives it.
     */
    public void setAutoLinkArchivingEnabled(boolean enabled) throws TeamRepositoryException;

    public boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException;

    /** The type of the link, or null when the repository does not know it. */
    public IDtoReverseConverter<ILinkType> getLinkType(ILink link) throws TeamRepositoryException;

    /** The link type with this id, or null when the repository does not know it. */
    public IDtoReverseConverter<ILinkType> getLinkTypeById(String linkTypeId) throws TeamRepositoryException;
}
