package com.pelvanix.model.core.hybridconnect.aws;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: AWS dx tunnel.
 */
public class AWSDxTunnel extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel.config";

    private Reference dxConnection;
    private Reference dxTunnelConfig;
    private Reference gatewayRouter;

    public Reference getDxConnection() {
        return dxConnection;
    }

    public void setDxConnection(Reference dxConnection) {
        this.dxConnection = dxConnection;
    }

    public Reference getDxTunnelConfig() {
        return dxTunnelConfig;
    }

    public void setDxTunnelConfig(Reference dxTunnelConfig) {
        this.dxTunnelConfig = dxTunnelConfig;
    }

    public Reference getGatewayRouter() {
        return gatewayRouter;
    }

    public void setGatewayRouter(Reference gatewayRouter) {
        this.gatewayRouter = gatewayRouter;
    }
}
