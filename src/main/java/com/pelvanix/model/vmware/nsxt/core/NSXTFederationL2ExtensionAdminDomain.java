package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;

/**
 * The address domain shared by segments stretched across NSX-T federation sites.
 */
public class NSXTFederationL2ExtensionAdminDomain extends L2ExtensionAdminDomain {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFederationL2ExtensionAdminDomain.config";
}
