package com.pelvanix.model.core;

/**
 * Entity: NSXT load balancer.
 */
public class NSXTLoadBalancer extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTLoadBalancer.config";

    private Reference logicalRouterRef;

    public Reference getLogicalRouterRef() {
        return logicalRouterRef;
    }

    public void setLogicalRouterRef(Reference logicalRouterRef) {
        this.logicalRouterRef = logicalRouterRef;
    }
}
