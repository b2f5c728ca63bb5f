package com.pelvanix.programs.topology.path;

public class EndpointStrategySelector {

    private EPSelectorFacade selectorContext;

    public EndpointStrategySelector(EPSelectorFacade selectorContext) {
        this.selectorContext = selectorContext;
    }

    /**
     * Picks a selector by the endpoint key's object type, and several types share one selector. A
     * new instance is made on every call, and unlisted types return null, which callers must
     * handle.
     */
    IEndpointSelector getStrategy(PathEndpointV2 pe) {
        switch (pe.getModelKey().getObjectType()) {
            case 1:
            case 601:
                return new VMEndpointSelector(selectorContext);
            case 18:
            case 615:
                return new VnicEndpointSelector(selectorContext);
            case 514:
                return new UnknownIPEndpointSelector(selectorContext);
            case 872:
                return new LBServerEndpointSelector(selectorContext);
            case 874:
            case 1203:
                return new VelocloudEndpointSelector(selectorContext);
            case 1504:
            case 1505:
            case 1508:
                return new NSXTEndpointSelector(selectorContext);
            default:
                return null;
        }
    }
}
