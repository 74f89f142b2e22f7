/*
 * Contributor details item with no properties of its own beyond those Auditable and Item provide.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetails;

/**
 * A contributor details item.
 */
public class ContributorDetails extends Auditable implements IContributorDetails {

    protected ContributorDetails() {
        super();
    }
}
