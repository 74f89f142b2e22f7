/*
 * Query model for contributors, which reports the contributor item type. Its nested
 * ContributorQueryModel is the root that queries start from.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IItemQuery;

/**
 * Query model of contributors.
 */
public abstract class BaseContributorQueryModel implements IItemQuery.IQueryModel {

    private static final long serialVersionUID = 1L;

    protected BaseContributorQueryModel() {
        super();
    }

    public IItemType getItemType() {
        return IContributor.ITEM_TYPE;
    }

    /**
     * The root of contributor queries: with no condition, it selects all contributors.
     */
    public static final class ContributorQueryModel extends BaseContributorQueryModel {

        private static final long serialVersionUID = 1L;

        /**
         * The only instance made in code; the private constructor prevents any others.
         */
        public static final ContributorQueryModel ROOT = new ContributorQueryModel();

        private ContributorQueryModel() {
            super();
        }

        /**
         * Deserialization returns ROOT instead of the new copy, so ROOT stays the only instance
         * after a serialization round trip.
         */
        private Object readResolve() {
            return ROOT;
        }
    }
}
