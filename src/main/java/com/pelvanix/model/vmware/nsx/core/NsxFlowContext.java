package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;

/**
 * The canonical nsx flow context as the programs store it in the config store: the kind of the
 * layer3 domains and NSX-T manager domains that the NSX admin domain services fill (parent, child
 * domains, vrf and lookup table come from FlowContext).
 */
public class NsxFlowContext extends FlowContext<EipBasedFlowLookupTable> {
}
