package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.FlowContext;

/**
 * The address domain of an AWS VPC.
 */
public class AWSFlowContext extends FlowContext<EipBasedFlowLookupTable> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSFlowContext.config";

    /** The VPC whose address domain this is. */
    private Reference vpc;

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
