package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;

/**
 * An address domain of an NSX policy manager.
 */
public class PolicyManagerFlowContext extends FlowContext<EipBasedFlowLookupTable> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PolicyManagerFlowContext.config";
}
