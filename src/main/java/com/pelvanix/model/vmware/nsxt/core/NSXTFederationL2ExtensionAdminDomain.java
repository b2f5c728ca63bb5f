package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.FlowContext;

/**
 * The address domain shared by segments stretched across NSX-T federation sites.
 */
public class NSXTFederationL2ExtensionAdminDomain extends FlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFederationL2ExtensionAdminDomain.config";
}
