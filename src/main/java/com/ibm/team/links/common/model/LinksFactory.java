package com.ibm.team.links.common.model;

import com.ibm.team.links.common.factory.IReferenceFactory;

import org.eclipse.emf.ecore.EFactory;

/**
 * Factory of the links model; it also makes the references of links.
 */
public interface LinksFactory extends EFactory, IReferenceFactory {

    /**
     * Reading this initializes LinksPackage first, which builds the package with this factory.
     */
    public static final LinksFactory eINSTANCE = (LinksFactory) LinksPackage.eINSTANCE.getEFactoryInstance();

    /**
     * @return a new link type item with a new item id and no state id
     */
    public LinkType createLinkType();
}
