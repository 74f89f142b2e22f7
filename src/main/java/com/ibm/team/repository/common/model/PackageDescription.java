package com.ibm.team.repository.common.model;

/**
 * A model package the server knows: its namespace URI and version.
 */
public class PackageDescription extends ModelObject {

    /**
     * Instances come from createPackageDescription, which sets the class before any accessor runs.
     */
    protected PackageDescription() {
        super();
    }

    public String getNsURI() {
        return (String) get("nsURI"); //$NON-NLS-1$
    }

    public void setNsURI(String nsURI) {
        set("nsURI", nsURI); //$NON-NLS-1$
    }

    public String getVersion() {
        return (String) get("version"); //$NON-NLS-1$
    }

    public void setVersion(String version) {
        set("version", version); //$NON-NLS-1$
    }
}
