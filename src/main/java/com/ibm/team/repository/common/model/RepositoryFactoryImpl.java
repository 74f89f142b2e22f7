/*
 * Turns the names of the repository package's classes into instances of their Java classes, and
 * converts the package's two custom data types to and from text. The inherited create calls
 * newInstance for classes of this package, so the typed creators, copies and loaded objects all
 * get the matching Java class. createItem also runs Item.initializeProperties on the new object,
 * which createObject skips. The names these creators pass must match the names that the package's
 * build gives its classes, or the classifier lookup fails.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;

/**
 * Creates the Java classes of the repository model, so that EcoreUtil.copy and XMI loading give
 * back the same types. UUIDs are written as their getUuidValue() text, line delimiters by name.
 */
class RepositoryFactoryImpl extends ModelFactoryImpl implements RepositoryFactory {

    RepositoryFactoryImpl() {
        super();
    }

    /**
     * A name with no case here throws IllegalArgumentException; this includes the abstract classes
     * ItemHandle, AuditableHandle, Item, Auditable and SimpleItem. A new concrete class in the
     * package needs a case here too.
     */
    @Override
    protected ModelObject newInstance(String className) {
        switch (className) {
        case "ContributorHandle": //$NON-NLS-1$
            return new ContributorHandle();
        case "ContributorRecordHandle": //$NON-NLS-1$
            return new ContributorRecordHandle();
        case "ContributorDetailsHandle": //$NON-NLS-1$
            return new ContributorDetailsHandle();
        case "RepositoryRootHandle": //$NON-NLS-1$
            return new RepositoryRootHandle();
        case "Contributor": //$NON-NLS-1$
            return new Contributor();
        case "ContributorRecord": //$NON-NLS-1$
            return new ContributorRecord();
        case "ContributorDetails": //$NON-NLS-1$
            return new ContributorDetails();
        case "RepositoryRoot": //$NON-NLS-1$
            return new RepositoryRoot();
        case "ContributorIdentity": //$NON-NLS-1$
            return new ContributorIdentity();
        case "ContributorUserId": //$NON-NLS-1$
            return new ContributorUserId();
        case "Content": //$NON-NLS-1$
            return new Content();
        case "FetchResult": //$NON-NLS-1$
            return new FetchResult();
        case "ServerDescription": //$NON-NLS-1$
            return new ServerDescription();
        case "PackageDescription": //$NON-NLS-1$
            return new PackageDescription();
        case "ServerStateDTO": //$NON-NLS-1$
            return new ServerStateDTO();
        case "ExternalGroup": //$NON-NLS-1$
            return new ExternalGroup();
        case "ExternalUser": //$NON-NLS-1$
            return new ExternalUser();
        case "ExternalRegistryConfigurationDTO": //$NON-NLS-1$
            return new ExternalRegistryConfigurationDTO();
        case "ExternalUsersDTO": //$NON-NLS-1$
            return new ExternalUsersDTO();
        case "FetchUserDTO": //$NON-NLS-1$
            return new FetchUserDTO();
        case "OAuthServiceProviderInfo": //$NON-NLS-1$
            return new OAuthServiceProviderInfo();
        default:
            throw new IllegalArgumentException("The class '" + className + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public Object createFromString(EDataType eDataType, String value) {
        // The cast holds because RepositoryPackageImpl.init makes this factory the package's
        // factory. The data types are matched by identity against that package's own fields.
        RepositoryPackageImpl thePackage = (RepositoryPackageImpl) getEPackage();
        if (eDataType == thePackage.uuid) {
            // For example, the text of a UUID attribute such as itemId is parsed by UUID.valueOf,
            // while a null value stays null and never reaches valueOf.
            return value == null ? null : UUID.valueOf(value);
        }
        if (eDataType == thePackage.lineDelimiter) {
            return value == null ? null : LineDelimiter.valueOf(value);
        }
        // Ecore's own types, such as string, long, int, boolean and date, fall through to the
        // inherited EMF conversion.
        return super.createFromString(eDataType, value);
    }

    @Override
    public String convertToString(EDataType eDataType, Object value) {
        RepositoryPackageImpl thePackage = (RepositoryPackageImpl) getEPackage();
        if (eDataType == thePackage.uuid) {
            // Writes the UUID's getUuidValue text, which createFromString passes to UUID.valueOf
            // when the value is read.
            return value == null ? null : ((UUID) value).getUuidValue();
        }
        if (eDataType == thePackage.lineDelimiter) {
            // Writes the constant's name(), the same text that LineDelimiter.valueOf receives in
            // createFromString.
            return value == null ? null : ((LineDelimiter) value).name();
        }
        return super.convertToString(eDataType, value);
    }

    /**
     * The unchecked cast lets each typed creator return its own type. Item.initializeProperties
     * runs on the new object before it is returned, so callers never see an item without that
     * step.
     */
    private <T extends EObject> T createItem(String className) {
        T item = (T) create((EClass) getEPackage().getEClassifier(className));
        Item.initializeProperties(item);
        return item;
    }

    /**
     * Used for value and transfer objects. No initialization is run, so their features keep their
     * defaults until they are set.
     */
    private <T extends EObject> T createObject(String className) {
        return (T) create((EClass) getEPackage().getEClassifier(className));
    }

    public Content createContent() {
        return createObject("Content"); //$NON-NLS-1$
    }

    public FetchResult createFetchResult() {
        return createObject("FetchResult"); //$NON-NLS-1$
    }

    /**
     * Contributor, ContributorRecord and RepositoryRoot go through createItem because they are
     * items; every other creator here uses createObject.
     */
    public Contributor createContributor() {
        return createItem("Contributor"); //$NON-NLS-1$
    }

    public ContributorRecord createContributorRecord() {
        return createItem("ContributorRecord"); //$NON-NLS-1$
    }

    public RepositoryRoot createRepositoryRoot() {
        return createItem("RepositoryRoot"); //$NON-NLS-1$
    }

    public ContributorIdentity createContributorIdentity() {
        return createObject("ContributorIdentity"); //$NON-NLS-1$
    }

    public ContributorUserId createContributorUserId() {
        return createObject("ContributorUserId"); //$NON-NLS-1$
    }

    public ServerDescription createServerDescription() {
        return createObject("ServerDescription"); //$NON-NLS-1$
    }

    public PackageDescription createPackageDescription() {
        return createObject("PackageDescription"); //$NON-NLS-1$
    }

    public ServerStateDTO createServerStateDTO() {
        return createObject("ServerStateDTO"); //$NON-NLS-1$
    }

    public ExternalGroup createExternalGroup() {
        return createObject("ExternalGroup"); //$NON-NLS-1$
    }

    public ExternalUser createExternalUser() {
        return createObject("ExternalUser"); //$NON-NLS-1$
    }

    public ExternalRegistryConfigurationDTO createExternalRegistryConfigurationDTO() {
        return createObject("ExternalRegistryConfigurationDTO"); //$NON-NLS-1$
    }

    public ExternalUsersDTO createExternalUsersDTO() {
        return createObject("ExternalUsersDTO"); //$NON-NLS-1$
    }

    public FetchUserDTO createFetchUserDTO() {
        return createObject("FetchUserDTO"); //$NON-NLS-1$
    }

    public OAuthServiceProviderInfo createOAuthServiceProviderInfo() {
        return createObject("OAuthServiceProviderInfo"); //$NON-NLS-1$
    }
}
