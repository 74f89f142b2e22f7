package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The repository model package. It is built in code and registered in
 * {@link EPackage.Registry#INSTANCE} under {@link #eNS_URI} when {@link #eINSTANCE} is first used.
 */
public interface RepositoryPackage extends EPackage {

    public static final String eNAME = "repository"; //$NON-NLS-1$

    /**
     * The registry key and the namespace of saved documents; data saved under another URI does not
     * resolve to this package.
     */
    public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

    public static final String eNS_PREFIX = "repository"; //$NON-NLS-1$

    /**
     * Initializing this interface builds the package. RepositoryFactory.eINSTANCE reads this
     * field, so whichever is used first triggers the build.
     */
    public static final RepositoryPackage eINSTANCE = RepositoryPackageImpl.init();

    /**
     * @return the abstract class of all handles and items
     */
    public EClass getItemHandle();

    /**
     * The getters of the package return the classes stored by build.
     */
    public EClass getContributor();

    public EClass getContributorRecord();

    public EClass getContributorDetails();
}
