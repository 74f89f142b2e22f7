package com.ibm.team.repository.common.internal.util;

/**
 * The model (EMF package) of a component.
 */
public interface IModelElementDescriptor {

    /**
     * @return the namespace URI of the model
     */
    String getUriAttribute();

    /**
     * @param localVersion the version of the model here
     * @param remoteVersion the version of the model on the server, or <code>null</code> if the
     *        server did not tell
     * @return true if the two sides can exchange objects of the model
     */
    boolean isClientAndServerCompatible(String localVersion, String remoteVersion);
}
