package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Base of the factories of the models built in code: creates the Java class of each class of its
 * package, so that EcoreUtil.copy and XMI loading give back the same types.
 */
public abstract class ModelFactoryImpl extends EFactoryImpl {

    @Override
    public EObject create(EClass eClass) {
        // Classes of any other package go to the default creation, so newInstance only ever gets
        // names of this package's classes.
        if (eClass.getEPackage() != getEPackage()) {
            return super.create(eClass);
        }
        ModelObject result = newInstance(eClass.getName());
        // Must come before any accessor call, since ModelObject looks features up through
        // eClass().
        result.eSetClass(eClass);
        return result;
    }

    /**
     * @return a new instance of the Java class of the package's class of that name
     */
    protected abstract ModelObject newInstance(String className);
}
