/*
 * Pairs an SDK VpnGateway with the ids of VPN connections, kept as strings rather than connection
 * objects.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.VpnGateway;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpnGatewayExtended extends BaseDataEntity {
    /**
     * The id list starts empty, keeps insertion order and allows the same id twice. The getter
     * returns the live list, so callers can append to it directly.
     */
    private List<String> vpnConnectionIds = new ArrayList<>();
    private VpnGateway vpnGateway;

    public List<String> getVpnConnectionIds() {
        return vpnConnectionIds;
    }

    public void setVpnConnectionIds(List<String> vpnConnectionIds) {
        this.vpnConnectionIds = vpnConnectionIds;
    }

    public VpnGateway getVpnGateway() {
        return vpnGateway;
    }

    public void setVpnGateway(VpnGateway vpnGateway) {
        this.vpnGateway = vpnGateway;
    }
}
