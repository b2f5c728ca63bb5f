package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of CategoryType of the path-verification model.
 */
public enum CategoryType {
    CT_ARP_TABLE,
    CT_DEVICE,
    CT_FEX_INTERFACE,
    CT_GRE_TUNNELS,
    CT_INTERFACE,
    CT_IPSEC_TUNNELS,
    CT_LOAD_BALANCER_NODES,
    CT_MAC_TABLE,
    CT_NAT_INTERFACE,
    CT_NAT_SECURITY_ZONE,
    CT_SECURITY_ZONES,
    CT_TE_TUNNELS,
    CT_VLANS,
    CT_VRFS
}
