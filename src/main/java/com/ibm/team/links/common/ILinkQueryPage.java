package com.ibm.team.links.common;

import java.util.List;

/**
 * The links a link query found.
 */
public interface ILinkQueryPage {

    /**
     * @return the links, unmodifiable
     */
    public List<ILink> getLinks();
}
