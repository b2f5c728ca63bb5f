/*
 * Reacts to UPDATE change events on a paths-anchor entity whose anchor is a vnic, and keeps
 * packet-drop impact events on that vnic's VM in step with the switch ports its paths cross. It
 * resolves the vnic's VM and manager, reads the added and deleted path keys from the configured
 * property change, loads the vnic-to-physical-router paths on each side, and collects their switch
 * ports. For newly reached ports with an existing switch-port drop bookmark it opens an
 * impacted-device event on the VM. For ports no longer reached it closes that VM's events under
 * the port's bookmark. Every return gives SKIP_RESULT, so the work shows only through EventManager
 * calls.
 */
package com.pelvanix.events.change;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.ImpactedDevicePacketDropEvent;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PathsAnchorChangeEventProcessor extends BaseChangeEventProcessor {

    /**
     * Narrows the added paths to those matching the vnic's vmknic and pnic associations.
     */
    private ModelPathUtils utils = new ModelPathUtils();
    /**
     * Namespace passed to every bookmark lookup, open and close.
     */
    private final String NAMESPACE = "default";

    @Override
    public ProcessorResult process(
            ChangeEvent changeEvent,
            ConfigStore configStore,
            DataModel dataModel,
            List<SelfDescribingMessageDO> out) {

        logger.info("Processing Path change event for entity {}", changeEvent.getModelKey());
        EventManager eventManager = new EventManager(configStore);
        // Captured once and reused for entity resolution, the causal event lookup, new event
        // timestamps and the close time.
        long time = Clock.instance().getCurrentTimeMillis();
        EntitySource source  = new EntitySource(time, configStore);
        // Only updates are diffed; creations, deletions and anchors of other object types are
        // skipped.
        if (changeEvent.getEventType() != ChangeEventType.UPDATE) {
            return ProcessorResult.SKIP_RESULT;
        }
        ModelKey anchor = ModelKey.create(changeEvent.getModelKey());
        if (anchor.getObjectType() != ObjectType.PATHS_ANCHOR_ENTITY.getNumber()) {
            return ProcessorResult.SKIP_RESULT;
        }

        // With no changed properties there are no added or deleted path keys to compare.
        if (changeEvent.getChangeCount() == 0) {
            logger.info("Skipping event as there are no changed properties");
            return ProcessorResult.SKIP_RESULT;
        }

        //get VM, vnic
        Reference vmRef;
        ModelKey vnicMK;
        Reference vnicManager = null;
        // Any failure while resolving the anchor or vnic is logged and skipped. Because the catch
        // returns, vmRef and vnicMK are always assigned once control leaves this block.
        try {
            PathsAnchorEntity pathsAnchorEntity = (PathsAnchorEntity) source.get(anchor, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (pathsAnchorEntity == null) {
                logger.error("PathsAnchorEntity is null for anchor {}", anchor);
                return ProcessorResult.SKIP_RESULT;
            }
            Reference anchorRef = pathsAnchorEntity.getAnchorEntityRef();
            // Only a vnic anchor leads to a virtual machine that can be marked as impacted.
            if (anchorRef.getModelKey().getObjectType() != ObjectType.VNIC.getNumber()) {
                logger.warn("Skipping event as anchor entity {} is not VNIC", anchorRef.getModelKey());
                return ProcessorResult.SKIP_RESULT;
            }

            Vnic vnic = (Vnic) source.get(anchorRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic == null) {
                logger.warn("Skipping event as vnic {} at time {} is not resolved", anchorRef.getModelKey(), source.getTime());
                return ProcessorResult.SKIP_RESULT;
            }
            // The VM reference becomes the impacted device, and the vnic's manager is copied onto
            // each event created below.
            vmRef = vnic.getVirtualMachine();
            vnicMK = vnic.getModelKey();
            vnicManager = vnic.getManager();

        } catch (Exception ex) {
            logger.error("Exception occurred", ex);
            return ProcessorResult.SKIP_RESULT;
        }
        // Without the change for the configured property path there are no added or deleted
        // collection entries to work from.
        PropertyChange pc = selectConfiguredPropertyChange(changeEvent);
        if (pc == null) {
            logger.warn("Mandatory prop path {} not found skipping event", getPropertyPath());
            return ProcessorResult.SKIP_RESULT;
        }

        // Only keys that parse to PATHS_ENTITY are kept; duplicate keys collapse in the set.
        Set<ModelKey> addedPaths = getPaths(pc.getAddedToCollectionList());
        Set<ModelKey> deletedPaths = getPaths(pc.getDeletedFromCollectionList());

        // Added paths are filtered twice, first by the vnic-to-vmknic association and then by the
        // pnics tied to the vnic. Deleted paths below are not filtered.
        Iterable<PathsEntity> added = torPaths(configStore, addedPaths);
        List<Path> paths1 = PathUtils.getUIPaths(added);
        Iterable<Path> p1 = utils.filterPathBasedVnicToVmknicAssociation(paths1, vnicMK, source);
        Iterable<Path> runtimeAddedPaths = utils.filterPathBasedOnVnicAssociatedPnics(p1, vnicMK, source);

        Iterable<PathsEntity> deleted  = torPaths(configStore, deletedPaths);
        List<Path> deletedPathsAll = PathUtils.getUIPaths(deleted);

        Set<ModelKey> newPorts = pathPorts(runtimeAddedPaths);
        Set<ModelKey> oldPorts = pathPorts(deletedPathsAll);


        // Set differences cancel ports present on both sides, so a path change that keeps a port
        // neither opens nor closes anything for it. For example, new {A,B} and old {B,C} give
        // added {A} and deleted {C}. Copying into HashSet detaches the result from the views
        // Sets.difference returns.
        Set<ModelKey> addedPorts   = new HashSet<>(Sets.difference(newPorts, oldPorts));
        Set<ModelKey> deletedPorts = new HashSet<>(Sets.difference(oldPorts, newPorts));

        int customerId = anchor.getCustomerId();
        ModelKey vmModelKey = vmRef.getModelKey();


        try {

            // A bookmark row keyed by the port and the SwitchPortPacketDropEvent type marks an
            // existing drop on that port. Only then is the causal event fetched by its guid.
            for (ModelKey port : addedPorts) {
                String bookmarkKey = bookmarkKey(port, ObjectType.SwitchPortPacketDropEvent);
                boolean bookmarkRowExists = eventManager.bookmarkRowExists(customerId, bookmarkKey, NAMESPACE);
                if (bookmarkRowExists) {
                    logger.info("SwithPortPacketDropEvent exists on port {}, creating impact event on vm {}", port, vmModelKey);
                    Optional<PacketDropEvent> eventOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
                            getEventGuid(port, ObjectType.SwitchPortPacketDropEvent),
                            ObjectType.SwitchPortPacketDropEvent.name(),
                            PacketDropEvent.class, time);
                    if (eventOp.isPresent()) {
                        PacketDropEvent causalEvent = eventOp.get();
                        BaseEvent event = createEventOnImpactedVM(vmRef, vnicManager, ObjectType.DevicePacketDropEvent, getClass().getSimpleName(), causalEvent, time);
                        // The VM event is opened under the port's bookmark key, the same key the
                        // close loop looks up when the port later leaves the VM's paths.
                        eventManager.openEvent(customerId, NAMESPACE, bookmarkKey, event, true);
                    } else {
                        logger.error("SwitchportPacketDropEvent for port {} does not exist", port);
                    }

                }
            }
            for (ModelKey port : deletedPorts) {
                String bookmarkKey = bookmarkKey(port, ObjectType.SwitchPortPacketDropEvent);
                boolean bookmarkRowExists = eventManager.bookmarkRowExists(customerId, bookmarkKey, NAMESPACE);
                if (bookmarkRowExists) {
                    logger.info("SwithPortPacketDropEvent exists on port {}, deleting impact event on vm {}", port, vmModelKey);
                    // The strategy selects only open events under this port's bookmark that are
                    // anchored on this VM, so impact events for other VMs on the same port stay
                    // open.
                    eventManager.closeEvents(customerId, NAMESPACE, bookmarkKey, time,
                            new EventManager.CloseStrategy() {
                                @Override
                                public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
                                    Set<EventKeyV2> ret = new HashSet<>();
                                    for (EventKeyV2 k : openEvents) {
                                        List<String> anchorEntities = k.getAnchorEntitiesList();
                                        for (String ae : anchorEntities) {
                                            // Anchor entities are stored as strings and parsed
                                            // back into model keys for comparison with the VM's
                                            // key.
                                            if (ModelKey.create(ae).equals(vmModelKey)) {
                                                ret.add(k);
                                            }
                                        }
                                    }
                                    if (!ret.isEmpty()) {
                                        logger.info("Closing DevicePacketDropEvent on VM {} associated with packet drop on port {}", vmModelKey, port);
                                    }
                                    return ret;
                                }
                            }, true);
                }
            }
        } catch (Exception ex) {
            // A failure stops the remaining ports; opens and closes already made are not undone.
            logger.error("Exception occurred", ex);
            return ProcessorResult.SKIP_RESULT;
        }

        // Returns SKIP even after opening or closing events.
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * Guid format "Event_<key>_<type name>". It is used both to look up the causal switch-port
     * event and to name the VM event.
     */
    private String getEventGuid(ModelKey anchor, ObjectType eventType) {
        return String.format("Event_%s_%s", anchor.getKey(), eventType.name());
    }

    /**
     * Builds a PROBLEM event anchored on, related to and naming the VM as device. The interface
     * and metric are copied from the causal switch-port event, which is linked by canonical
     * reference.
     */
    private BaseEvent createEventOnImpactedVM(Reference vmRef, Reference vnicManager, ObjectType eventType, String sourceId, PacketDropEvent causalEvent, long time) {

        ImpactedDevicePacketDropEvent event = new ImpactedDevicePacketDropEvent();
        String msg = String.format("Packet Drops at underlying switch port %s",
                causalEvent.getNetworkInterface().getName());

        // The guid depends only on the VM key and event type, so impacts from different ports on
        // one VM share a guid.
        event.setObjectGuid(getEventGuid(vmRef.getModelKey(), eventType));
        event.setDevice(vmRef);
        event.setAnchorEntities(Sets.newHashSet(vmRef));
        event.setRelatedEntities(Sets.newHashSet(vmRef));

        event.setMessage(msg);
        event.setEntityType(eventType);
        event.setTimestampInMs(time);
        event.setSourceId(sourceId);
        event.setEventType(ObjectType.PROBLEM);
        event.setObjectSubTypesEnum(new ObjectType[]{eventType});
        event.setNetworkInterface(causalEvent.getNetworkInterface());
        event.setMetricName(causalEvent.getMetricName());
        event.setUnderlyingSwitchPortPacketDropEvent(Reference.createCanonicalRef(causalEvent));
        event.setManager(vnicManager);
        return event;
    }

    /**
     * Gives "<key>_<type number>", the same layout the threshold handlers use in makeBookmarkKey.
     */
    private String bookmarkKey(ModelKey key, ObjectType eventType) {
        return String.format("%s_%d", key.getKey(), eventType.getNumber());
    }

    /**
     * Only PathNode components whose node id parses to a SWITCH_PORT or BUNDLED_SWITCH_PORT key
     * are collected; all other components are ignored.
     */
    private Set<ModelKey> pathPorts(Iterable<Path> pathsEntities) {
        Set<ModelKey> ports = new HashSet<>();
        for (Path path : pathsEntities) {
            for (PathComponent pc : path.getPathNodes()) {
                if (pc instanceof PathNode) {
                    String id = ((PathNode) pc).getNode().getId();
                    ModelKey k = ModelKey.create(id);
                    if (k.getObjectType() == ObjectType.SWITCH_PORT.getNumber() ||
                            k.getObjectType() ==  ObjectType.BUNDLED_SWITCH_PORT.getNumber())
                        ports.add(k);
                }
            }
        }

        return ports;
    }


    /**
     * Loads each path at the current clock time, not the event's captured time. It keeps only
     * VNIC_TO_PHYSICAL_ROUTER_PATH entities and silently drops keys with no stored object. A
     * retrieval failure is logged and rethrown through Throwables.propagate. Since both calls in
     * process sit outside its try blocks, that exception leaves process.
     */
    private Set<PathsEntity> torPaths(ConfigStore configStore, Set<ModelKey> allPaths) {

        Set<PathsEntity> ret = new HashSet<>();
        if (allPaths.size() > 0) {
            for (ModelKey m : allPaths) {
                try {
                    Optional<PathsEntity> pathsOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, m, PathsEntity.class, Clock.instance().getCurrentTimeMillis());
                    if (pathsOp.isPresent()) {
                        PathsEntity p = pathsOp.get();
                        if (p.getPathType() == PathType.VNIC_TO_PHYSICAL_ROUTER_PATH)
                            ret.add(p);
                    }
                } catch (Exception e) {
                    logger.error("Failed to retrieve path for modelKey {}", m);
                    Throwables.propagate(e);
                }

            }
        }
        return ret;
    }

    /**
     * Parses every key and keeps only PATHS_ENTITY ones; an empty list gives an empty set.
     */
    private Set<ModelKey> getPaths(List<String> pathsKeys) {
        Set<ModelKey> addedPaths = new HashSet<>();
        for (String s : pathsKeys) {
            ModelKey modelKey = ModelKey.create(s);
            if (modelKey.getObjectType() == ObjectType.PATHS_ENTITY.getNumber()) {
                addedPaths.add(modelKey);
            }
        }
        return addedPaths;
    }

}
