package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * Details kept for a contributor or a contributor record in an item of their own.
 */
public interface IContributorDetails extends IAuditable, IContributorDetailsHandle {

    /**
     * The single instance of this item type, so it can be compared with ==.
     */
    public static final IItemType ITEM_TYPE = ItemType.forEClass(RepositoryPackage.eINSTANCE.getContributorDetails());
}
