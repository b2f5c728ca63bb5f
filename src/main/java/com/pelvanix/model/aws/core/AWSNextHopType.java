package com.pelvanix.model.aws.core;

public enum AWSNextHopType {
    EGRESS_ONLY_INTERNET_GATEWAY,
    GATEWAY,
    INSTANCE,
    LOCAL,
    NAT_GATEWAY,
    PEERING_CONNECTION
}
