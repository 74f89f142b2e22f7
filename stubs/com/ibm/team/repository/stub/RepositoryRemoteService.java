// Stand-in for the repository server: the repository service (login description, model packages, items).
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.ItemType;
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

    /**
     * The current state of each handle's item (only the named properties and the minimal ones when
     * names are given); handles of missing items go to the not-found items.
     */
    @Override
    public IFetchResult fetchOrRefreshItems(IManagedItemHandle[] handles, String[] propertyNames)
            throws TeamRepositoryException {
        FetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        for (IManagedItemHandle handle : handles) {
            IItem current = server.getItems().getCurrent(handle.getItemId());
            if (current == null || current.getItemType() != handle.getItemType())
                result.getNotFoundItems().add(handle);
            else
                result.getRetrievedItems().add(select(current, propertyNames));
        }
        return result;
    }

    /** The state each handle names, as {@link #fetchOrRefreshItems} does for current states. */
    @Override
    public IFetchResult fetchStates(IAuditableHandle[] stateHandles, String[] propertyNames)
            throws TeamRepositoryException {
        FetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        for (IAuditableHandle handle : stateHandles) {
            IItem state = server.getItems().get(handle);
            if (state == null)
                result.getNotFoundItems().add(handle);
            else
                result.getRetrievedItems().add(select(state, propertyNames));
        }
        return result;
    }

    /** The handles of the item's states, oldest first. */
    @Override
    public IAuditableHandle[] fetchAllStates(IAuditableHandle handle) throws TeamRepositoryException {
        List<IItem> states = server.getItems().getStates(handle.getItemId());
        if (states.isEmpty() || states.get(0).getItemType() != handle.getItemType())
            throw new ItemNotFoundException(handle);
        IAuditableHandle[] result = new IAuditableHandle[states.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (IAuditableHandle) ((IManagedItem) states.get(i)).getStateHandle();
        return result;
    }

    /** The handle of each item or state location whose item or state exists, else null. */
    @Override
    public IItemHandle[] fetchHandlesByLocation(String[] relativeUris) throws TeamRepositoryException {
        IItemHandle[] result = new IItemHandle[relativeUris.length];
        for (int i = 0; i < relativeUris.length; i++) {
            IItemHandle handle = Location.location(URI.create(relativeUris[i])).getItemHandle();
            if (handle != null && server.getItems().get(handle) != null)
                result[i] = handle;
        }
        return result;
    }

    /** The item with only the named properties and the minimal ones set; the item itself for null names. */
    private static IItem select(IItem item, String[] propertyNames) throws TeamRepositoryException {
        if (propertyNames == null)
            return item;
        EObject source = (EObject) item;
        EObject result = EcoreUtil.create(source.eClass());
        List<String> names = new ArrayList<>(Arrays.asList(propertyNames));
        names.addAll(ItemUtil.getMinimalPropertyNames((ItemType) item.getItemType()));
        for (String name : names) {
            EStructuralFeature feature = source.eClass().getEStructuralFeature(name);
            if (feature == null)
                throw new TeamRepositoryException("The item type " + item.getItemType().getName()
                        + " has no property " + name);
            if (source.eIsSet(feature) && !result.eIsSet(feature))
                result.eSet(feature, feature.isMany() ? new ArrayList<>((List<?>) source.eGet(feature))
                        : source.eGet(feature));
        }
        return (IItem) result;
    }
}
