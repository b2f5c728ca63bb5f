package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Reference;

/**
 * The canonical device distributed router as the programs store it in the config store.
 */
public class DeviceDistributedRouter extends EdgeDevice {
    private ControllerConnection controllerConnection;
    private Reference distributedRouter;
    private Reference host;

    public ControllerConnection getControllerConnection() {
        return controllerConnection;
    }

    public void setControllerConnection(ControllerConnection controllerConnection) {
        this.controllerConnection = controllerConnection;
    }

    public Reference getDistributedRouter() {
        return distributedRouter;
    }

    public void setDistributedRouter(Reference distributedRouter) {
        this.distributedRouter = distributedRouter;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    /**
     * The controller connection values the programs name.
     */
    public static enum ControllerConnection {
        CONNECTED,
        NOT_CONNECTED;
    }
}
