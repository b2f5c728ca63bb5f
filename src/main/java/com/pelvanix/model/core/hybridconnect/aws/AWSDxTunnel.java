/*
 * A BaseDataEntity describing one tunnel: remote IP and ASN, MTU, an AWSDxTunnelState, a
 * connection id string, and references to its connection, tunnel config and gateway router. All
 * fields are independent holders. Nothing keeps dxConnectionId and the dxConnection reference in
 * step.
 */
package com.pelvanix.model.core.hybridconnect.aws;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.hybridconnect.AWSDxTunnelState;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: AWS dx tunnel.
 */
public class AWSDxTunnel extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel.config";
    private IpAddress remoteIp;
    /**
     * A boxed Integer, so null marks an unset ASN, unlike mtu below, which defaults to 0.
     */
    private Integer remoteAsn;
    /**
     * A primitive int, so it is 0 until set. No range is enforced.
     */
    private int mtu;
    /**
     * Null until set, otherwise one of AWSDxTunnelState's values, UP or DOWN.
     */
    private AWSDxTunnelState dxTunnelState;
    /**
     * Kept as a raw string alongside the dxConnection reference. Setting one does not update the
     * other.
     */
    private String dxConnectionId;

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

    public String getDxConnectionId() {
        return dxConnectionId;
    }

    public void setDxConnectionId(String dxConnectionId) {
        this.dxConnectionId = dxConnectionId;
    }

    public AWSDxTunnelState getDxTunnelState() {
        return dxTunnelState;
    }

    public void setDxTunnelState(AWSDxTunnelState dxTunnelState) {
        this.dxTunnelState = dxTunnelState;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public Integer getRemoteAsn() {
        return remoteAsn;
    }

    public void setRemoteAsn(Integer remoteAsn) {
        this.remoteAsn = remoteAsn;
    }

    public IpAddress getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(IpAddress remoteIp) {
        this.remoteIp = remoteIp;
    }
}
