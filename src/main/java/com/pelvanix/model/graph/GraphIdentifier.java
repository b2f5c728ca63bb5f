/*
 * Holds the key for a topology graph request: a GraphType, a GraphLevel, a customer id, the
 * objects of interest, request parameters as a multi-valued map, and a flag. Every field is read
 * and written through plain accessors. Only the objects-of-interest setter copies its input and
 * turns null into an empty list, and the three-argument constructor also uses that setter.
 */
package com.pelvanix.model.graph;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Which graph is asked for: its type and level, the customer, the objects it is about and the
 * request's parameters.
 */
public class GraphIdentifier<T> {

    /**
     * The kinds of topology graph. resolveContainerMemberNames says whether the names of the
     * members nested in container nodes (groups, tiers) are resolved when the graph is built.
     */
    public enum GraphType {
        VM_TO_VM_TOPOLOGY(false),
        VM_TO_VM_TOPOLOGY2(false),
        VM_UNDERLAY_TOPOLOGY(false),
        VLAN_TOPOLOGY(false),
        VXLAN_TOPOLOGY(false),
        APPLICATION_TOPOLOGY(true),
        SEGMENTATION_TOPOLOGY(true),
        FLOW_TO_RULE_TOPOLOGY(false),
        FLOW_TO_RULE_TOPOLOGY_ALL(false),
        FLOW_TO_RULE_TOPOLOGY_EDGE(false),
        VM_TOPOLOGY(false),
        VM_TO_VM_LB_TOPOLOGY(false),
        VM_TO_VM_LAYER3_TOPOLOGY(false),
        GROUPING_OBJECT_TOPOLOGY(true),
        SECURITY_GROUP_FW_TOPOLOGY(true),
        NSX_TOPOLOGY(false),
        HOST_TOPOLOGY(false),
        SECURITY_GROUP_STATIC_ANALYSIS_TOPOLOGY(true),
        SD_WAN_EDGE_TOPOLOGY(false),
        SD_WAN_EDGE_TUNNEL_TOPOLOGY(false),
        LAYER3_TOPOLOGY(false),
        EDGE_LAYER3_TOPOLOGY(false),
        KUBERNETES_SERVICE_TOPOLOGY(false),
        NSXT_MANAGER_TOPOLOGY(false);

        /**
         * True for five types only: APPLICATION_TOPOLOGY, SEGMENTATION_TOPOLOGY,
         * GROUPING_OBJECT_TOPOLOGY, SECURITY_GROUP_FW_TOPOLOGY and
         * SECURITY_GROUP_STATIC_ANALYSIS_TOPOLOGY; it is final, so it is fixed per constant.
         */
        public final boolean resolveContainerMemberNames;

        GraphType(boolean resolveContainerMemberNames) {
            this.resolveContainerMemberNames = resolveContainerMemberNames;
        }
    }

    /** How much of the network the graph shows. */
    public enum GraphLevel {
        DEFAULT,
        L2_UNDERLAY_OVERLAY
    }

    private GraphType graphType;
    private GraphLevel graphLevel = GraphLevel.DEFAULT;
    private int customerId;
    private List<T> objectsOfInterest = new ArrayList<>();
    private MultivaluedMap<String, String> paramPropertyBag = new MultivaluedHashMap<>();
    private boolean appletPayloadProcessor;

    /**
     * Leaves graphType null and customerId 0 until set; the level starts at DEFAULT and the list
     * and map start empty.
     */
    public GraphIdentifier() {
    }

    public GraphIdentifier(GraphType graphType, int customerId, List<T> objectsOfInterest) {
        this.graphType = graphType;
        this.customerId = customerId;
        setObjectsOfInterest(objectsOfInterest);
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    public GraphLevel getGraphLevel() {
        return graphLevel;
    }

    public void setGraphLevel(GraphLevel graphLevel) {
        this.graphLevel = graphLevel;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    /**
     * Returns the stored list itself, so adding to it changes this identifier.
     */
    public List<T> getObjectsOfInterest() {
        return objectsOfInterest;
    }

    /**
     * Copies the given list, so later changes to the caller's list, such as adding a key after the
     * call, do not reach this identifier; null gives an empty list.
     */
    public void setObjectsOfInterest(List<T> objectsOfInterest) {
        this.objectsOfInterest = objectsOfInterest == null ? new ArrayList<>() : new ArrayList<>(objectsOfInterest);
    }

    public MultivaluedMap<String, String> getParamPropertyBag() {
        return paramPropertyBag;
    }

    /**
     * Stores the map as given, with no copy and no null check, so passing null here makes
     * getParamPropertyBag return null.
     */
    public void setParamPropertyBag(MultivaluedMap<String, String> paramPropertyBag) {
        this.paramPropertyBag = paramPropertyBag;
    }

    public boolean isAppletPayloadProcessor() {
        return appletPayloadProcessor;
    }

    public void setAppletPayloadProcessor(boolean appletPayloadProcessor) {
        this.appletPayloadProcessor = appletPayloadProcessor;
    }

    @Override
    public String toString() {
        // Leaves out the parameter map and the applet flag.
        return "GraphIdentifier{" + graphType + ", " + graphLevel + ", customer " + customerId + ", "
                + objectsOfInterest + "}";
    }
}
