package com.ibm.team.links.common.model;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.model.Auditable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A link item. Its type is named by id, or, until the link service has resolved it, by a link type
 * handle.
 */
public class Link extends Auditable implements ILink {

    protected Link() {
        super();
    }

    public String getLinkTypeId() {
        return (String) get("linkTypeId"); //$NON-NLS-1$
    }

    public void setLinkTypeId(String linkTypeId) {
        set("linkTypeId", linkTypeId); //$NON-NLS-1$
    }

    /**
     * Set only while the type is named by handle, until the link service resolves it on save.
     */
    public ILinkTypeHandle getLinkType() {
        return (ILinkTypeHandle) get("linkType"); //$NON-NLS-1$
    }

    public void setLinkType(ILinkTypeHandle linkType) {
        setHandle("linkType", linkType); //$NON-NLS-1$
    }

    public IReference getSourceRef() {
        return (IReference) get("sourceRef"); //$NON-NLS-1$
    }

    /**
     * The reference becomes contained in the link. One that is already contained elsewhere is
     * copied, because EMF would otherwise move it out of its old container.
     */
    public void setSourceRef(IReference sourceRef) {
        set("sourceRef", contained(sourceRef)); //$NON-NLS-1$
    }

    public IReference getTargetRef() {
        return (IReference) get("targetRef"); //$NON-NLS-1$
    }

    public void setTargetRef(IReference targetRef) {
        set("targetRef", contained(targetRef)); //$NON-NLS-1$
    }

    public String getTargetImplTypeId() {
        return (String) get("targetImplTypeId"); //$NON-NLS-1$
    }

    public void setTargetImplTypeId(String targetImplTypeId) {
        set("targetImplTypeId", targetImplTypeId); //$NON-NLS-1$
    }

    /**
     * A reference that already belongs to another object is copied, so that object keeps its own.
     */
    private static Object contained(IReference reference) {
        // A reference with no container, or one that is not an EObject, is taken as it is and
        // becomes the link's own.
        if (reference instanceof EObject && ((EObject) reference).eContainer() != null) {
            return EcoreUtil.copy((EObject) reference);
        }
        return reference;
    }
}
