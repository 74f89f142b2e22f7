package com.ibm.team.repository.client.internal.property;

/**
 * Constants for Repository Client Internal properties
 */
public interface IRepositoryClientPropertyConstants {

    /**
     * Every property name below is this prefix plus a suffix, for example
     * "com.ibm.team.repository.client.internal.useItemRest".
     */
    String PREFIX = "com.ibm.team.repository.client.internal."; //$NON-NLS-1$
    String USE_ITEM_REST= PREFIX+"useItemRest"; //$NON-NLS-1$
	String USE_CONTENT_REST= PREFIX+"useContentRest"; //$NON-NLS-1$
   
}
