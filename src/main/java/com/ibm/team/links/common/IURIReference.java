package com.ibm.team.links.common;

import java.net.URI;

/**
 * A reference to a URI.
 */
public interface IURIReference extends IReference {

    /**
     * The URI, or null when the reference was made from a null URI.
     */
    public URI getURI();
}
