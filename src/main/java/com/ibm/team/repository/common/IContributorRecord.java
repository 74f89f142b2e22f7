package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.List;

/**
 * A contributor record: one person, known by the identities (contributor item ids) it lists.
 */
public interface IContributorRecord extends IAuditable, IContributorRecordHandle {

    /**
     * The single instance of this item type. Item types compare by identity, so == works.
     */
    public static final IItemType ITEM_TYPE = ItemType.forEClass(RepositoryPackage.eINSTANCE.getContributorRecord());

    /**
     * @return the live list of identities; it can be changed on a working copy
     */
    public List<IContributorIdentity> getIdentities();
}
