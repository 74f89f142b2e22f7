/*
 * Instantiates the Java classes of the links model by class name and makes the two kinds of link
 * end. newInstance maps each classifier name to its class. The reference methods look their
 * classifier up by name in this factory's package, create it through the inherited create, and
 * then set the one feature each reference holds.
 */
package com.ibm.team.links.common.model;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ModelFactoryImpl;
import com.ibm.team.repository.common.model.ModelObject;

import java.net.URI;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Creates the Java classes of the links model, so that EcoreUtil.copy and XMI loading give back
 * the same types.
 */
class LinksFactoryImpl extends ModelFactoryImpl implements LinksFactory {

    LinksFactoryImpl() {
        super();
    }

    @Override
    protected ModelObject newInstance(String className) {
        // The names must match the classifier names the links package builds; a name with no case
        // here is refused with an IllegalArgumentException.
        switch (className) {
        case "Link": //$NON-NLS-1$
            return new Link();
        case "LinkHandle": //$NON-NLS-1$
            return new LinkHandle();
        case "LinkType": //$NON-NLS-1$
            return new LinkType();
        case "LinkTypeHandle": //$NON-NLS-1$
            return new LinkTypeHandle();
        case "ItemReference": //$NON-NLS-1$
            return new ItemReference();
        case "URIReference": //$NON-NLS-1$
            return new URIReference();
        default:
            throw new IllegalArgumentException("The class '" + className + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private EObject createObject(String className) {
        return create((EClass) getEPackage().getEClassifier(className));
    }

    public LinkType createLinkType() {
        return (LinkType) ItemType.forEClass(((LinksPackage) getEPackage()).getLinkType()).createItem();
    }

    public IItemReference createReferenceToItem(IItemHandle item) {
        ItemReference reference = (ItemReference) createObject("ItemReference"); //$NON-NLS-1$
        // Only the item type, item id and state id go into a new handle, so a full item passed in
        // is not itself kept inside the reference.
        reference.setReferencedItem(item.getItemType().createItemHandle(item.getItemId(), item.getStateId()));
        return reference;
    }

    public IURIReference createReferenceFromURI(URI uri) {
        URIReference reference = (URIReference) createObject("URIReference"); //$NON-NLS-1$
        // setURI stores the URI's text, and a null uri stays null, so getURI also gives null back.
        reference.setURI(uri);
        return reference;
    }
}
