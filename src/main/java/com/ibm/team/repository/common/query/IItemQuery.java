package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemType;

import java.io.Serializable;

/**
 * A query for items, sent to the query service. It travels by Java serialization.
 */
public interface IItemQuery extends Serializable {

    /**
     * Interface fields are implicitly public, static and final, so every caller shares this one
     * factory, which always makes ItemQuery instances.
     */
    public static final IFactory FACTORY = new IFactory() {
        public IItemQuery newInstance(IQueryModel queryModel) {
            return new ItemQuery(queryModel);
        }
    };

    /**
     * Creates queries from query models.
     */
    public interface IFactory {
        public IItemQuery newInstance(IQueryModel queryModel);
    }

    /**
     * Describes which items a query selects: every (current) item of its item type.
     */
    public interface IQueryModel extends Serializable {
        /**
         * Its result is also what ItemQuery.getItemType returns.
         */
        public IItemType getItemType();
    }

    /**
     * @return the type of the items the query selects
     */
    public IItemType getItemType();
}
