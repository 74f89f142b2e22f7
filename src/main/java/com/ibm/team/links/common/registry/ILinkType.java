package com.ibm.team.links.common.registry;

/**
 * A link type known to the repository.
 */
public interface ILinkType {

    /**
     * @return the id that links of this type carry
     */
    public String getLinkTypeId();
}
