package com.ibm.team.links.common.model;

import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The links package, built with the Ecore API on top of the repository package. Like the
 * repository items, item features are unsettable and the ends of a link are contained, so a link
 * is a self-contained tree.
 */
class LinksPackageImpl extends EPackageImpl implements LinksPackage {

    private static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;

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
        thePackage.setName(eNAME);
        thePackage.setNsURI(eNS_URI);
        thePackage.setNsPrefix(eNS_PREFIX);
        thePackage.setEFactoryInstance(new LinksFactoryImpl());
        thePackage.build();
        thePackage.freeze();
        EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
        return thePackage;
    }

    private void build() {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EClassifier string = EcorePackage.eINSTANCE.getEString();
        EClass itemHandle = repository.getItemHandle();

        EClass reference = eClass("Reference", true); //$NON-NLS-1$
        EClass itemReference = eClass("ItemReference", false, reference); //$NON-NLS-1$
        feature(itemReference, "referencedItem", itemHandle, false); //$NON-NLS-1$
        EClass uriReference = eClass("URIReference", false, reference); //$NON-NLS-1$
        feature(uriReference, "uri", string, false); //$NON-NLS-1$

        EClass linkTypeHandle = eClass("LinkTypeHandle", false, itemHandle); //$NON-NLS-1$
        linkType = eClass("LinkType", false, (EClass) repository.getEClassifier("SimpleItem"), linkTypeHandle); //$NON-NLS-1$ //$NON-NLS-2$
        feature(linkType, "linkTypeId", string, true); //$NON-NLS-1$

        EClass linkHandle = eClass("LinkHandle", false, (EClass) repository.getEClassifier("AuditableHandle")); //$NON-NLS-1$ //$NON-NLS-2$
        link = eClass("Link", false, (EClass) repository.getEClassifier("Auditable"), linkHandle); //$NON-NLS-1$ //$NON-NLS-2$
        feature(link, "linkTypeId", string, true); //$NON-NLS-1$
        feature(link, "linkType", linkTypeHandle, true); //$NON-NLS-1$
        feature(link, "sourceRef", reference, true); //$NON-NLS-1$
        feature(link, "targetRef", reference, true); //$NON-NLS-1$
        feature(link, "targetImplTypeId", string, true); //$NON-NLS-1$

        ItemType.register(linkHandle, link);
        ItemType.register(linkTypeHandle, linkType);
    }

    private EClass eClass(String name, boolean isAbstract, EClass... superTypes) {
        EClass eClass = ECORE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(isAbstract);
        for (EClass superType : superTypes) {
            eClass.getESuperTypes().add(superType);
        }
        getEClassifiers().add(eClass);
        return eClass;
    }

    /**
     * Adds an attribute, or a single contained reference when the type is a class.
     */
    private void feature(EClass owner, String name, EClassifier type, boolean unsettable) {
        EStructuralFeature feature;
        if (type instanceof EClass) {
            EReference reference = ECORE.createEReference();
            reference.setContainment(true);
            feature = reference;
        } else {
            feature = ECORE.createEAttribute();
        }
        feature.setName(name);
        feature.setEType(type);
        feature.setUnsettable(unsettable);
        owner.getEStructuralFeatures().add(feature);
    }

    public EClass getLink() {
        return link;
    }

    public EClass getLinkType() {
        return linkType;
    }
}
