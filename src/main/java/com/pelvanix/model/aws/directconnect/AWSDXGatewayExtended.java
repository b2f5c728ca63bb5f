package com.pelvanix.model.aws.directconnect;

import java.util.ArrayList;
import java.util.List;

/**
 * A AWS object as the collector sends it (read from JSON).
 */
public class AWSDXGatewayExtended {
    private String directConnectGateway;
    private List<String> dxGatewayAssociations = new ArrayList<>();

    public String getDirectConnectGateway() {
        return directConnectGateway;
    }

    public void setDirectConnectGateway(String directConnectGateway) {
        this.directConnectGateway = directConnectGateway;
    }

    public List<String> getDxGatewayAssociations() {
        return dxGatewayAssociations;
    }

    public void setDxGatewayAssociations(List<String> dxGatewayAssociations) {
        this.dxGatewayAssociations = dxGatewayAssociations;
    }
}
