/*
 * Parses a transport node's status JSON into an NSXTTransportNodeStatus, attaches it to the node
 * and builds the custom event messages that go with it. setStatusAndRaiseEvents first reads
 * whichever status fields the JSON carries. When the edge-cluster fetch flag is set, it then adds
 * one maintenance-mode open or close message, followed by whatever NSXTSdmUtils returns for
 * control connection, management connection, pnic, tunnel and overall status. Each of those five
 * uses a status-to-event map chosen by whether the node is an edge or host node, and while
 * maintenance mode is ENABLED every status handed to NSXTSdmUtils is UP.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeStatus;
import com.pelvanix.model.vmware.nsxt.core.StatusCount;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTTransportNodeStatusStoreUtil {

    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * When isLastEdgeClusterFetchSuccessful is true the node must have a manager, since its model
     * key joins the related entities. Any call that passes the first guard replaces the node
     * status with a fresh object, so a field absent from the JSON ends up unset rather than
     * keeping its earlier value.
     */
    public List<SelfDescribingMessageDO> setStatusAndRaiseEvents(NSXTTransportNode tn, String tnStatusVendorObjStr, boolean isEdgeNode, boolean isLastEdgeClusterFetchSuccessful, long currentTime) {
        List<SelfDescribingMessageDO> sdms = new LinkedList<>();

        // Returns before touching the node status, which also ensures the edge cluster read in the
        // event branch below is non-null whenever both flags are true.
        if (isLastEdgeClusterFetchSuccessful && isEdgeNode && tn.getEdgeCluster() == null) {
            logger.warn("Not raising events for edge node {} as the edge cluster is not set on the node", tn.getModelKey());
            return sdms;
        }
        NSXTTransportNodeStatus status = new NSXTTransportNodeStatus();
        JsonParser parser = new JsonParser();
        // Gson's getAsJsonObject throws if the text is a JSON array or primitive rather than an
        // object.
        JsonObject obj = parser.parse(tnStatusVendorObjStr).getAsJsonObject();

        // The nested object is turned back into JSON text with toString and parsed again by
        // convertStatusCount; a missing key leaves this StatusCount null.
        if (obj.has("control_connection_status")) {
            status.setControlConnectionStatus(convertStatusCount(obj.get("control_connection_status").toString()));
        }

        if (obj.has("mgmt_connection_status")) {
            // Management connection status is a plain string, not a count object like the other
            // connection fields.
            status.setManagementConnectionStatus(obj.get("mgmt_connection_status").getAsString());
        }

        if (obj.has("pnic_status")) {
            status.setPnicStatus(convertStatusCount(obj.get("pnic_status").toString()));
        }

        if (obj.has("tunnel_status")) {
            status.setTunnelStatus(convertStatusCount(obj.get("tunnel_status").toString()));
        }

        if (obj.has("status")) {
            status.setStatus(obj.get("status").getAsString());
        }
        // node_status is optional; Optional.ofNullable sets the deployment status only when a
        // non-null string comes back for host_node_deployment_status.
        JsonObject nodeStatusObj = CommonUtils.getJsonObject(obj, "node_status");
        if (nodeStatusObj != null) {
            Optional.ofNullable(CommonUtils.getAsString(nodeStatusObj, "host_node_deployment_status")).ifPresent(status::setDeploymentStatus);
        }

        // Raise few type of events on loss or change of this status.
        if (isLastEdgeClusterFetchSuccessful) {
            // A mutable list is needed so the edge cluster key can be appended; for a host node
            // the related entities are just the node and its manager.
            List<ModelKey> relatedEntities = Lists.newArrayList(tn.getModelKey(), tn.getManager().getModelKey());
            if (isEdgeNode) {
                relatedEntities.add(tn.getEdgeCluster().getModelKey());
            }

            // Added on every pass through this branch, opening the maintenance event when the mode
            // is ENABLED and closing it otherwise.
            sdms.add(getMaintenanceModeEventSdm(tn, isEdgeNode, currentTime, relatedEntities));
            // A count field missing from the JSON yields null here. Example: maintenance mode
            // "enabled" with control status DOWN gives "UP"; mode DISABLED with DOWN passes DOWN
            // on.
            String eventStatus = getEventStatus(tn.getMaintenanceMode(), status.getControlConnectionStatus() != null ? status.getControlConnectionStatus().getStatus() : null);
            Map<NSXTSdmUtils.Status, ObjectType> statusToEventMap = isEdgeNode ? edgeNodeCtlrConnectionStatusToEventMap : hostNodeCtlrConnectionStatusToEventMap;
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(tn, relatedEntities, statusToEventMap, eventStatus, "control_connection_status", logger, currentTime));

            // The management maps hold only a DOWN entry, unlike the three-entry maps used for the
            // other fields.
            eventStatus = getEventStatus(tn.getMaintenanceMode(), status.getManagementConnectionStatus());
            statusToEventMap = isEdgeNode ? edgeNodeMgmtStatusToEventMap : hostNodeMgmtStatusToEventMap;
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(tn, relatedEntities, statusToEventMap, eventStatus, "mgmt_connection_status", logger, currentTime));

            eventStatus = getEventStatus(tn.getMaintenanceMode(), status.getPnicStatus() != null ? status.getPnicStatus().getStatus() : null);
            statusToEventMap = isEdgeNode ? edgeNodePnicStatusToEventMap : hostNodePnicStatusToEventMap;
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(tn, relatedEntities, statusToEventMap, eventStatus, "pnic_status", logger, currentTime));

            eventStatus = getEventStatus(tn.getMaintenanceMode(), status.getTunnelStatus() != null ? status.getTunnelStatus().getStatus() : null);
            statusToEventMap = isEdgeNode ? edgeNodeTunnelStatusToEventMap : hostNodeTunnelStatusToEventMap;
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(tn, relatedEntities, statusToEventMap, eventStatus, "tunnel_status", logger, currentTime));

            eventStatus = getEventStatus(tn.getMaintenanceMode(), status.getStatus());
            statusToEventMap = isEdgeNode ? edgeNodeStatusToEventMap : hostNodeStatusToEventMap;
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(tn, relatedEntities, statusToEventMap, eventStatus, "status", logger, currentTime));
        } else {
            // No events are built here, but the parsed status is still attached to the node below.
            logger.info("Not raising status events for NSXTTransportNode - {} as isLastEdgeClusterFetchSuccessful is false", tn.getModelKey().getKey());
        }
        // Attached only after the event helpers have run, so tn still carries its earlier node
        // status while they see it.
        tn.setNodeStatus(status);
        return sdms;
    }

    private SelfDescribingMessageDO getMaintenanceModeEventSdm(NSXTTransportNode tn, boolean isEdgeNode, long currentTime, List<ModelKey> relatedEntities) {
        // The check is case-insensitive; any other value, including null, produces a CLOSE message
        // of the same event type.
        if ("ENABLED".equalsIgnoreCase(tn.getMaintenanceMode())) {
            return NSXTSdmUtils.createCustomEventSDM(isEdgeNode ? ObjectType.NSXTEdgeNodeMaintenanceModeEvent : ObjectType.NSXTHostNodeMaintenanceModeEvent, tn.getModelKey(), relatedEntities, tn.getManager().getModelKey(), CustomEventInfo.OperationType.OPEN, currentTime);
        } else {
            return NSXTSdmUtils.createCustomEventSDM(isEdgeNode ? ObjectType.NSXTEdgeNodeMaintenanceModeEvent : ObjectType.NSXTHostNodeMaintenanceModeEvent, tn.getModelKey(), relatedEntities, tn.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE, currentTime);
        }
    }

    // If fabric/edge node is under Maintenance, then to avoid false alerts, event status is chnaged to UP.
    private String getEventStatus(String maintenanceMode, String status) {
        // Example: "Enabled" with a DOWN status returns "UP"; a "DISABLED" or null maintenance
        // mode returns the status unchanged, which may itself be null.
        if ("ENABLED".equalsIgnoreCase(maintenanceMode)) {
            return NSXTSdmUtils.Status.UP.name();
        } else {
            return status;
        }
    }

    /**
     * degraded_count is copied only when present, while down_count, up_count and status are read
     * unconditionally, so the object is expected to carry all three.
     */
    private StatusCount convertStatusCount(String data) {
        JsonObject obj = new JsonParser().parse(data).getAsJsonObject();
        StatusCount count = new StatusCount();
        if (obj.has("degraded_count")) {
            count.setDegradedCount(obj.get("degraded_count").getAsInt());
        }
        count.setDownCount(obj.get("down_count").getAsInt());
        count.setUpCount(obj.get("up_count").getAsInt());
        count.setStatus(obj.get("status").getAsString());
        return count;
    }

    // Event init maps
    private final Map<NSXTSdmUtils.Status, ObjectType> hostNodePnicStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            // Instance field initializers run during construction, so these maps are filled before
            // any method call even though they are declared after the methods. The three-entry
            // maps cover DOWN, DEGRADED and UNKNOWN; a status like UP has no entry.
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTHostNodePnicStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTHostNodePnicStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTHostNodePnicStatusUnknownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> hostNodeTunnelStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTHostNodeTunnelStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTHostNodeTunnelStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTHostNodeTunnelStatusUnknownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> hostNodeStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTHostNodeStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTHostNodeStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTHostNodeStatusUnknownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> edgeNodePnicStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTEdgeNodePnicStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTEdgeNodePnicStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTEdgeNodePnicStatusUnknownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> edgeNodeTunnelStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTEdgeNodeTunnelStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTEdgeNodeTunnelStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTEdgeNodeTunnelStatusUnknownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> edgeNodeStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTEdgeNodeStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTEdgeNodeStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTEdgeNodeStatusUnknownEvent);
        }
    };
    /**
     * For edge nodes a DOWN management connection maps to NSXTManagerConnectivityDownEvent, while
     * host nodes use their own host-node event type below.
     */
    private final Map<NSXTSdmUtils.Status, ObjectType> edgeNodeMgmtStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTManagerConnectivityDownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> hostNodeMgmtStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTHostNodeMgmtConnectivityStatusDownEvent);
        }
    };
    private final Map<NSXTSdmUtils.Status, ObjectType> hostNodeCtlrConnectionStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTHostNodeCtlrConnectivityStatusDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTHostNodeCtlrConnectivityStatusDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTHostNodeCtlrConnectivityStatusUnknownEvent);
        }
    };
    /**
     * For edge nodes DOWN and DEGRADED map to the controller connectivity event types, and UNKNOWN
     * maps to an edge-node-specific one.
     */
    private final Map<NSXTSdmUtils.Status, ObjectType> edgeNodeCtlrConnectionStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTControllerConnectivityDownEvent);
            put(NSXTSdmUtils.Status.DEGRADED, ObjectType.NSXTControllerConnectivityDegradedEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTEdgeNodeCtlrConnectivityStatusUnknownEvent);
        }
    };
}
