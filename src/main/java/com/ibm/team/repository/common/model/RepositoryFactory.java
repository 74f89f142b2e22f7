package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EFactory;

/**
 * Factory of the repository model. The item creators return complete items (every property set to
 * its default) without ids; IItemType.createItem() returns a new working copy with a new item id.
 */
public interface RepositoryFactory extends EFactory {

    /**
     * The cast holds because RepositoryPackageImpl.init installs a RepositoryFactoryImpl. Reading
     * this field first triggers RepositoryPackage.eINSTANCE, which builds and registers the
     * package.
     */
    public static final RepositoryFactory eINSTANCE = (RepositoryFactory) RepositoryPackage.eINSTANCE.getEFactoryInstance();

    public Content createContent();

    public FetchResult createFetchResult();

    /**
     * An item: returned with its properties initialized and no id.
     */
    public Contributor createContributor();

    /**
     * An item, like createContributor.
     */
    public ContributorRecord createContributorRecord();

    /**
     * An item, like createContributor.
     */
    public RepositoryRoot createRepositoryRoot();

    public ContributorIdentity createContributorIdentity();

    public ContributorUserId createContributorUserId();

    public ServerDescription createServerDescription();

    public PackageDescription createPackageDescription();

    public ServerStateDTO createServerStateDTO();

    public ExternalGroup createExternalGroup();

    public ExternalUser createExternalUser();

    public ExternalRegistryConfigurationDTO createExternalRegistryConfigurationDTO();

    public ExternalUsersDTO createExternalUsersDTO();

    public FetchUserDTO createFetchUserDTO();

    public OAuthServiceProviderInfo createOAuthServiceProviderInfo();
}
