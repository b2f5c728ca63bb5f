/*
 * Opens and closes packet-drop problem events when thresholds are breached on NSX-T logical ports,
 * logical switches and NICs (generic network interfaces and vmknics). doProcess sends each message
 * to handleOpen or handleClose according to its action. An open takes the anchor metric and loads
 * the anchor entity. It gathers related references by entity kind. For NICs it swaps the incoming
 * event type for one specific to the NIC's parent, found through its transport node, fabric node
 * or host. The event is then stored under a bookmark key built from the anchor key and the event
 * type number. A close rebuilds that key, using the same mapping for NIC anchors, and closes the
 * matching events. It can only find an opened event when both paths arrive at the same mapped
 * type.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.nsxt.NSXTEntityPacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event dispatcher for {@link com.pelvanix.metrics.threshold.ThresholdExceededEventMessage}
 * related to
 * 1. {@link com.pelvanix.model.core.NSXTLogicalPort}
 * 2. {@link com.pelvanix.model.core.NSXTLogicalSwitch}
 * 3. NICs ({@link com.pelvanix.model.core.GenericNetworkInterface}, {@link com.pelvanix.model.vmware.vcenter.core.Vmknic})
 * for NSXT Packet Drop events corresponding to Incoming and Outgoing packet drops thresholds breach
 */
public class NSXTEntitiesThresholdEventHandler implements IThresholdExceededEventMessageHandler{

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This strategy returns the open events it receives unchanged, so every event handed to it
     * under a bookmark is selected for closing.
     */
    private final EventManager.CloseStrategy strategy = (openEvents, currentTime) -> openEvents;

    /**
     * The namespace is shared by openEvent and closeEvents, so events opened here are looked up in
     * the same place.
     */
    private final String NAMESPACE = "STREAM_BASED_EVENT_NAMESPACE";

    @Override
    public void doProcess(final ThresholdExceededEventMessage thresholdExceededEventMessage, final ConfigStore configStore, final long time) throws Exception {

        logger.info("Processing ThresholdExceededEvent Message for NSXT Entity {}", thresholdExceededEventMessage.getAnchorEntityMk());

        final ThresholdExceededEventMessage.EventAction eventAction = thresholdExceededEventMessage.getAction();
        // Only OPEN and CLOSE are handled; any other action throws IllegalArgumentException, and
        // the message text names the action and the anchor.
        switch (eventAction) {
            case OPEN:
                this.handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            case CLOSE:
                this.handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            default:
                String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s", thresholdExceededEventMessage.getAction().name(),
                        thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);
        }
    }

    private void handleOpen(final ThresholdExceededEventMessage eventMessage,
                            final ConfigStore configStore,
                            final long time) throws Exception {

       // Only a metric flagged as anchor is used. If several are flagged, the last one in the list
       // wins. If none is flagged, the method logs a warning and returns without opening an event.
       ThresholdExceededEventMessage.Metric metric = null;
       for(ThresholdExceededEventMessage.Metric currMetric: eventMessage.getMetricList()){
           if(currMetric.getAnchor()){
               metric = currMetric;
           }
       }
       if(metric == null){
           logger.warn("metric is null for anchor model key {} and type {}", eventMessage.getAnchorEntityMk(), eventMessage.getEventObjectType());
           return;
       }
        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);

        // The customer id carried in the anchor model key scopes both the event and the bookmark.
        ModelKey anchorEntityMk =  ModelKey.create(eventMessage.getAnchorEntityMk());
        int customerId = anchorEntityMk.getCustomerId();
        NSXTEntityPacketDropEvent rootEvt = createEntityPacketDropEvent(eventManager,
                anchorEntityMk, source, metric, time, eventMessage.getEventObjectType());

        // The bookmark's type number comes from the event's entity type. updateBaseEventFields
        // sets that to the mapped type, and handleClose must rebuild the same number.
        if(rootEvt != null) {
            // Create the bookmark for finding this event in the future
            String bookmarkKey = makeBookmarkKey(anchorEntityMk, ObjectType.valueOf(BaseEvent.getSimpleType(rootEvt.getEntityType())).getNumber());

            // Open the event
            boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), bookmarkKey, rootEvt, true);
            logger.info("Event open status: Opened {}, Event {}, nsx-t entity {}", eventOpened, rootEvt.getEventType(),anchorEntityMk);
        }
        else{
            logger.info("Event is null for entity {}", anchorEntityMk);
        }
    }

    /**
     * Maps a NIC event type to a variant for the NIC's parent. For example, an Rx event on a
     * generic NIC whose device is a transport node with an edge cluster becomes
     * NSXTRxPacketDropOnEdgeTnNicEvent. Any incoming type other than NSXTRxPacketDropOnNicEvent
     * takes the Tx branch. Anchors that are not NICs return the incoming type unchanged.
     */
    private ObjectType mapEventObjectType(ObjectType eventObjectType, final ModelKey anchorEntityMk, final EntitySource source)
            throws Exception {

        final IEntity entity = source.get(anchorEntityMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Throws NullPointerException when the anchor entity is missing from the source at this
        // time.
        Preconditions.checkNotNull(entity);

        // 1161: generic network interface
        if (anchorEntityMk.getObjectType() == ObjectType.GENERIC_NETWORK_INTERFACE_VALUE) {

            final Reference deviceRef = ((GenericNetworkInterface) entity).getDevice();

            // 843: transport node
            if (deviceRef.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE) {
                // The transport node's edge cluster decides between the Edge and Host variants.
                return getTnThresholdEventObjType(eventObjectType, deviceRef.getModelKey(), source);
            } else {
                // Mapping for MP Nic
                if (eventObjectType == ObjectType.NSXTRxPacketDropOnNicEvent)
                    return ObjectType.NSXTRxPacketDropOnMPNicEvent;

                else return ObjectType.NSXTTxPacketDropOnMPNicEvent;
            }

        // 17: vmknic
        } else if (anchorEntityMk.getObjectType() == ObjectType.VMKNIC_VALUE) {

            final Reference serverRef = ((Vmknic) entity).getServer();

            // 809: fabric node, 4: host
            if (serverRef.getModelKey().getObjectType() == ObjectType.NSXT_FABRIC_NODE_VALUE) {
                // A fabric node server is resolved through getFnThresholdEventObjectType, which
                // may in turn follow its transport node.
                return getFnThresholdEventObjectType(serverRef.getModelKey(), source, eventObjectType);
            } else if (serverRef.getModelKey().getObjectType() == ObjectType.HOST_VALUE) {
                // Vmknic attached to a host: resolve through the host's fabric nodes
                final HostData hostNode = source.<HostData>get(serverRef.getModelKey()).get();

                if (hostNode != null) {
                    // The host's node references are filtered to fabric nodes; only the first one,
                    // in the host's own list order, is used.
                    final List<Reference> nodeRefs = hostNode.getNodes().stream().filter(reference -> {
                        return reference.getModelKey().getObjectType() == ObjectType.NSXT_FABRIC_NODE_VALUE;
                    }).collect(Collectors.toList());

                    if (!nodeRefs.isEmpty()) {
                        return getFnThresholdEventObjectType(nodeRefs.get(0).getModelKey(), source, eventObjectType);
                    }
                }
                logger.warn("For serverRef: {}, unable to resolve the parent event object for {}", serverRef, eventObjectType);
                // This fallback applies when the host does not resolve or has no fabric node. It
                // returns the Rx host-TN type whatever direction was passed in.
                return ObjectType.NSXTRxPacketDropOnHostTnNicEvent;
            }
        }
        // This is reached for anchors that are not NICs, and for vmknics whose server is neither a
        // fabric node nor a host.
        return eventObjectType;
    }

    /**
     * An EdgeNode fabric node with a transport node is mapped by that transport node. Any other
     * fabric node gets the host-TN variant for the direction. A fabric node that does not resolve
     * gets the Rx host-TN fallback.
     */
    private ObjectType getFnThresholdEventObjectType(final ModelKey modelKey, final EntitySource source, final ObjectType eventObjectType)
            throws Exception {

        final NSXTFabricNode fnNode = source.<NSXTFabricNode>get(modelKey).get();

        if (fnNode != null) {
            // The string is compared with the constant first, so a null node type falls through to
            // the host-TN branch.
            if ("EdgeNode".equals(fnNode.getNodeType()) && fnNode.getTransportNode() != null) {
                return getTnThresholdEventObjType(eventObjectType, fnNode.getTransportNode().getModelKey(), source);
            } else {
                if (eventObjectType == ObjectType.NSXTRxPacketDropOnNicEvent)
                    return ObjectType.NSXTRxPacketDropOnHostTnNicEvent;
                else
                    return ObjectType.NSXTTxPacketDropOnHostTnNicEvent;
            }
        } else {
            logger.warn("For fnNode: {}, unable to resolve the parent event object for {}", modelKey, eventObjectType);
            return ObjectType.NSXTRxPacketDropOnHostTnNicEvent;
        }
    }

    /**
     * A transport node with an edge cluster maps to the Edge-TN variant and one without maps to
     * the Host-TN variant. A transport node that does not resolve gets the Rx host-TN fallback.
     */
    private ObjectType getTnThresholdEventObjType(final ObjectType eventObjectType, final ModelKey modelKey, final EntitySource source)
            throws Exception {

        final NSXTTransportNode tn = source.<NSXTTransportNode>get(modelKey).get();

        if (tn != null) {
            if (tn.getEdgeCluster() != null) {
                if (eventObjectType == ObjectType.NSXTRxPacketDropOnNicEvent)
                    return ObjectType.NSXTRxPacketDropOnEdgeTnNicEvent;
                else
                    return ObjectType.NSXTTxPacketDropOnEdgeTnNicEvent;

            } else {
                if (eventObjectType == ObjectType.NSXTRxPacketDropOnNicEvent)
                    return ObjectType.NSXTRxPacketDropOnHostTnNicEvent;
                else
                    return ObjectType.NSXTTxPacketDropOnHostTnNicEvent;
            }
        } else {
            logger.warn("For tnModelkey: {}, unable to resolve the parent event object for {}", modelKey, eventObjectType);
            return ObjectType.NSXTRxPacketDropOnHostTnNicEvent;
        }
    }


    private NSXTEntityPacketDropEvent createEntityPacketDropEvent(final EventManager eventManager,
                                                                  final ModelKey anchorEntityMk,
                                                                  final EntitySource source,
                                                                  final ThresholdExceededEventMessage.Metric metric,
                                                                  final long time,
                                                                  final ObjectType eventObjectType) throws Exception {

        final int objectType = anchorEntityMk.getObjectType();
        // The anchor is loaded through its canonical property and must exist, or checkNotNull
        // throws NullPointerException.
        final IEntity entity = source.get(anchorEntityMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        Preconditions.checkNotNull(entity);

        // LinkedHashSet keeps the order in which the helpers add references and skips any
        // reference equal to one already added.
        Set<Reference> relatedEntities = new LinkedHashSet<>();

        logger.info("ObjectType of NSX-T Entity {}", objectType);

        NSXTEntityPacketDropEvent rootEvt;

        if (objectType == ObjectType.NSXT_LOGICAL_PORT.getNumber()) {
            final NSXTLogicalPort nsxtLogicalPort = (NSXTLogicalPort) entity;
            getNSXTLogicalPortRelatedEntites(nsxtLogicalPort, source, relatedEntities);
        } else if (objectType == ObjectType.NSXT_LOGICAL_SWITCH.getNumber()) {
            final NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch) entity;
            getNSXTLogicalSwitchRelatedEntites(nsxtLogicalSwitch, source, relatedEntities);
        } else if (objectType == ObjectType.GENERIC_NETWORK_INTERFACE_VALUE || objectType == ObjectType.VMKNIC_VALUE) {
            // Entities of other object types gather no related references, but an event is still
            // built for them.
            getNSXTRelatedEntitiesNic(entity, source, relatedEntities);
        }

        // Mapping depends only on the anchor and the source, so it yields the same type that
        // handleClose computes for the same anchor at the same time.
        ObjectType eventOt = mapEventObjectType(eventObjectType, anchorEntityMk, source);

        rootEvt = createThresholdBreachEvent(entity.getModelKey(), entity.getName(),entity.getManager(), metric.getName(),
                    metric.getObserved(), metric.getThreshold(), time, getClass().getName(), eventOt);

        // This replaces the one-anchor related set written by updateBaseEventFields with the set
        // gathered above.
        rootEvt.setRelatedEntities(relatedEntities);

        return rootEvt;
    }

    /**
     * Adds the NIC's manager and the NIC itself. It then adds the parent device, unless that
     * device is a transport node, in which case the transport node and its edge cluster are added
     * instead. For a vmknic, the transport node is reached through its fabric node server, or
     * through the first fabric node of its host.
     */
    private void getNSXTRelatedEntitiesNic(final IEntity entity, final EntitySource source,
                                           final Set<Reference> relatedEntities) throws Exception {

        relatedEntities.add(entity.getManager());
        relatedEntities.add(Reference.createCanonicalRefWithName(entity));

        Reference tnRef = null;

        if (ObjectType.GENERIC_NETWORK_INTERFACE_VALUE == entity.getModelKey().getObjectType()) {
            final Reference deviceRef = ((GenericNetworkInterface) entity).getDevice();
            if (deviceRef.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE) {
                tnRef = deviceRef;
            } else {
                // A device that is not a transport node is added directly and is not resolved
                // further.
                relatedEntities.add(deviceRef);
            }
        } else if (ObjectType.VMKNIC_VALUE == entity.getModelKey().getObjectType()) {
            final Reference serverRef = ((Vmknic) entity).getServer();
            if (serverRef.getModelKey().getObjectType() == ObjectType.NSXT_FABRIC_NODE_VALUE) {
                final NSXTFabricNode fnNode = source.<NSXTFabricNode>get(serverRef.getModelKey()).get();
                if (fnNode != null) {
                    tnRef = fnNode.getTransportNode();
                }
            } else if (serverRef.getModelKey().getObjectType() == ObjectType.HOST_VALUE) {
                // Vmknic attached to a host: resolve through the host's fabric nodes
                final HostData hostNode = source.<HostData>get(serverRef.getModelKey()).get();
                if (hostNode != null) {
                    final List<Reference> nodeRefs = hostNode.getNodes().stream().filter(reference -> {
                        return reference.getModelKey().getObjectType() == ObjectType.NSXT_FABRIC_NODE_VALUE;
                    }).collect(Collectors.toList());
                    if (!nodeRefs.isEmpty()) {
                        final NSXTFabricNode fnNode = source.<NSXTFabricNode>get(nodeRefs.get(0).getModelKey()).get();
                        if (fnNode != null) {
                            tnRef = fnNode.getTransportNode();
                        }
                    }
                }
            }
        }

        if (tnRef != null) {
            // The transport node reference is added even when the lookup fails. Its edge cluster
            // is added only when the node resolves and has one.
            final NSXTTransportNode tn = source.<NSXTTransportNode>get(tnRef.getModelKey()).get();
            relatedEntities.add(tnRef);
            if (tn != null && tn.getEdgeCluster() != null) {
                relatedEntities.add(tn.getEdgeCluster());
            }
        }
    }

    /**
     * A logical switch contributes only its manager and a reference to itself; the source is not
     * consulted.
     */
    private void getNSXTLogicalSwitchRelatedEntites(NSXTLogicalSwitch nsxtLogicalSwitch, EntitySource source, Set<Reference> relatedEntities){
        relatedEntities.add(nsxtLogicalSwitch.getManager());
        relatedEntities.add(new Reference(nsxtLogicalSwitch.getModelKey(),nsxtLogicalSwitch.getName()));
    }

    /**
     * The connected entity and the VM are re-read from the source, so their references carry the
     * names current at this time. The insertion order is connected entity, VM, manager, port.
     */
    private void getNSXTLogicalPortRelatedEntites(final NSXTLogicalPort nsxtLogicalPort, final EntitySource source,
                                                  final Set<Reference> relatedEntities) throws Exception {
        Reference connectedToRef = null;
        Reference vmEntityRef =null;

        if (nsxtLogicalPort.getConnectedTo() != null){
            // This runs only when the port has a connected-to reference; the same rule applies to
            // the VM below.
            IEntity connectedEntity = source.get(nsxtLogicalPort.getConnectedTo().getModelKey()).get();
            connectedToRef = new Reference(connectedEntity.getModelKey(), connectedEntity.getName());
        }

        if (nsxtLogicalPort.getVirtualMachine() != null){
            IEntity vmEntity  = source.get(nsxtLogicalPort.getVirtualMachine().getModelKey()).get();
            vmEntityRef = new Reference(vmEntity.getModelKey(), vmEntity.getName());
        }

        if(connectedToRef != null){
            relatedEntities.add(connectedToRef);
        }

        if(vmEntityRef != null){
            relatedEntities.add(vmEntityRef);
        }

        relatedEntities.add(nsxtLogicalPort.getManager());
        relatedEntities.add(new Reference(nsxtLogicalPort.getModelKey(),nsxtLogicalPort.getName()));
    }

    @SuppressWarnings("ConstantConditions")
    private NSXTEntityPacketDropEvent createThresholdBreachEvent(final ModelKey modelKey, final String anchorEntityName, final Reference manager,
                                                                 final String metricName, final double observed, final double threshold,
                                                                 final long timestamp, final String sourceId, final ObjectType eventObjectType) throws Exception {

        logger.info(String.format("Threshold for metric %s for %s measures=%f, " +
                        "exceeds threshold=%f", metricName, anchorEntityName, observed, threshold));

        // The event is created with the mapped object type, and updateBaseEventFields repeats it
        // as the entity type and subtype.
        NSXTEntityPacketDropEvent event = new NSXTEntityPacketDropEvent(eventObjectType);

        // Two separate one-element sets hold the same anchor reference, one for related entities
        // and one for anchors. The anchor set must have exactly one entry for the check in
        // updateBaseEventFields to pass.
        updateBaseEventFields(event, Sets.newHashSet(new Reference(modelKey, anchorEntityName)),
                Sets.newHashSet(new Reference(modelKey, anchorEntityName)), eventObjectType, timestamp);

        event.setObserved(observed);
        event.setThreshold(threshold);
        event.setMetricName(metricName);
        // This overrides the simple class name written by updateBaseEventFields with the caller's
        // value, which here is the full class name.
        event.setSourceId(sourceId);
        event.setManager(manager);

        return event;
    }

    private void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities, ObjectType eventObjectType,
                                       long ts) {
        // Throws IllegalArgumentException unless there is exactly one anchor, because the guid is
        // built from that single anchor.
        Preconditions.checkArgument(anchorEntities.size() == 1);
        // For anchor key "k1" and type NSXTRxPacketDropOnEdgeTnNicEvent, the guid is
        // "Event_k1_NSXTRxPacketDropOnEdgeTnNicEvent". One anchor therefore has one guid per
        // mapped type.
        final String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(), eventObjectType.name());
        event.setObjectGuid(guid);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(getClass().getSimpleName());
        event.setTimestampInMs(ts);
        // Every event built here is a PROBLEM; the specific packet-drop kind lives in the entity
        // type and the single-element subtype array.
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[]{eventObjectType});
    }

    private void handleClose(final ThresholdExceededEventMessage eventMessage,
                             final ConfigStore configStore,
                             final long time) throws Exception {

        logger.info("Closing NSXT Entity Threshold events for entity {} and type {}", eventMessage.getAnchorEntityMk(), eventMessage.getEventObjectType());
        ModelKey anchorSPMK = ModelKey.create(eventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);

        // Retrieve the bookmark key to close the event
        ObjectType evtObjectType = eventMessage.getEventObjectType();
        // Only NIC anchors are remapped, because only their open path changes the type. Ports and
        // switches use the message's type as it is.
        if (anchorSPMK.getObjectType() == ObjectType.GENERIC_NETWORK_INTERFACE_VALUE || anchorSPMK.getObjectType() == ObjectType.VMKNIC_VALUE) {
            evtObjectType = mapEventObjectType(evtObjectType, anchorSPMK, new EntitySource(time, configStore));
        }
        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, evtObjectType.getNumber());
        // Events are closed at the message time, using the same namespace and the pass-through
        // strategy.
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
    }

    private String getNamespace() {
        return NAMESPACE;
    }

    private String makeBookmarkKey(final ModelKey entity, final int evtObjectType) {
        // For key "k1" and type number 7, the bookmark key is "k1-7".
        return String.format("%s-%d", entity.getKey(), evtObjectType);
    }
}
