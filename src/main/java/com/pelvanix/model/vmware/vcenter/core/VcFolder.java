package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Folder;

/**
 * What a store program receives: the Folder payload of an SDM, parsed into its vendor object, and
 * the Folder built from it.
 */
public class VcFolder extends BaseVcEntity<Folder, com.pelvanix.model.core.Folder> {
}
