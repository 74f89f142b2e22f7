package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.model.LinksFactory;
import com.ibm.team.repository.common.IItemHandle;

import java.net.URI;

/**
 * Makes the references that are the ends of links.
 */
public interface IReferenceFactory {

    /**
     * The links model factory; reading it first builds and registers the links package.
     */
    public static final IReferenceFactory INSTANCE = LinksFactory.eINSTANCE;

    /**
     * @param item a handle or an item; the reference keeps a handle with its item id and state id
     * @return a reference to the item
     */
    public IItemReference createReferenceToItem(IItemHandle item);

    /**
     * The reference keeps the URI as its text, and a null URI stays null.
     */
    public IURIReference createReferenceFromURI(URI uri);
}
