/*
 * Holds one VPC peering connection: references to the acceptor and requester VPCs, its peering
 * connection id, and a status code and message as strings.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpcPeeringConnection extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVpcPeeringConnection.config";
    /**
     * Acceptor and requester are separate fields, so swapping them swaps the roles. Nothing checks
     * that they differ or are non-null.
     */
    private Reference acceptorVpc;
    private Reference requesterVpc;
    /**
     * The code and message are set separately, and nothing keeps them consistent.
     */
    private String statusCode;
    private String statusMessage;
    private String vpcPeeringConnectionId;

    public Reference getAcceptorVpc() {
        return acceptorVpc;
    }

    public void setAcceptorVpc(Reference acceptorVpc) {
        this.acceptorVpc = acceptorVpc;
    }

    public Reference getRequesterVpc() {
        return requesterVpc;
    }

    public void setRequesterVpc(Reference requesterVpc) {
        this.requesterVpc = requesterVpc;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getVpcPeeringConnectionId() {
        return vpcPeeringConnectionId;
    }

    public void setVpcPeeringConnectionId(String vpcPeeringConnectionId) {
        this.vpcPeeringConnectionId = vpcPeeringConnectionId;
    }
}
