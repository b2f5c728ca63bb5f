package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * The canonical device distributed router as the programs store it in the config store.
 */
public class DeviceDistributedRouter extends EdgeDevice {
    private ControllerConnection controllerConnection;
    private Reference distributedRouter;
    private Reference host;

    public DeviceDistributedRouter() {
    }

    /**
     * The instance of a distributed router on one host: its guid joins the host's guid and the
     * router's guid, and it takes the router's name.
     */
    public DeviceDistributedRouter(LogicalRouter router, Reference host, String hostGuid) {
        setObjectGuid(VMwareModelUtils.getObjectGuid(router.getObjectGuid(), hostGuid));
        setName(router.getName());
        this.distributedRouter = Reference.createCanonicalRef(router);
        this.host = host;
    }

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
