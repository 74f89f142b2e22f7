package com.ibm.team.links.client;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extends IEventSource so listeners can subscribe. ILinkEvent defines the saved, deleted and
 * archived event type strings for links.
 */
public interface ILinkManager extends IEventSource {
    
    /** Gets the IReferenceFactory that provides implementations of IReference and IItemReference. Those
     * implementation instances are used to represent the source and target of a link.
     * 
     * @return IreferenceFactory an IReferenceFactory 
     * @see com.ibm.team.links.common.IReference
     */
    IReferenceFactory referenceFactory();
    
    /** Creates a link of the given type between the given source and target references.
     * 
     * @return ILink the created link
     */
    ILink createLink(String linkType, IReference source, IReference target) throws TeamRepositoryException;
    
    /**
     * Like the three-argument createLink, but also takes an implementation type id for the target.
     * It sits between source and target, so the argument order differs from the shorter form.
     */
    ILink createLink(String linkType, IReference source, String targetImplTypeId, IReference target) throws TeamRepositoryException;
    
    /** Saves the provided link. If the provided link does not exist in the repository, it will
     * be created; otherwise, the repository state of the link will be synchronized with the client.
     * 
     * @param link  the link to save
     */
    void saveLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Saves a collection of links. If any of the provided links do not exist in the repository,
     * they will be created; the repository state of other links will be synchronized with the client.
     * 
     * @param links a collection of one or more ILink links to save
     */
    void saveLinks(Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException;

    /** Deletes the provided link, if it exists in the repository.
     * 
     * @param link  the link to delete
     */
    void deleteLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Deletes the provided collection of links. 
     * 
     * @param links a collection of one or more ILink links to delete
     */
    void deleteLinks(Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Archives the provided link, if it exists in the repository.
     * 
     * @param link  the link to archive
     */
    void archiveLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Archives the provided collection of links. 
     * 
     * @param links a collection of one or more ILink links to archive
     */
    void archiveLinks(Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Unlike saveLinks, this takes no monitor and declares no TeamRepositoryException.
     */
    void applySavedLinks(Collection<ILink> links);
    
    /**
     * Counterpart of applySavedLinks for deleted links. It takes no monitor and declares no
     * checked exception.
     */
    void applyDeletedLinks(Collection<ILink> links);
    
    /**
     * Counterpart of applySavedLinks for archived links. It takes no monitor and declares no
     * checked exception.
     */
    void applyArchivedLinks(Collection<ILink> links);

    /** Finds all links of the specified types.
     * 
     * @param linkTypeIds  a non-null Set of Link types to find
     * @return ILinkQueryPage an ILinkQueryPage containing all links of the specified types.
     */
    ILinkQueryPage findLinks(String[] linkTypeIds, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Find all links of any types with the specified source or target references.
     * 
     * @param sourceTargetRef  an IReference representing either the source or target of all links to be found
     * @return ILinkQueryPage an ILinkQueryPage containing all links with the specified reference as source or target
     */
    ILinkQueryPage findLinks(IReference sourceTargetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Find all links of the specified type with the provided reference as either the source or target.
     * 
     * @param linkTypeId  the ID of the link type to find
     * @param sourceTargetRef  an IReference representing either the source or target of all links to be found
     * @return ILinkQueryPage an ILinkQueryPage containing all links of the specified type having the specified reference as source or target
     */
    ILinkQueryPage findLinks(String linkTypeId, IReference sourceTargetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Find all links of all of the specified types having the specified reference either the source or target.
     * 
     * @param linkTypeIds  a non-null set of IDs of link types to find
     * @param sourceTargetRef  an IReference representing either the source or target of all links to be found
     * @return ILinkQueryPage an ILinkQueryPage containing all links of the specified types having the specified reference as source or target
     */
    ILinkQueryPage findLinks(String[] linkTypeIds, IReference sourceTargetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Find all links of all of the specified types where the reference collection contains the reference for either the source or target.
     * 
     * @param linkTypeIds  a non-null set of IDs of link types to find
     * @param sourceTargetRefs  a non-null array of IReference instances to use to find matching links
     * @return ILinkQueryPage an ILinkQueryPage containing all links of the specified types having at least one reference, however there is no guarantee
     * that reference which match will be on the same link when the supplied reference collection contains more than one element
     */
    ILinkQueryPage findLinks(String[] linkTypeIds, IReference[] sourceTargetRefs, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Filters by item type instead of by reference. The source-only and target-only forms are
     * findLinksBySourceItemType and findLinksByTargetItemType.
     */
    ILinkQueryPage findLinksByItemType(String[] linkTypes, IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Matches the reference only as a source, whereas findLinks(IReference, ...) matches it at
     * either end. This overload has no includeArchived flag.
     */
    ILinkQueryPage findLinksBySource(IReference sourceRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    // Find links by source, optionally including archived ones.
    ILinkQueryPage findLinksBySource(IReference sourceRef, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Single link type form. Use the String[] overload to match several types in one call.
     */
    ILinkQueryPage findLinksBySource(String linkType, IReference sourceRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Array form of the link type filter, with one source reference.
     */
    ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference sourceRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Takes several source references as well as several link types.
     */
    ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference[] sourceRefs, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Source-side filter by item type. The target-side counterpart is findLinksByTargetItemType.
     */
    ILinkQueryPage findLinksBySourceItemType(String[] linkTypes, IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Target-side counterpart of findLinksBySource(IReference, ...), with no includeArchived flag.
     */
    ILinkQueryPage findLinksByTarget(IReference targetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * includeArchived works as in the source-side overload with the same shape.
     */
    ILinkQueryPage findLinksByTarget(IReference targetRef, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Single link type form of the target query.
     */
    ILinkQueryPage findLinksByTarget(String linkType, IReference targetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Array form of the link type filter, with one target reference.
     */
    ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference targetRef, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Takes several target references as well as several link types.
     */
    ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference[] targetRefs, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Target-side filter by item type.
     */
    ILinkQueryPage findLinksByTargetItemType(String[] linkTypes, IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Takes IItemReference values instead of link type ids or endpoint references.
     */
    ILinkQueryPage findLinks(IItemReference[] links, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Combined query with three separate archive flags: one for the known sources, one for the
     * known targets and one overall. The booleans sit between arrays and item types, so a swapped
     * argument still compiles.
     */
    ILinkQueryPage findLinks(String[] linkTypes, boolean includeKnownSourceArchived, IReference[] knownSourceLinkRefs, IItemType sourceItemType, boolean includeKnownTargetArchived, IReference[] knownTargetLinkRefs, IItemType targetItemType, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException;

    /** Follows links, forward and/or backward, from or to the starting items of the specified link types.
     *
     * @param followForward  traverses forward
     * @param followBackward  traverses backward
     * @param linkTypeIds  an array of one or more link types to traverse
     * @param startingItems  the starting points
     * @return ILinkQueryPage an ILinkQueryPage with all links followed
     */
    ILinkQueryPage followLinks(boolean followForward, boolean followBackward, String[] linkTypeIds, IItemHandle[] startingItems, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /** Finds all link states for the provided reference.
     * 
     * @param ref the reference for which link states will be found
     * @return ILinkQueryPage an ILinkQueryPage containing all link states for the specified reference
     * @throws TeamRepositoryException
     */
    ILinkQueryPage findAllLinkStates(IReference ref, IProgressMonitor monitor) throws TeamRepositoryException;

    /** Enables or disables auto-archiving for the repository.  If auto-archiving is enabled,
     * then an attempt to delete a link will result in the link being archived. If auto-archiving
     * is disabled, then an attempt to delete a link will result in the link actually being deleted.
     * 
     * @param enabled set to 'true' to enable auto-archiving
     */
    void setAutoLinkArchivingEnabled(boolean enabled) throws TeamRepositoryException;
    
    /** Gets the repository-wide setting for auto-archiving of links. 
     * 
     * @return boolean enabled is 'true' when auto-archiving is enabled
     */
    boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException;

}
