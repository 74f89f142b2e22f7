/*
 * Builds an Ecore package in code. A subclass calls init once. init names the package, attaches
 * its factory, runs the subclass's build to add classifiers through the eClass, attribute and
 * containment helpers, then freezes the package and registers it under its namespace URI. Each
 * helper creates its element with the shared Ecore factory, sets its properties and adds it to its
 * owner before returning it, so build can set more properties on the result.
 */
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Base of the models built in code with the Ecore API: the steps that make the package, its
 * classes and their features.
 */
public abstract class ModelPackageImpl extends EPackageImpl {

    /**
     * Shared Ecore factory used by the helpers below, and by subclasses that create other kinds of
     * classifier.
     */
    protected static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;

    /**
     * Names the package, builds it, freezes it and registers it under its namespace URI.
     */
    protected void init(String name, String nsURI, String nsPrefix, EFactory factory) {
        setName(name);
        setNsURI(nsURI);
        setNsPrefix(nsPrefix);
        setEFactoryInstance(factory);
        // build must run before freeze and registration, so the package is complete by the time
        // anyone can look it up by its URI.
        build();
        freeze();
        EPackage.Registry.INSTANCE.put(nsURI, this);
    }

    /**
     * Adds the classes of the package.
     */
    protected abstract void build();

    /**
     * A supertype must already exist when it is passed here, so build has to create base classes
     * before the classes that extend them.
     */
    protected EClass eClass(String name, boolean isAbstract, EClass... superTypes) {
        EClass eClass = ECORE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(isAbstract);
        for (EClass superType : superTypes) {
            eClass.getESuperTypes().add(superType);
        }
        getEClassifiers().add(eClass);
        return eClass;
    }

    protected EAttribute attribute(EClass owner, String name, EClassifier type, boolean unsettable) {
        EAttribute attribute = ECORE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        attribute.setUnsettable(unsettable);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    protected EReference containment(EClass owner, String name, EClass type, boolean many, boolean unsettable) {
        EReference reference = ECORE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(true);
        // An upper bound of -1 is Ecore's unbounded value, so many gives a list feature; otherwise
        // the feature holds a single object.
        reference.setUpperBound(many ? -1 : 1);
        reference.setUnsettable(unsettable);
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }
}
