package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;

/**
 * The address domain shared by networks stretched through an HCX layer-2 extension.
 */
public class HcxL2ExtensionAdminDomain extends L2ExtensionAdminDomain {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HcxL2ExtensionAdminDomain.config";
}
