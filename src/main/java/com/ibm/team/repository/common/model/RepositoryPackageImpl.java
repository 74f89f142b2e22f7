/*
 * Defines the repository model's classes, their features and two custom data types in build, which
 * ModelPackageImpl.init calls once from the static init. The fields uuid and lineDelimiter are
 * visible within the package so RepositoryFactoryImpl can recognise these types by identity when
 * converting values to and from text. Handle classes carry the ids. Each concrete item class
 * extends both an abstract item class and its own handle class, so an item can fill any slot typed
 * by that handle. The last step of build passes each handle class and its item class to
 * ItemType.register.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The repository package, built with the Ecore API.
 * <p>
 * Item features are unsettable: a feature that is set (even to null) is a property the item holds,
 * which is how partial items are told apart. References from an item to other items are contained
 * handles, so an item is a self-contained tree.
 */
class RepositoryPackageImpl extends ModelPackageImpl implements RepositoryPackage {

    /**
     * Source of Ecore's built-in types (string, long, int, boolean, date and Java object) used as
     * attribute types below.
     */
    private static final EcorePackage TYPES = EcorePackage.eINSTANCE;

    /**
     * Set in build. RepositoryFactoryImpl compares data types against it to pick the UUID text
     * conversion.
     */
    EDataType uuid;

    EDataType lineDelimiter;

    /**
     * This and the other private EClass fields are set in build and returned by the interface
     * getters.
     */
    private EClass itemHandle;

    private EClass contributor;

    private EClass contributorRecord;

    private EClass contributorDetails;

    /**
     * Private, so the static init is the only way to make the package.
     */
    private RepositoryPackageImpl() {
        super();
    }

    /**
     * Builds the package, registers it and its item types, and returns it.
     */
    static RepositoryPackage init() {
        RepositoryPackageImpl thePackage = new RepositoryPackageImpl();
        // The new factory becomes the package's factory before build runs, and registration
        // happens inside this call, so a lookup by eNS_URI finds the finished package.
        thePackage.init(eNAME, eNS_URI, eNS_PREFIX, new RepositoryFactoryImpl());
        return thePackage;
    }

    @Override
    protected void build() {
        // The data types are created first because attributes further down use them as their
        // types.
        uuid = dataType("UUID", UUID.class); //$NON-NLS-1$
        lineDelimiter = dataType("LineDelimiter", LineDelimiter.class); //$NON-NLS-1$

        // handles and items
        itemHandle = eClass("ItemHandle", true); //$NON-NLS-1$
        attribute(itemHandle, "itemId", uuid, true); //$NON-NLS-1$
        attribute(itemHandle, "stateId", uuid, true); //$NON-NLS-1$
        // origin can hold any Java object. It is transient, so saving the object leaves it out,
        // and unlike the two ids it is not unsettable.
        EAttribute origin = attribute(itemHandle, "origin", TYPES.getEJavaObject(), false); //$NON-NLS-1$
        origin.setTransient(true);

        EClass auditableHandle = eClass("AuditableHandle", true, itemHandle); //$NON-NLS-1$

        EClass contributorHandle = eClass("ContributorHandle", false, auditableHandle); //$NON-NLS-1$
        EClass contributorRecordHandle = eClass("ContributorRecordHandle", false, auditableHandle); //$NON-NLS-1$
        EClass contributorDetailsHandle = eClass("ContributorDetailsHandle", false, auditableHandle); //$NON-NLS-1$
        EClass repositoryRootHandle = eClass("RepositoryRootHandle", false, itemHandle); //$NON-NLS-1$

        // Item extends ItemHandle, so every item also has itemId, stateId and origin.
        EClass item = eClass("Item", true, itemHandle); //$NON-NLS-1$
        attribute(item, "modified", TYPES.getEDate(), true); //$NON-NLS-1$
        containment(item, "modifiedBy", contributorHandle, false, true); //$NON-NLS-1$

        // Auditable has two supertypes, so its instances have Item's features and are also of type
        // AuditableHandle.
        EClass auditable = eClass("Auditable", true, item, auditableHandle); //$NON-NLS-1$
        // The four predecessor links are single, unsettable containments of handles, so each link
        // is an object owned by this item and travels with it.
        containment(auditable, "predecessor", auditableHandle, false, true); //$NON-NLS-1$
        containment(auditable, "mergePredecessor", auditableHandle, false, true); //$NON-NLS-1$
        containment(auditable, "workingCopyPredecessor", auditableHandle, false, true); //$NON-NLS-1$
        containment(auditable, "workingCopyMergePredecessor", auditableHandle, false, true); //$NON-NLS-1$

        EClass simpleItem = eClass("SimpleItem", true, item); //$NON-NLS-1$

        EClass contributorIdentity = eClass("ContributorIdentity", false); //$NON-NLS-1$
        attribute(contributorIdentity, "id", uuid, false); //$NON-NLS-1$
        EClass contributorUserId = eClass("ContributorUserId", false); //$NON-NLS-1$
        attribute(contributorUserId, "userId", TYPES.getEString(), false); //$NON-NLS-1$

        // Contributor gets the handle ids, modified, modifiedBy and the predecessor links from its
        // supertypes, and adds name, userId, emailAddress and a contained details handle.
        contributor = eClass("Contributor", false, auditable, contributorHandle); //$NON-NLS-1$
        attribute(contributor, "name", TYPES.getEString(), true); //$NON-NLS-1$
        attribute(contributor, "userId", TYPES.getEString(), true); //$NON-NLS-1$
        attribute(contributor, "emailAddress", TYPES.getEString(), true); //$NON-NLS-1$
        containment(contributor, "details", contributorDetailsHandle, false, true); //$NON-NLS-1$

        contributorRecord = eClass("ContributorRecord", false, auditable, contributorRecordHandle); //$NON-NLS-1$
        // identities is an unsettable list of contained ContributorIdentity objects; an item that
        // never set it is told apart from one whose list is empty.
        containment(contributorRecord, "identities", contributorIdentity, true, true); //$NON-NLS-1$

        contributorDetails = eClass("ContributorDetails", false, auditable, contributorDetailsHandle); //$NON-NLS-1$

        EClass repositoryRoot = eClass("RepositoryRoot", false, simpleItem, repositoryRootHandle); //$NON-NLS-1$

        // values and transfer objects
        EClass content = eClass("Content", false); //$NON-NLS-1$
        // Value and transfer classes have no supertype, and their features are not unsettable, so
        // they keep no difference between unset and null.
        attribute(content, "contentId", uuid, false); //$NON-NLS-1$
        attribute(content, "contentType", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(content, "characterEncoding", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(content, "contentLength", TYPES.getELong(), false); //$NON-NLS-1$
        attribute(content, "deltaPredecessor", uuid, false); //$NON-NLS-1$
        attribute(content, "lineDelimiter", lineDelimiter, false); //$NON-NLS-1$
        attribute(content, "checksum", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(content, "lineDelimiterCount", TYPES.getELong(), false); //$NON-NLS-1$

        EClass fetchResult = eClass("FetchResult", false); //$NON-NLS-1$
        // These three lists accept any ItemHandle subtype, handles or full items. Because they are
        // containments, adding an object to one of them removes it from its former container.
        containment(fetchResult, "retrievedItems", itemHandle, true, false); //$NON-NLS-1$
        containment(fetchResult, "notFoundItems", itemHandle, true, false); //$NON-NLS-1$
        containment(fetchResult, "permissionDeniedItems", itemHandle, true, false); //$NON-NLS-1$

        EClass packageDescription = eClass("PackageDescription", false); //$NON-NLS-1$
        attribute(packageDescription, "nsURI", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(packageDescription, "version", TYPES.getEString(), false); //$NON-NLS-1$

        EClass serverState = eClass("ServerStateDTO", false); //$NON-NLS-1$
        attribute(serverState, "serverStateId", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(serverState, "lastStateChangeMessage", TYPES.getEString(), false); //$NON-NLS-1$

        EClass serverDescription = eClass("ServerDescription", false); //$NON-NLS-1$
        // The description contains full RepositoryRoot and Contributor items, not their handles.
        containment(serverDescription, "repositoryRoot", repositoryRoot, false, false); //$NON-NLS-1$
        containment(serverDescription, "authenticatedContributor", contributor, false, false); //$NON-NLS-1$
        attribute(serverDescription, "publicUriRoot", TYPES.getEString(), false); //$NON-NLS-1$
        containment(serverDescription, "packageDescriptions", packageDescription, true, false); //$NON-NLS-1$
        containment(serverDescription, "serverState", serverState, false, false); //$NON-NLS-1$

        EClass externalGroup = eClass("ExternalGroup", false); //$NON-NLS-1$
        attribute(externalGroup, "name", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(externalGroup, "description", TYPES.getEString(), false); //$NON-NLS-1$

        EClass externalUser = eClass("ExternalUser", false); //$NON-NLS-1$
        attribute(externalUser, "userId", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(externalUser, "fullName", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(externalUser, "emailAddress", TYPES.getEString(), false); //$NON-NLS-1$

        EClass registryConfiguration = eClass("ExternalRegistryConfigurationDTO", false); //$NON-NLS-1$
        attribute(registryConfiguration, "queryable", TYPES.getEBoolean(), false); //$NON-NLS-1$
        attribute(registryConfiguration, "writable", TYPES.getEBoolean(), false); //$NON-NLS-1$
        attribute(registryConfiguration, "maxLimitForUserSearchQuery", TYPES.getEInt(), false); //$NON-NLS-1$
        // The attribute helper has no many flag, so setting the upper bound to -1 on its result
        // makes this a list of strings.
        attribute(registryConfiguration, "readOnlyUserAttributes", TYPES.getEString(), false).setUpperBound(-1); //$NON-NLS-1$
        containment(registryConfiguration, "groups", externalGroup, true, false); //$NON-NLS-1$

        EClass externalUsers = eClass("ExternalUsersDTO", false); //$NON-NLS-1$
        containment(externalUsers, "externalUsers", externalUser, true, false); //$NON-NLS-1$
        attribute(externalUsers, "maxLimitOfReturnedUsers", TYPES.getEInt(), false); //$NON-NLS-1$

        EClass fetchUser = eClass("FetchUserDTO", false); //$NON-NLS-1$
        // Accessors must use this exact lowercase spelling, because ModelObject.feature looks
        // features up by name and throws when no feature matches.
        containment(fetchUser, "externaluser", externalUser, false, false); //$NON-NLS-1$
        attribute(fetchUser, "readOnlyProperties", TYPES.getEString(), false).setUpperBound(-1); //$NON-NLS-1$

        EClass providerInfo = eClass("OAuthServiceProviderInfo", false); //$NON-NLS-1$
        attribute(providerInfo, "realm", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(providerInfo, "consumerKey", TYPES.getEString(), false); //$NON-NLS-1$
        attribute(providerInfo, "consumerSecret", TYPES.getEString(), false); //$NON-NLS-1$

        // These calls come after every class exists. Each one pairs a handle class with the item
        // class that extends it.
        ItemType.register(contributorHandle, contributor);
        ItemType.register(contributorRecordHandle, contributorRecord);
        ItemType.register(contributorDetailsHandle, contributorDetails);
        ItemType.register(repositoryRootHandle, repositoryRoot);
    }

    /**
     * Built like the classes above, but carrying the Java class that values of the type have.
     */
    private EDataType dataType(String name, Class<?> instanceClass) {
        EDataType dataType = ECORE.createEDataType();
        dataType.setName(name);
        dataType.setInstanceClass(instanceClass);
        getEClassifiers().add(dataType);
        return dataType;
    }

    public EClass getItemHandle() {
        return itemHandle;
    }

    public EClass getContributor() {
        return contributor;
    }

    public EClass getContributorRecord() {
        return contributorRecord;
    }

    public EClass getContributorDetails() {
        return contributorDetails;
    }
}
