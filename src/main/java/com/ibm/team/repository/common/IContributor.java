package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * A contributor: a user of the repository, named by its user id.
 */
public interface IContributor extends IAuditable, IContributorHandle {

    /**
     * Built once from the model class. Item types have one instance each, so compare other types
     * against this one with ==.
     */
    public static final IItemType ITEM_TYPE = ItemType.forEClass(RepositoryPackage.eINSTANCE.getContributor());

    /**
     * The name of the property that getDetails reads, usable with isPropertySet on a partial
     * contributor.
     */
    public static final String DETAILS_PROPERTY = "details"; //$NON-NLS-1$

    public String getName();

    public void setName(String name);

    public String getUserId();

    public void setUserId(String userId);

    public String getEmailAddress();

    /**
     * @return the handle of the contributor's details item, or <code>null</code>
     */
    public IContributorDetailsHandle getDetails();
}
