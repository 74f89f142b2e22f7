package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a link type item.
 */
public interface ILinkTypeHandle extends IItemHandle {
}
