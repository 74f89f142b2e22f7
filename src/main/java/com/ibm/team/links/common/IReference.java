package com.ibm.team.links.common;

/**
 * One end of a link: an {@link IItemReference} to an item or an {@link IURIReference} to a URI.
 * References are made by the {@link com.ibm.team.links.common.factory.IReferenceFactory}.
 */
public interface IReference {
}
