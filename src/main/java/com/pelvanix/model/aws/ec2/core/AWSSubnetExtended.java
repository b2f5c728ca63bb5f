/*
 * Pairs an SDK Subnet with the id of a route table, held as a bare string rather than the table
 * object; both stay null until their setters run.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.Subnet;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSSubnetExtended extends BaseDataEntity {
    private String routeTableId;
    private Subnet subnet;

    public String getRouteTableId() {
        return routeTableId;
    }

    public void setRouteTableId(String routeTableId) {
        this.routeTableId = routeTableId;
    }

    public Subnet getSubnet() {
        return subnet;
    }

    public void setSubnet(Subnet subnet) {
        this.subnet = subnet;
    }
}
