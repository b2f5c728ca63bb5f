package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.FlowContext;

/**
 * The address domain of an AWS VPC.
 */
public class AWSFlowContext extends FlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSFlowContext.config";
}
