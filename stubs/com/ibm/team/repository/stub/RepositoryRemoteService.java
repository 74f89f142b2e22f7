// Stand-in for the repository server: the repository service (login description, model packages, items).
package com.ibm.team.repository.stub;

import java.io.IOException;

import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.model.ServerStateDTO;
import com.ibm.team.repository.common.transport.TeamServiceMarshaller;

/**
 * The stand-in's {@link IRepositoryRemoteService}.
 */
public class RepositoryRemoteService implements IRepositoryRemoteService {

    private final StandInServer server;

    public RepositoryRemoteService(StandInServer server) {
        this.server = server;
    }

    /**
     * The logged-in user's contributor, the repository root, the repository URL as public URI, the
     * repository model with its version, and the state of the server fixed at its start.
     */
    @Override
    public ServerDescription describe() throws TeamRepositoryException {
        ServerDescription description = RepositoryFactory.eINSTANCE.createServerDescription();
        description.setAuthenticatedContributor(server.getContributor(server.getCurrentUser()));
        description.setRepositoryRoot(server.getRepositoryRoot());
        description.setPublicUriRoot(server.getRepositoryURL());
        PackageDescription repositoryModel = RepositoryFactory.eINSTANCE.createPackageDescription();
        repositoryModel.setNsURI(RepositoryPackage.eNS_URI);
        repositoryModel.setVersion(ComponentRegistry.INSTANCE.getModelVersion(RepositoryPackage.eNS_URI));
        description.getPackageDescriptions().add(repositoryModel);
        ServerStateDTO state = RepositoryFactory.eINSTANCE.createServerStateDTO();
        state.setServerStateId(server.getServerStateId());
        state.setLastStateChangeMessage("The server started at " + server.getStartTime() + ".");
        description.setServerState(state);
        return description;
    }

    /** The XMI text of each package, as the package registry of the server has it. */
    @Override
    public String[] fetchDynamicPackages(String[] nsURIs) throws TeamRepositoryException {
        String[] result = new String[nsURIs.length];
        for (int i = 0; i < nsURIs.length; i++) {
            EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURIs[i]);
            if (ePackage == null)
                throw new TeamRepositoryException("The repository has no model package " + nsURIs[i]);
            try {
                result[i] = TeamServiceMarshaller.toXmi(ePackage);
            } catch (IOException e) {
                throw new TeamRepositoryException("The model package " + nsURIs[i] + " cannot be written", e);
            }
        }
        return result;
    }

    @Override
    public IFetchResult fetchOrRefreshItems(IManagedItemHandle[] handles, String[] propertyNames)
            throws TeamRepositoryException {
        throw new TeamRepositoryException("fetchOrRefreshItems is not supported by the stand-in");
    }

    @Override
    public IFetchResult fetchStates(IAuditableHandle[] stateHandles, String[] propertyNames)
            throws TeamRepositoryException {
        throw new TeamRepositoryException("fetchStates is not supported by the stand-in");
    }

    @Override
    public IAuditableHandle[] fetchAllStates(IAuditableHandle handle) throws TeamRepositoryException {
        throw new TeamRepositoryException("fetchAllStates is not supported by the stand-in");
    }

    @Override
    public IItemHandle[] fetchHandlesByLocation(String[] relativeUris) throws TeamRepositoryException {
        throw new TeamRepositoryException("fetchHandlesByLocation is not supported by the stand-in");
    }
}
