package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Folder;

public class VcFolder extends BaseVcEntity<Folder, com.pelvanix.model.core.Folder> {
}
