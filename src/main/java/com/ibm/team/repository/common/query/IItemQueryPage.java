package com.ibm.team.repository.common.query;

import java.io.Serializable;
import java.util.List;

/**
 * One page of item handles answered by the query service. The page carries what the service needs
 * to compute the next one, so it travels back with fetchNextPage.
 */
public interface IItemQueryPage extends Serializable {

    /**
     * @return the item handles of this page
     */
    public List getItemHandles();

    /**
     * @return the number of handles in this page
     */
    public int getSize();

    /**
     * @return whether another page follows
     */
    public boolean hasNext();
}
