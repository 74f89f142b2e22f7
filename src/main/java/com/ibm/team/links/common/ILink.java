package com.ibm.team.links.common;

import com.ibm.team.links.common.model.LinksPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/**
 * A link item: a typed connection from a source reference to a target reference. Every save makes
 * a new state of the link.
 */
public interface ILink extends IAuditable, ILinkHandle {

    /** The item type of links; using it registers the links model. */
    public static final IItemType ITEM_TYPE = ItemType.forEClass(LinksPackage.eINSTANCE.getLink());

    /**
     * @return the id of the link's type, or null when the link was created from a type handle and
     *         has not been saved yet
     */
    public String getLinkTypeId();

    /**
     * The end the link goes from; never null for a link made by AuditableLinkUtils.
     */
    public IReference getSourceRef();

    /**
     * The end the link goes to; never null for a link made by AuditableLinkUtils.
     */
    public IReference getTargetRef();

    /**
     * @return the implementation type id given for the target when the link was created, or null
     */
    public String getTargetImplTypeId();
}
