/*
 * Chooses the endpoint-resolution strategy for a path endpoint from its model key's object type,
 * handing each strategy the shared facade.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.model.protobufs.ObjectType;

public class EndpointStrategySelector {

    private EPSelectorFacade selectorContext;

    public EndpointStrategySelector(EPSelectorFacade selectorContext) {
        this.selectorContext = selectorContext;
    }

    /**
     * Creates a new selector on every call. Several types share one selector; for example, VM and
     * AWS instance both get VMEndpointSelector, and the Kubernetes types get NSXTEndpointSelector.
     */
    IEndpointSelector getStrategy(PathEndpointV2 pe) {
        switch (pe.getModelKey().getObjectType()) {
            case ObjectType.VM_VALUE:
            case ObjectType.AWS_INSTANCE_VALUE:
                return new VMEndpointSelector(selectorContext);
            case ObjectType.VNIC_VALUE:
            case ObjectType.AWS_INTERFACE_VALUE:
                return new VnicEndpointSelector(selectorContext);
            case ObjectType.SECURITY_INTERNET_VALUE:
                return new UnknownIPEndpointSelector(selectorContext);
            case ObjectType.PHYSICAL_SERVER_VALUE:
                return new LBServerEndpointSelector(selectorContext);
            case 874:
            case ObjectType.VELOCLOUD_EDGE_VALUE:
                return new VelocloudEndpointSelector(selectorContext);
            case ObjectType.KUBERNETES_SERVICE_VALUE:
            case ObjectType.KUBERNETES_POD_VALUE:
            case ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE:
                return new NSXTEndpointSelector(selectorContext);
            // Any type not listed returns null, so callers must check for null before using the
            // result.
            default:
                return null;
        }
    }
}
