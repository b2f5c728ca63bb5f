/*
 * Wraps one SDK VpcPeeringConnection for the canonical store; the setter keeps the given reference
 * without copying, and the getter returns it, null until set.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.VpcPeeringConnection;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpcPeeringConnectionExtended extends BaseDataEntity {
    private VpcPeeringConnection vpcPeeringConnection;

    public VpcPeeringConnection getVpcPeeringConnection() {
        return vpcPeeringConnection;
    }

    public void setVpcPeeringConnection(VpcPeeringConnection vpcPeeringConnection) {
        this.vpcPeeringConnection = vpcPeeringConnection;
    }
}
