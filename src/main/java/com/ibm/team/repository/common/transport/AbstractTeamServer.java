package com.ibm.team.repository.common.transport;

import java.net.URISyntaxException;

/**
 * The part of a team server every kind shares: the repository URL and the configuration.
 */
public abstract class AbstractTeamServer implements ITeamServer {

    /**
     * volatile, so a URL set by setRepositoryURL on one thread is seen by other threads without
     * locking.
     */
    private volatile String repositoryURL;

    private final TeamServerConfiguration configuration = new TeamServerConfiguration();

    protected AbstractTeamServer(String repositoryURL) {
        this.repositoryURL = toRepositoryURL(repositoryURL);
    }

    public String getRepositoryURL() {
        return repositoryURL;
    }

    /**
     * @param url the new URL of the repository; it is normalized and gets a trailing '/'
     */
    public void setRepositoryURL(String url) {
        this.repositoryURL = toRepositoryURL(url);
    }

    public TeamServerConfiguration getConfiguration() {
        return configuration;
    }

    private static String toRepositoryURL(String url) {
        try {
            url = UriUtil.normalize(url, false);
        } catch (URISyntaxException e) {
            // keep the text as it is
        }
        // If normalization fails the text is kept as it is, and a '/' is added either way, so
        // "ccm" becomes "ccm/".
        return url.endsWith("/") ? url : url + '/'; //$NON-NLS-1$
    }
}
