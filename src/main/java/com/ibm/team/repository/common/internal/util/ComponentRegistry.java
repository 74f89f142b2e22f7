package com.ibm.team.repository.common.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the components of this client: the services it may call (by the name of their
 * interface) and the models (by namespace URI) with their versions. A service call is refused
 * unless its service is known here.
 */
public class ComponentRegistry {

    /** Namespace URI of the repository model (RepositoryPackage.eNS_URI). */
    private static final String REPOSITORY_MODEL = "com.ibm.team.repository"; //$NON-NLS-1$

    /** The version of the repository model of this client. */
    private static final String REPOSITORY_MODEL_VERSION = "1"; //$NON-NLS-1$

    /** The services whose calls carry objects of the repository model. */
    private static final String[] REPOSITORY_MODEL_SERVICES = {
        "com.ibm.team.repository.common.internal.IRepositoryRemoteService", //$NON-NLS-1$
        "com.ibm.team.repository.common.internal.IItemRestService", //$NON-NLS-1$
        "com.ibm.team.repository.common.service.IQueryService", //$NON-NLS-1$
        "com.ibm.team.repository.common.service.IContributorService", //$NON-NLS-1$
        "com.ibm.team.repository.common.service.IExternalUserRegistryService", //$NON-NLS-1$
        "com.ibm.team.repository.common.ILicenseService", //$NON-NLS-1$
        "com.ibm.team.repository.common.oauth.IOAuthProviderService", //$NON-NLS-1$
        "com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService", //$NON-NLS-1$
    };

    /** The services whose calls carry no model objects. */
    private static final String[] PLAIN_SERVICES = {
        "com.ibm.team.repository.common.internal.IRepositoryRestService", //$NON-NLS-1$
        "com.ibm.team.repository.common.internal.IContentRestService", //$NON-NLS-1$
        "com.ibm.team.repository.common.transport.IDirectWritingContentService", //$NON-NLS-1$
        "com.ibm.team.repository.common.service.IContentComparisonService", //$NON-NLS-1$
        "com.ibm.team.repository.common.ILicenseAdminService2", //$NON-NLS-1$
        "com.ibm.team.repository.common.IDefaultLicenseProviderService", //$NON-NLS-1$
        "com.ibm.team.links.common.internal.IRemoteLinkService", //$NON-NLS-1$
    };

    /** Declared after the tables above, which its constructor reads. */
    public static final ComponentRegistry INSTANCE = new ComponentRegistry();

    /**
     * Many service names map to one shared descriptor, so every repository-model service resolves
     * to the same component object.
     */
    private final Map<String, ComponentDescriptor> servicesByUri = new HashMap<String, ComponentDescriptor>();
    private final Map<String, ComponentDescriptor> componentsByModelUri = new HashMap<String, ComponentDescriptor>();

    private ComponentRegistry() {
        // The repository model is registered here at version "1". registerRemoteModel never
        // replaces a known model, so a server report cannot change this version.
        ComponentDescriptor repository = new ComponentDescriptor(new ModelDescriptor(REPOSITORY_MODEL, REPOSITORY_MODEL_VERSION));
        componentsByModelUri.put(REPOSITORY_MODEL, repository);
        for (String service : REPOSITORY_MODEL_SERVICES)
            servicesByUri.put(service, repository);
        // Plain services share one descriptor whose model is null. Their getModelElementDescriptor
        // therefore returns null.
        ComponentDescriptor plain = new ComponentDescriptor(null);
        for (String service : PLAIN_SERVICES)
            servicesByUri.put(service, plain);
    }

    /**
     * @param serviceUri the name of a service interface
     * @return the component of the service, or <code>null</code> if this client does not know it
     */
    public synchronized IComponentElementDescriptor getComponentDescriptorForServiceUri(String serviceUri) {
        // A null result means this client does not know the service, and the call is refused.
        return servicesByUri.get(serviceUri);
    }

    /**
     * @return the component of the model, or <code>null</code> if the model is not known
     */
    public synchronized IComponentElementDescriptor getComponentDescriptorForModelUri(String nsURI) {
        return componentsByModelUri.get(nsURI);
    }

    /**
     * @return the version of the model in this client, or <code>null</code> if it has none here
     */
    public synchronized String getModelVersion(String modelUri) {
        ComponentDescriptor component = componentsByModelUri.get(modelUri);
        // Both cases give null: an unknown URI, or a component without a model.
        if (component == null || component.model == null)
            return null;
        return component.model.version;
    }

    /**
     * Records a model the server has. A model this client does not know yet becomes known, with
     * the given version as its version here.
     * 
     * @param componentId the id of the component of the model, or <code>null</code>
     * @param packageName the name of the EMF package, or <code>null</code>
     * @param version the version of the model, or <code>null</code>
     * @param nsURI the namespace URI of the model
     */
    public synchronized void registerRemoteModel(String componentId, String packageName, String version, String nsURI) {
        // The first registration of a URI wins; a known model keeps its version. A null nsURI is
        // ignored. A remote model registered with a null version later reports null from
        // getModelVersion.
        if (nsURI != null && !componentsByModelUri.containsKey(nsURI))
            componentsByModelUri.put(nsURI, new ComponentDescriptor(new ModelDescriptor(nsURI, version)));
    }

    private static final class ComponentDescriptor implements IComponentElementDescriptor {

        /**
         * Null for the descriptor shared by the plain services.
         */
        final ModelDescriptor model;

        ComponentDescriptor(ModelDescriptor model) {
            this.model = model;
        }

        public IModelElementDescriptor getModelElementDescriptor() {
            return model;
        }
    }

    private static final class ModelDescriptor implements IModelElementDescriptor {

        final String uri;
        final String version;

        ModelDescriptor(String uri, String version) {
            this.uri = uri;
            this.version = version;
        }

        public String getUriAttribute() {
            return uri;
        }

        public boolean isClientAndServerCompatible(String localVersion, String remoteVersion) {
            // A server that gives no version counts as compatible. Otherwise the strings must be
            // equal: "1" and "1.0" differ, and a null local version fails.
            return remoteVersion == null || remoteVersion.equals(localVersion);
        }
    }
}
