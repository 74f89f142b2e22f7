package com.ibm.team.links.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The links model package. It is built in code and registered in
 * {@link EPackage.Registry#INSTANCE} under {@link #eNS_URI} when {@link #eINSTANCE} is first used,
 * together with the item types of links and link types.
 */
public interface LinksPackage extends EPackage {

    public static final String eNAME = "links"; //$NON-NLS-1$

    public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

    public static final String eNS_PREFIX = "links"; //$NON-NLS-1$

    public static final LinksPackage eINSTANCE = LinksPackageImpl.init();

    public EClass getLink();

    public EClass getLinkType();
}
