package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.FlowContext;

/**
 * The address domain of an NSX-T manager.
 */
public class NSXTManagerFlowContext extends FlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTManagerFlowContext.config";
}
