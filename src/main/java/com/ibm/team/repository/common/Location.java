package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The location of a resource of a repository, split into the repository URI and the part below it.
 * <ul>
 * <li>item: <code>repositoryUri + "resource/itemOid/" + namespace.TypeName + "/" + itemId</code></li>
 * <li>state: the item location + <code>"/" + stateId</code></li>
 * <li>service: <code>repositoryUri + "service/" + serviceInterfaceName + "/" + path</code></li>
 * </ul>
 * The repository URI always ends with '/', or is "" when the location is not under a repository.
 */
public final class Location {

    private static final String RESOURCE_SEGMENT = "resource"; //$NON-NLS-1$

    private static final String SERVICE_SEGMENT = "service"; //$NON-NLS-1$

    private static final String ITEM_OID_SEGMENT = "itemOid"; //$NON-NLS-1$

    private final String repoUri;

    private final String relativeUri;

    private final IItemHandle itemHandle;

    private Location(String repoUri, String relativeUri, IItemHandle itemHandle) {
        this.repoUri = repoUri;
        this.relativeUri = relativeUri;
        this.itemHandle = itemHandle;
    }

    /**
     * @return the location of the current state of the item; getItemHandle() returns the given handle
     */
    public static Location itemLocation(IItemHandle handle, String repositoryUri) {
        // Without an item id no path can be built, so these are rejected up front.
        if (handle == null || handle.getItemId() == null) {
            throw new IllegalArgumentException("handle must not be null and must have an item id"); //$NON-NLS-1$
        }
        // normalize adds a trailing '/' to the repository URI, so toString joins the two parts
        // without a separator.
        return new Location(normalize(repositoryUri), itemPath(handle), handle);
    }

    /**
     * @return the location of the state the handle names; getItemHandle() returns the given handle
     */
    public static Location stateLocation(IAuditableHandle handle, String repositoryUri) {
        if (handle == null || handle.getItemId() == null || handle.getStateId() == null) {
            throw new IllegalArgumentException("handle must not be null and must have an item id and a state id"); //$NON-NLS-1$
        }
        // A state path is the item path plus "/" and the state id. parseItemHandle tells the two
        // apart by their 4 or 5 segments.
        return new Location(normalize(repositoryUri), itemPath(handle) + '/' + handle.getStateId().getUuidValue(), handle);
    }

    /**
     * @param path the path below the service, or null
     * @param query the query (without '?'), or null
     * @return the location of a resource of a REST service
     */
    public static Location serviceLocation(String repositoryUri, Class serviceInterface, String path, String query) {
        // Uses the fully qualified interface name, e.g. "service/com.example.IFoo".
        StringBuilder relativePath = new StringBuilder(SERVICE_SEGMENT).append('/').append(serviceInterface.getName());
        if (path != null && path.length() > 0) {
            // Only one leading '/' is stripped, so the join does not yield "//".
            relativePath.append('/').append(path.startsWith("/") ? path.substring(1) : path); //$NON-NLS-1$
        }
        String relative;
        try {
            // The multi-argument URI constructor quotes illegal characters in the path and query,
            // e.g. a space becomes "%20".
            relative = new URI(null, null, relativePath.toString(), query, null).toString();
        } catch (URISyntaxException e) {
            // Rethrown unchecked so that callers do not have to handle URISyntaxException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Service locations never carry an item handle.
        return new Location(normalize(repositoryUri), relative, null);
    }

    /**
     * Parses a URI. The repository URI is the part before the first path segment "resource" or
     * "service" ("" when there is none, or when that segment comes first).
     */
    public static Location location(URI uri) {
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath(); //$NON-NLS-1$
        // The limit -1 keeps trailing empty segments, so a trailing '/' survives the rebuild
        // below.
        String[] segments = rawPath.split("/", -1); //$NON-NLS-1$
        int index = -1;
        for (int i = 0; i < segments.length; i++) {
            if (RESOURCE_SEGMENT.equals(segments[i]) || SERVICE_SEGMENT.equals(segments[i])) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            // No "resource" or "service" segment means no repository part, so the whole URI
            // becomes the relative part.
            return new Location("", uri.toString(), null); //$NON-NLS-1$
        }
        StringBuilder prefixPath = new StringBuilder();
        StringBuilder relative = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            StringBuilder target = i < index ? prefixPath : relative;
            target.append(segments[i]);
            // Segments of the prefix always get a trailing '/'. Relative segments get one except
            // the last. Example: "/jazz/resource/itemOid/ns.T/id" gives prefix "/jazz/" and
            // relative "resource/itemOid/ns.T/id".
            if (i < index || i < segments.length - 1) {
                target.append('/');
            }
        }
        if (uri.getRawQuery() != null) {
            relative.append('?').append(uri.getRawQuery());
        }
        String repositoryUri = ""; //$NON-NLS-1$
        if (uri.getScheme() != null) {
            repositoryUri = uri.getScheme() + "://" + (uri.getRawAuthority() == null ? "" : uri.getRawAuthority()) + prefixPath; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (prefixPath.length() > 0 && !"/".equals(prefixPath.toString())) { //$NON-NLS-1$
            repositoryUri = prefixPath.toString();
        }
        String relativeUri = relative.toString();
        // Only item and state paths give a handle. All other locations get null.
        return new Location(repositoryUri, relativeUri, parseItemHandle(relativeUri));
    }

    /**
     * @return the repository URI (ending with '/'), or "" when the location is not under a repository
     */
    public String getRepoUri() {
        return repoUri;
    }

    /**
     * @return the handle this item or state location names, or null for other locations
     */
    public IItemHandle getItemHandle() {
        return itemHandle;
    }

    /**
     * @return the part of the location below the repository URI
     */
    public URI toRelativeUri() {
        // Rebuilt on each call. URI.create throws IllegalArgumentException if the text is not a
        // valid URI.
        return URI.create(relativeUri);
    }

    @Override
    public String toString() {
        return repoUri + relativeUri;
    }

    private static String normalize(String repositoryUri) {
        // Null and empty both mean "not under a repository".
        if (repositoryUri == null || repositoryUri.length() == 0) {
            return ""; //$NON-NLS-1$
        }
        return repositoryUri.endsWith("/") ? repositoryUri : repositoryUri + '/'; //$NON-NLS-1$
    }

    private static String itemPath(IItemHandle handle) {
        IItemType type = handle.getItemType();
        // Example: namespace "ns" and type "T" give "resource/itemOid/ns.T/" followed by the item
        // id.
        return RESOURCE_SEGMENT + '/' + ITEM_OID_SEGMENT + '/' + type.getNamespaceURI() + '.' + type.getName() + '/'
                + handle.getItemId().getUuidValue();
    }

    private static IItemHandle parseItemHandle(String relativeUri) {
        int queryStart = relativeUri.indexOf('?');
        String path = queryStart < 0 ? relativeUri : relativeUri.substring(0, queryStart);
        // split without a limit drops trailing empty segments, so a trailing '/' still parses.
        String[] segments = path.split("/"); //$NON-NLS-1$
        if ((segments.length != 4 && segments.length != 5) || !RESOURCE_SEGMENT.equals(segments[0]) || !ITEM_OID_SEGMENT.equals(segments[1])) {
            return null;
        }
        // The last dot separates the namespace, which may itself contain dots, from the type name.
        // A dot at position 0 or no dot means one of the two is empty.
        int dot = segments[2].lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        // The type name comes first and the namespace second. Unknown types come back as null.
        ItemType type = ItemType.getItemType(segments[2].substring(dot + 1), segments[2].substring(0, dot));
        if (type == null) {
            return null;
        }
        // UUID.valueOf accepts only canonical text. A bad id yields a location without a handle
        // rather than an exception.
        try {
            UUID itemId = UUID.valueOf(segments[3]);
            UUID stateId = segments.length == 5 ? UUID.valueOf(segments[4]) : null;
            return type.createItemHandle(itemId, stateId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
