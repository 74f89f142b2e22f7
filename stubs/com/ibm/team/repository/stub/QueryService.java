// Stand-in for the repository server: the query service (item queries, answered a page at a time).
package com.ibm.team.repository.stub;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;

/**
 * The stand-in's {@link IQueryService}: a query selects the current items of its item type, in the
 * order they were created; a page holds the handles (with state ids) of at most page size of them.
 */
public class QueryService implements IQueryService {

    private final StandInServer server;

    public QueryService(StandInServer server) {
        this.server = server;
    }

    @Override
    public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException {
        return page(query, parameters, pageSize, 0);
    }

    @Override
    public IItemQueryPage fetchNextPage(IItemQueryPage page) throws TeamRepositoryException {
        ItemQueryPage previous = (ItemQueryPage) page;
        return page(previous.getQuery(), previous.getParameters(), previous.getPageSize(), previous.getNextPosition());
    }

    private IItemQueryPage page(IItemQuery query, Object[] parameters, int pageSize, int position) {
        // Query conditions and parameters are ignored here, while a real item query returns only
        // the items its conditions select.
        List<IItem> items = server.getItems().getCurrentItems(query.getItemType());
        int end = Math.min(items.size(), position + pageSize);
        List<Object> handles = new ArrayList<>();
        for (IItem item : items.subList(Math.min(position, end), end))
            handles.add(item.getItemType().createItemHandle(item.getItemId(), item.getStateId()));
        return new ItemQueryPage(query, parameters, pageSize, handles, end, end < items.size());
    }
}
