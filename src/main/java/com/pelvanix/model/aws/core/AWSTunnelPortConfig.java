package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTunnelPortConfig extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTunnelPortConfig.config";
    private Reference awsVPNConnection;
    private List<IpAddress> subnets = new ArrayList<>();

    public Reference getAwsVPNConnection() {
        return awsVPNConnection;
    }

    public void setAwsVPNConnection(Reference awsVPNConnection) {
        this.awsVPNConnection = awsVPNConnection;
    }

    public List<IpAddress> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<IpAddress> subnets) {
        this.subnets = subnets;
    }
}
