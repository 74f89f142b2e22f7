package com.ibm.team.repository.common.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of query results. It keeps the query, its parameters, the page size and the position of
 * the next page, so the service can answer fetchNextPage without keeping any state.
 */
public class ItemQueryPage implements IItemQueryPage {

    private static final long serialVersionUID = 1L;

    private final IItemQuery query;

    /**
     * Kept as passed, not copied; the values travel with the page, so they must be serializable.
     */
    private final Object[] parameters;

    private final int pageSize;

    /**
     * Index into the whole result: a full first page of 50 handles gives 50.
     */
    private final int nextPosition;

    private final boolean hasNext;

    private final ArrayList itemHandles;

    /**
     * @param query the query that was run
     * @param parameters its parameters (serializable values)
     * @param pageSize the maximum number of handles per page
     * @param itemHandles the handles of this page
     * @param nextPosition the index in the whole result of the first handle of the next page
     * @param hasNext whether another page follows
     */
    public ItemQueryPage(IItemQuery query, Object[] parameters, int pageSize, List itemHandles, int nextPosition, boolean hasNext) {
        this.query = query;
        this.parameters = parameters;
        this.pageSize = pageSize;
        // Copied, so later changes to the caller's list do not alter the page, and held as an
        // ArrayList, which is serializable.
        this.itemHandles = new ArrayList(itemHandles);
        this.nextPosition = nextPosition;
        this.hasNext = hasNext;
    }

    public IItemQuery getQuery() {
        return query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getNextPosition() {
        return nextPosition;
    }

    public List getItemHandles() {
        // Read-only view: the page's own list cannot be changed through it.
        return Collections.unmodifiableList(itemHandles);
    }

    public int getSize() {
        return itemHandles.size();
    }

    public boolean hasNext() {
        return hasNext;
    }
}
