package com.pelvanix.datacontracts;

/**
 * The instance of a distributed router on a host, with the host and the router.
 */
public class DeviceDistributedRouterUI extends PelvanixBaseUiObject {

    private ReferenceUI host;
    private ReferenceUI distributedRouter;

    public ReferenceUI getHost() {
        return host;
    }

    public void setHost(ReferenceUI host) {
        this.host = host;
    }

    public ReferenceUI getDistributedRouter() {
        return distributedRouter;
    }

    public void setDistributedRouter(ReferenceUI distributedRouter) {
        this.distributedRouter = distributedRouter;
    }

}
