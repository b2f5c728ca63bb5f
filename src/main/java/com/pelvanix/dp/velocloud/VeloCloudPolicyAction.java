package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyAction {

    private VeloCloudPolicyNAT nat;
    private VeloCloudPolicyQOS qos;
    private VeloCloudPolicySLA sla;
    private String routeType;
    /**
     * The three route-detail fields share one type. Nothing here links routeType to any of them,
     * so a caller must check each one's has...() itself.
     */
    private VeloCloudPolicyRouteDetails edge2CloudRouteAction;
    private VeloCloudPolicyRouteDetails edge2DataCenterRouteAction;
    private VeloCloudPolicyRouteDetails edge2EdgeRouteAction;

    public boolean hasNat() {
        return nat != null;
    }

    public VeloCloudPolicyNAT getNat() {
        // While nat is null, each call builds a new empty object that is never stored, so changes
        // made to it are lost and hasNat() stays false.
        return nat == null ? new VeloCloudPolicyNAT() : nat;
    }

    public boolean hasQos() {
        return qos != null;
    }

    public VeloCloudPolicyQOS getQos() {
        return qos == null ? new VeloCloudPolicyQOS() : qos;
    }

    public boolean hasSla() {
        return sla != null;
    }

    public VeloCloudPolicySLA getSla() {
        return sla == null ? new VeloCloudPolicySLA() : sla;
    }

    public boolean hasRouteType() {
        return routeType != null;
    }

    public String getRouteType() {
        return routeType == null ? "" : routeType;
    }

    public boolean hasEdge2CloudRouteAction() {
        return edge2CloudRouteAction != null;
    }

    public VeloCloudPolicyRouteDetails getEdge2CloudRouteAction() {
        return edge2CloudRouteAction == null ? new VeloCloudPolicyRouteDetails() : edge2CloudRouteAction;
    }

    public boolean hasEdge2DataCenterRouteAction() {
        return edge2DataCenterRouteAction != null;
    }

    public VeloCloudPolicyRouteDetails getEdge2DataCenterRouteAction() {
        return edge2DataCenterRouteAction == null ? new VeloCloudPolicyRouteDetails()
                : edge2DataCenterRouteAction;
    }

    public boolean hasEdge2EdgeRouteAction() {
        return edge2EdgeRouteAction != null;
    }

    public VeloCloudPolicyRouteDetails getEdge2EdgeRouteAction() {
        return edge2EdgeRouteAction == null ? new VeloCloudPolicyRouteDetails() : edge2EdgeRouteAction;
    }
}
