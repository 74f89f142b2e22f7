package com.ibm.team.repository.common.transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Helpers for URIs.
 */
public class UriUtil {

    /**
     * Normalizes an absolute URI so that equal locations give equal text: the scheme and host are
     * lower-cased, the default port of http and https is dropped and "." and ".." segments of
     * the path are resolved.
     * 
     * @param uri the absolute URI
     * @param stripTrailingSlash whether a trailing '/' of the path is removed as well
     * @return the normalized text
     */
    public static String normalize(String uri, boolean stripTrailingSlash) throws URISyntaxException {
        // normalize resolves "." and ".." segments only; case, default port and trailing slash are
        // handled below.
        URI u = new URI(uri).normalize();
        String scheme = u.getScheme() == null ? null : u.getScheme().toLowerCase(Locale.ENGLISH);
        String host = u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ENGLISH);
        int port = u.getPort();
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) //$NON-NLS-1$ //$NON-NLS-2$
            port = -1;
        String path = u.getRawPath();
        if (stripTrailingSlash && path != null && path.endsWith("/")) //$NON-NLS-1$
            path = path.substring(0, path.length() - 1);
        // Without a host (e.g. "mailto:" URIs), the normalized URI is returned as is, so its case,
        // port and trailing slash are kept.
        if (host == null)
            return u.toString();
        StringBuilder result = new StringBuilder();
        result.append(scheme).append("://"); //$NON-NLS-1$
        if (u.getRawUserInfo() != null)
            result.append(u.getRawUserInfo()).append('@');
        result.append(host);
        if (port != -1)
            result.append(':').append(port);
        if (path != null)
            result.append(path);
        if (u.getRawQuery() != null)
            result.append('?').append(u.getRawQuery());
        if (u.getRawFragment() != null)
            result.append('#').append(u.getRawFragment());
        return result.toString();
    }
}
