/*
 * Pairs an AWS SDK DirectConnectGateway with a list of association ids held as strings.
 */
package com.pelvanix.model.aws.directconnect;

import com.amazonaws.services.directconnect.model.DirectConnectGateway;
import java.util.ArrayList;
import java.util.List;

/**
 * A AWS object as the collector sends it (read from JSON).
 */
public class AWSDXGatewayExtended {
    private DirectConnectGateway directConnectGateway;
    /**
     * Starts as an empty ArrayList, so a gateway whose associations are never set yields an empty
     * list, not null. The list keeps order and allows repeats.
     */
    private List<String> dxGatewayAssociations = new ArrayList<>();

    public DirectConnectGateway getDirectConnectGateway() {
        return directConnectGateway;
    }

    public void setDirectConnectGateway(DirectConnectGateway directConnectGateway) {
        this.directConnectGateway = directConnectGateway;
    }

    public List<String> getDxGatewayAssociations() {
        return dxGatewayAssociations;
    }

    public void setDxGatewayAssociations(List<String> dxGatewayAssociations) {
        this.dxGatewayAssociations = dxGatewayAssociations;
    }
}
