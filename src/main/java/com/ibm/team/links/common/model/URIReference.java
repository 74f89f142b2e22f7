package com.ibm.team.links.common.model;

import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.model.ModelObject;

import java.net.URI;

/**
 * A reference to a URI, kept as its text.
 */
public class URIReference extends ModelObject implements IURIReference {

    protected URIReference() {
        super();
    }

    public URI getURI() {
        String uri = (String) get("uri"); //$NON-NLS-1$
        // URI.create throws IllegalArgumentException if the stored text is not a valid URI.
        return uri == null ? null : URI.create(uri);
    }

    /**
     * Stored as text; null stays null.
     */
    void setURI(URI uri) {
        set("uri", uri == null ? null : uri.toString()); //$NON-NLS-1$
    }
}
