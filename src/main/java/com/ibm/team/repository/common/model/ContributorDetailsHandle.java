package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetailsHandle;

/**
 * Handle of a contributor details item.
 */
public class ContributorDetailsHandle extends ItemHandle implements IContributorDetailsHandle {

    /**
     * Created through ItemType.createItemHandle via EcoreUtil.create.
     */
    protected ContributorDetailsHandle() {
        super();
    }
}
