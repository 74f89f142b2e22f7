/*
 * Wraps a query model and answers getItemType by delegating to it.
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemType;

/**
 * An item query built from a query model.
 */
public class ItemQuery implements IItemQuery {

    private static final long serialVersionUID = 1L;

    private final IQueryModel queryModel;

    public ItemQuery(IQueryModel queryModel) {
        // Rejected at construction, since getItemType dereferences the model on every call.
        if (queryModel == null) {
            throw new IllegalArgumentException("queryModel must not be null"); //$NON-NLS-1$
        }
        this.queryModel = queryModel;
    }

    public IItemType getItemType() {
        return queryModel.getItemType();
    }
}
