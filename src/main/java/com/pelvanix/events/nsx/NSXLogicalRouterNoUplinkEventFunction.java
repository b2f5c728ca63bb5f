/*
 * Raises a problem event for each distributed logical router in a supplied graph that has no
 * uplink router interface. Each qualifying graph node is loaded from the session, its uplink set
 * is looked up, and when the set is empty the lookup goes from router to router device to the
 * first associated edge device. One medium-severity health event is then built, anchored on the
 * router device and tied to that edge device's NSX manager. Edge devices with blank names or with
 * certain name prefixes are skipped. All work runs synchronously inside call, which returns an
 * already-completed future.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ImpactType;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.events.nsx.LogicalRouterNoUplinkEvent;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class NSXLogicalRouterNoUplinkEventFunction extends AbstractEventFunction<EdgeDevice> {

    /**
     * Message key stored on every event this function emits.
     */
    private static final String DLR_NO_UPLINK = NSXLogicalRouterNoUplinkEventFunction.class.getCanonicalName() + ".DLR_NO_UPLINK";

    /**
     * Graph whose nodes are scanned for logical routers; supplied by the caller.
     */
    private final Graph graph;
    private final Layer3Utils layer3Utils;

    /**
     * The graph and layer-3 helper are held for use in checkEvents, which reads both on every
     * call.
     */
    public NSXLogicalRouterNoUplinkEventFunction(ISession session, String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext ec,
            Set<ObjectType> disabledEventTypes, Graph graph, Layer3Utils layer3Utils) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.graph = graph;
        this.layer3Utils = layer3Utils;
    }

    /**
     * Returns a fresh, unpopulated EdgeDevice rather than a stored entity.
     */
    @Override
    public EdgeDevice getAnchorEntity() {
        return new EdgeDevice();
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        logger.info("Started processing for NSXLogicalRouterNoUplinkEventFunction ...");
        List<IEvent> events = new ArrayList<>();
        // When LogicalRouterNoUplinkEvent is disabled no lookups happen and an empty list is
        // returned.
        if (!isEventDisabled(ObjectType.LogicalRouterNoUplinkEvent)) {
            try {
                checkEvents(events);
            } catch (Exception e) {
                // Events added to the list before the exception are still returned, because
                // checkEvents appends into the list owned by call.
                logger.error("Error while processing NSXLogicalRouterNoUplinkEventFunction, continuing", e);
            }
        }
        return Futures.successful((Iterable<IEvent>) events);
    }

    /**
     * Case-insensitive prefix match; for example "DHCP-edge-3" lowercases to "dhcp-edge-3" and is
     * ignored. The name must be non-null, which the caller checks first.
     */
    private boolean ignoreEdgeDeviceForName(String edgeDeviceName) {
        return edgeDeviceName.toLowerCase().startsWith("backup-") ||
                edgeDeviceName.toLowerCase().startsWith("dhcp-") ||
                edgeDeviceName.toLowerCase().startsWith("plr-") ||
                edgeDeviceName.toLowerCase().startsWith("lb-") ||
                edgeDeviceName.toLowerCase().startsWith("router-");
    }

    private void checkEvents(List<IEvent> events) throws Exception {
        // A node qualifies only if its id decodes to a LOGICAL_ROUTER key, its data is an
        // L3RouterNode, and its subtypes include VMW_DISTRIBUTED_ROUTER.
        for (Node node: graph.getNodes()) {
            ModelKey nodeMk = ModelKey.create(node.getId());
            if ((nodeMk.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) && (node.getData() instanceof L3RouterNode)) {
                L3RouterNode l3RouterNode = (L3RouterNode) node.getData();
                if (l3RouterNode.getSubTypes().contains(ObjectType.VMW_DISTRIBUTED_ROUTER)) {
                    // Blocking lookup of the canonical router; nodes with no stored entity are
                    // skipped silently.
                    LogicalRouter edgeVrf = (LogicalRouter) session.get(nodeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != edgeVrf) {
                        Set<Reference> uplinkRouterInterfaces = layer3Utils.getUplinkRouterInterfaces(edgeVrf.getModelKey());
                        // A null or empty uplink set both count as having no uplink.
                        if (NullOrEmpty.isTrue(uplinkRouterInterfaces)) {
                            RouterDevice routerDevice = getRouterDevice(edgeVrf);
                            EdgeDevice edgeDevice = getEdgeDevice(routerDevice);
                            // A missing router device also ends here as null, because
                            // getEdgeDevice returns null for a null router device; so whenever an
                            // event is added, both devices are non-null.
                            if (null != edgeDevice) {
                                if (NullOrEmpty.isFalse(edgeDevice.getName()) && !(ignoreEdgeDeviceForName(edgeDevice.getName()))) {
                                    // The manager set holds just the edge device's manager, so
                                    // nsxManagers on the event has one entry.
                                    addLogicalRouterNoUplinkEvent(events, edgeDevice, routerDevice, Sets.newHashSet(edgeDevice.getManager()));
                                }
                            } else {
                                logger.info("No edge device found corresponding to {}", nodeMk.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the router is null or has no router-device reference; otherwise blocks on
     * the session lookup, which may itself yield null.
     */
    private RouterDevice getRouterDevice(LogicalRouter vrf) throws Exception {
        if (null != vrf && null != vrf.getRouterDevice()) {
            return (RouterDevice) session.get(vrf.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        return null;
    }

    private EdgeDevice getEdgeDevice(RouterDevice routerDevice) throws Exception {
        if (null == routerDevice) {
            return null;
        }
        // Only the first associated reference of type EDGE_DEVICE is loaded; any later edge-device
        // references are not examined.
        for (Reference associatedDeviceRef : routerDevice.getAssociatedDevices()) {
            if (ObjectType.EDGE_DEVICE.getNumber() == associatedDeviceRef.getModelKey().getObjectType()) {
                return (EdgeDevice) session.get(associatedDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            }
        }
        return null;
    }

    private void addLogicalRouterNoUplinkEvent(List<IEvent> events, EdgeDevice edgeDevice, RouterDevice routerDevice,
            Set<Reference> nsxManagersRef) throws Exception {
        logger.info("Logical Router does not have an uplink interface configured {}", routerDevice.getModelKey().getKey());
        LogicalRouterNoUplinkEvent event = new LogicalRouterNoUplinkEvent();
        Set<String> recommendations = new HashSet<>();
        // The recommendation is stored as a key derived from the class name, not as display text.
        recommendations.add(NSXLogicalRouterNoUplinkEventFunction.class.getCanonicalName() + ".CheckRouterConfiguration");
        event.setRecommendations(recommendations);
        Set<Reference> relatedEntities = new HashSet<>();
        Set<Reference> anchorEntities = new HashSet<>();
        // The router device, not the edge device, is the anchor of the event.
        anchorEntities.add(Reference.createCanonicalRef(routerDevice));
        fillEvent(event, edgeDevice.getManager(), ObjectType.LogicalRouterNoUplinkEvent,
                nsxManagersRef, Severity.MEDIUM, ImpactType.HEALTH, DLR_NO_UPLINK, relatedEntities, anchorEntities,
                Reference.createCanonicalRef(edgeDevice), Reference.createCanonicalRef(routerDevice), routerDevice.getLogicalRouters());
        events.add(event);
    }

    /**
     * Adds the edge device, router device, all the router device's logical routers and the manager
     * references into relatedEntities, mutating the caller's set; duplicates collapse because it
     * is a set. The event is then stamped with the manager, type and base fields as a PROBLEM.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot, Set<Reference> nsxManagersRef,
            Severity severity, ImpactType impactType, String eventMsg,
            Set<Reference> relatedEntities, Set<Reference> anchorEntities, Reference edgeDeviceRef, Reference routerDeviceRef, Set<Reference> vrfs) {
        relatedEntities.add(edgeDeviceRef);
        relatedEntities.add(routerDeviceRef);
        relatedEntities.addAll(vrfs);
        relatedEntities.addAll(nsxManagersRef);

        event.setManager(manager);
        event.setEntityType(ot);
        event.setNsxManagers(nsxManagersRef);
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, eventMsg, ObjectType.PROBLEM);
    }
}
