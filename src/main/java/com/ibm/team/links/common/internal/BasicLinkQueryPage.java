package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query page holding all the links a query answered.
 */
public class BasicLinkQueryPage implements ILinkQueryPage {

    private final List<ILink> links;

    /**
     * @param result the links, as the link service answers them; null is no link
     */
    public BasicLinkQueryPage(Object[] result) {
        List<ILink> list = new ArrayList<ILink>();
        if (result != null) {
            for (Object link : result) {
                // An element that is not an ILink fails here with a ClassCastException, so the
                // page holds only links.
                list.add((ILink) link);
            }
        }
        // Wrapped once so callers cannot change the page; a null or empty result gives an empty
        // list.
        links = Collections.unmodifiableList(list);
    }

    public List<ILink> getLinks() {
        return links;
    }
}
