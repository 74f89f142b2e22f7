package com.ibm.team.links.common.model;

import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IDtoReverseConverter;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * A link type item, as the link service hands it out. It converts to itself.
 */
public class LinkType extends SimpleItem implements ILinkType, ILinkTypeHandle, IDtoReverseConverter<ILinkType> {

    protected LinkType() {
        super();
    }

    /**
     * The id that links of this type carry in their linkTypeId.
     */
    public String getLinkTypeId() {
        return (String) get("linkTypeId"); //$NON-NLS-1$
    }

    public void setLinkTypeId(String linkTypeId) {
        set("linkTypeId", linkTypeId); //$NON-NLS-1$
    }

    /**
     * The link service answers the type itself as its converter, so no conversion is needed.
     */
    public ILinkType toJavaObject() {
        return this;
    }
}
