package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.FlowContext;

/**
 * The address domain shared by networks stretched through an HCX layer-2 extension.
 */
public class HcxL2ExtensionAdminDomain extends FlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HcxL2ExtensionAdminDomain.config";
}
