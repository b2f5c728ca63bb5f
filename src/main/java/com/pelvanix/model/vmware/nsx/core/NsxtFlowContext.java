package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;

/**
 * An address domain behind an NSX-T logical router.
 */
public class NsxtFlowContext extends FlowContext<EipBasedFlowLookupTable> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NsxtFlowContext.config";
}
