package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IRepositoryRoot;

import org.eclipse.emf.common.util.EList;

/**
 * What the server tells a client at login.
 */
public class ServerDescription extends ModelObject {

    protected ServerDescription() {
        super();
    }

    /**
     * The feature is typed RepositoryRoot, so the value must be one made by this model's factory.
     */
    public IRepositoryRoot getRepositoryRoot() {
        return (IRepositoryRoot) get("repositoryRoot"); //$NON-NLS-1$
    }

    /**
     * Containment: a root contained elsewhere moves into this description.
     */
    public void setRepositoryRoot(IRepositoryRoot repositoryRoot) {
        set("repositoryRoot", repositoryRoot); //$NON-NLS-1$
    }

    public IContributor getAuthenticatedContributor() {
        return (IContributor) get("authenticatedContributor"); //$NON-NLS-1$
    }

    /**
     * Containment too: the contributor moves into this description.
     */
    public void setAuthenticatedContributor(IContributor authenticatedContributor) {
        set("authenticatedContributor", authenticatedContributor); //$NON-NLS-1$
    }

    /**
     * @return the public URI of the repository, or null
     */
    public String getPublicUriRoot() {
        return (String) get("publicUriRoot"); //$NON-NLS-1$
    }

    public void setPublicUriRoot(String publicUriRoot) {
        set("publicUriRoot", publicUriRoot); //$NON-NLS-1$
    }

    /**
     * @return the live list of {@link PackageDescription}s
     */
    public EList getPackageDescriptions() {
        // Adding to this list makes this description the container of the added descriptions.
        return getList("packageDescriptions"); //$NON-NLS-1$
    }

    public ServerStateDTO getServerState() {
        return (ServerStateDTO) get("serverState"); //$NON-NLS-1$
    }

    /**
     * Containment: the state object moves into this description.
     */
    public void setServerState(ServerStateDTO serverState) {
        set("serverState", serverState); //$NON-NLS-1$
    }
}
