/*
 * Holds what a business policy does with the traffic it matches. It has route details for each of
 * three directions (edge to cloud, edge to data center and edge to edge), plus NAT, QoS, SLA and a
 * route type string. VeloCloudBusinessPolicy holds one as its action, and each nested part stays
 * null until set.
 */
package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyAction {
    private PolicyRouteDetails edge2Cloud;
    private PolicyRouteDetails edge2DataCenter;
    private PolicyRouteDetails edge2Edge;
    private PolicyNAT nat;
    private PolicyQoS qos;
    /**
     * Free text; nothing here checks it against the three route detail fields.
     */
    private String routeType;
    private PolicySLA sla;

    public PolicyRouteDetails getEdge2Cloud() {
        return edge2Cloud;
    }

    public void setEdge2Cloud(PolicyRouteDetails edge2Cloud) {
        this.edge2Cloud = edge2Cloud;
    }

    public PolicyRouteDetails getEdge2DataCenter() {
        return edge2DataCenter;
    }

    public void setEdge2DataCenter(PolicyRouteDetails edge2DataCenter) {
        this.edge2DataCenter = edge2DataCenter;
    }

    public PolicyRouteDetails getEdge2Edge() {
        return edge2Edge;
    }

    public void setEdge2Edge(PolicyRouteDetails edge2Edge) {
        this.edge2Edge = edge2Edge;
    }

    public PolicyNAT getNat() {
        return nat;
    }

    public void setNat(PolicyNAT nat) {
        this.nat = nat;
    }

    public PolicyQoS getQos() {
        return qos;
    }

    public void setQos(PolicyQoS qos) {
        this.qos = qos;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public PolicySLA getSla() {
        return sla;
    }

    public void setSla(PolicySLA sla) {
        this.sla = sla;
    }
}
