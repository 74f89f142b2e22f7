package com.ibm.team.links.common.model;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ModelPackageImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The links package, built with the Ecore API on top of the repository package. Like the
 * repository items, item features are unsettable and the ends of a link are contained, so a link
 * is a self-contained tree.
 */
class LinksPackageImpl extends ModelPackageImpl implements LinksPackage {

    private EClass link;

    private EClass linkType;

    private LinksPackageImpl() {
        super();
    }

    /**
     * Builds the package, registers it and its item types, and returns it.
     */
    static LinksPackage init() {
        LinksPackageImpl thePackage = new LinksPackageImpl();
        thePackage.init(eNAME, eNS_URI, eNS_PREFIX, new LinksFactoryImpl());
        return thePackage;
    }

    @Override
    protected void build() {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EClassifier string = EcorePackage.eINSTANCE.getEString();
        EClass itemHandle = repository.getItemHandle();

        // Reference is the shared supertype of link ends; only its two subclasses are ever made.
        EClass reference = eClass("Reference", true); //$NON-NLS-1$
        EClass itemReference = eClass("ItemReference", false, reference); //$NON-NLS-1$
        // The handle is contained, so a copied reference carries its own copy.
        containment(itemReference, "referencedItem", itemHandle, false, false); //$NON-NLS-1$
        EClass uriReference = eClass("URIReference", false, reference); //$NON-NLS-1$
        attribute(uriReference, "uri", string, false); //$NON-NLS-1$

        EClass linkTypeHandle = eClass("LinkTypeHandle", false, itemHandle); //$NON-NLS-1$
        // LinkType is also a LinkTypeHandle, so a fetched type can stand where a handle is
        // expected.
        linkType = eClass("LinkType", false, (EClass) repository.getEClassifier("SimpleItem"), linkTypeHandle); //$NON-NLS-1$ //$NON-NLS-2$
        attribute(linkType, "linkTypeId", string, true); //$NON-NLS-1$

        EClass linkHandle = eClass("LinkHandle", false, (EClass) repository.getEClassifier("AuditableHandle")); //$NON-NLS-1$ //$NON-NLS-2$
        // Link is also a LinkHandle, so a link can be passed where its handle is expected.
        link = eClass("Link", false, (EClass) repository.getEClassifier("Auditable"), linkHandle); //$NON-NLS-1$ //$NON-NLS-2$
        attribute(link, "linkTypeId", string, true); //$NON-NLS-1$
        containment(link, "linkType", linkTypeHandle, false, true); //$NON-NLS-1$
        // Both ends are contained: the link owns its references, which is why Link copies ones
        // owned elsewhere.
        containment(link, "sourceRef", reference, false, true); //$NON-NLS-1$
        containment(link, "targetRef", reference, false, true); //$NON-NLS-1$
        attribute(link, "targetImplTypeId", string, true); //$NON-NLS-1$

        // Pairs each handle class with its item class; ILink.ITEM_TYPE and createLinkType depend
        // on these registrations.
        ItemType.register(linkHandle, link);
        ItemType.register(linkTypeHandle, linkType);
    }

    public EClass getLink() {
        return link;
    }

    public EClass getLinkType() {
        return linkType;
    }
}
