package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ITeamServer;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates the team server of a repository URL.
 */
public class TeamServerFactory {

    /**
     * The only instance; the private constructor below keeps it that way.
     */
    public static final TeamServerFactory INSTANCE = new TeamServerFactory();

    private TeamServerFactory() {
    }

    /**
     * @param url the repository URL, http or https
     * @param validator decides about server certificates the JVM does not trust
     * @return the server, or <code>null</code> if the URL is not a valid http(s) URL
     */
    public ITeamServer newTeamServerFromURL(String url, ICertificateValidator validator) {
        if (url == null)
            return null;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A URI without a host, such as "http:/path" or "mailto:x", is refused, and so is any
            // scheme other than http or https, compared without regard to case.
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) //$NON-NLS-1$ //$NON-NLS-2$
                return null;
        } catch (URISyntaxException e) {
            return null;
        }
        // The server gets the string as passed, not the parsed URI.
        return new RemoteTeamServer(url, validator);
    }
}
