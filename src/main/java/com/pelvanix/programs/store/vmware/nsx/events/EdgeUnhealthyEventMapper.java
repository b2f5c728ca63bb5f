/*
 * Maps edge-unhealthy events through two independent lookups. The object id names a datacenter,
 * which must exist at the event time or the event is skipped with AnchorMissingException, and it
 * is added only as a related entity. The event source names an edge, found by turning the vCenter
 * manager id into a store id, finding the NSX manager for that vCenter, and building the edge GUID
 * from the NSX manager id. If the id is 0, no NSX manager is found or the edge is missing, the
 * method returns quietly with no edge. A found edge gets names filled in and becomes an anchor,
 * with its servers as edge VMs and the logical routers of its router device as further anchors.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.EdgeUnhealthyEvent;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.model.vmware.vcenter.core.VCDatacenterData;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EdgeUnhealthyEventMapper extends BaseSystemEventMapper<EdgeUnhealthyEvent> {


    public EdgeUnhealthyEventMapper(ConfigStore configStore) {
        super(configStore);
    }

    @Override
    protected EdgeUnhealthyEvent createEvent(ObjectType objectType) {
        // objectType is ignored; this mapper always builds the same event class.
        return new EdgeUnhealthyEvent();
    }

    @Override
    protected void updateEvent(EdgeUnhealthyEvent event, SystemEvent systemEvent, int customerId, String vcManagerId) {
        // Aligned timestamp from map, used for every config lookup below except the NSX manager
        // query.
        long timestamp = event.getTimestampInMs();
        String objectId = systemEvent.getObjectId(); // Datacenter
        String eventSource = systemEvent.getEventSource(); // Edge

        if (NullOrEmpty.isFalse(objectId)) {
            String guid = VMwareModelUtils.getObjectGuid(objectId, vcManagerId);
            logger.info("Looking for Datacenter with GUID {}", guid);
            try {
                Optional<VCDatacenterData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, guid,
                        "com.pelvanix.model.core.VCDatacenterData.config", VCDatacenterData.class, timestamp);
                if (!op.isPresent()) {
                    throw new AnchorMissingException(anchorMissingMessage(systemEvent, guid));
                }
                logger.info("Found Datacenter for GUID {}", guid);
                VCDatacenterData dc = op.get();
                event.setDatacenter(Reference.createCanonicalRef(dc));
                // The datacenter is related only, never an anchor.
                event.addRelatedEntity(event.getDatacenter());
            } catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, AnchorMissingException.class);
                throw new RuntimeException(e);
            }

        }

        // Runs whether or not the datacenter branch ran.
        if (NullOrEmpty.isFalse(eventSource)) {
            long id = 0;
            try {
                // vcManagerId is used as a GUID to get its numeric store id; a failure is logged
                // and rethrown by Throwables.propagate, which wraps checked exceptions.
                id = configStore.getObjectId(customerId, vcManagerId).get();
            } catch (Exception e) {
                String msg = String.format("Failed to get object id for guid %s customer %s", vcManagerId, customerId);
                logger.error(msg,e);
                throw Throwables.propagate(e);
            }
            // An id of 0 ends the method with no edge and no anchor from this method.
            if (id == 0) {
                return;
            }

            // Key of the vCenter manager object, used as the single lookup key for the NSX query.
            ModelKey mk = ModelKey.create(customerId, ObjectType.VC_MANAGER.getNumber(), id);
            Set<ModelKey> mks = new HashSet<>();
            mks.add(mk);

            // Get the NSX manager
            Map<ModelKey, NSXManager> nsx = null;
            try {
                VmwareUtils vmwareUtils = new VmwareUtils(SessionFactory.getInstance().getReadSession(configStore,
                        Clock.instance().getCurrentTimeMillis()));
                nsx = vmwareUtils.getNSXForVC(mks);
            } catch (Exception e) {
                String msg = String.format("Failed to get NSX manager for for guid %s customer %s", vcManagerId, customerId);
                logger.error(msg,e);
                // Throwables.propagate always throws, so a failure here also ends the method.
                Throwables.propagate(e);
            }
            if (nsx == null || nsx.isEmpty()) {
                return;
            }
            // The edge GUID uses the NSX manager id, not vcManagerId; a non-empty map that lacks
            // mk would throw NullPointerException here.
            String guid = VMwareModelUtils.getObjectGuid(eventSource, nsx.get(mk).getManagerId());
            logger.info("Looking for Edge with GUID {}", guid);
            try {
                Optional<EdgeDevice> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, guid,
                        EdgeDevice.ENTITY_TYPE, EdgeDevice.class, timestamp);
                // Unlike a missing datacenter, a missing edge is only logged; the event keeps
                // whatever the datacenter branch set.
                if (!op.isPresent()) {
                    logger.error("Unable to find Edge with GUID {}", guid);
                    return;
                }
                logger.info("Found Edge for GUID {}", guid);
                EdgeDevice edge = op.get();
                event.setEdgeDevice(Reference.createCanonicalRef(edge));

                Reference edgeDevice = event.getEdgeDevice();
                if (edgeDevice != null) {
                    // Each name lookup is async and blocked on with get(), and the name is written
                    // into the reference before it is added to the event.
                    edgeDevice.setName(ConfigStoreUtils.retrieveNameAsync(configStore, edgeDevice.getModelKey(), timestamp).get());

                    event.addAnchorEntity(edgeDevice);
                    event.addRelatedEntity(edgeDevice);
                    // Every edge server is named and recorded as an edge VM; all of them are then
                    // added as related entities at once.
                    for (Reference serverRef : edge.getServers()) {
                        String name = ConfigStoreUtils.retrieveNameAsync(configStore, serverRef.getModelKey(), timestamp).get();
                        serverRef.setName(name);
                        event.addEdgeVM(serverRef);
                    }

                    event.addRelatedEntities(event.getEdgeVMs());

                    // A missing router device reference or object is skipped without error.
                    Reference routerDeviceRef = edge.getRouterDevice();
                    if (routerDeviceRef != null) {
                        Optional<RouterDevice> routerDeviceOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, routerDeviceRef.getModelKey(), RouterDevice.class, timestamp);
                        if (routerDeviceOp.isPresent()) {
                            RouterDevice routerDevice = routerDeviceOp.get();
                            event.addRelatedEntity(Reference.createCanonicalRef(routerDevice));
                            // Each logical router of the device is named, then made both a related
                            // entity and an anchor.
                            for (Reference logicalRouter : routerDevice.getLogicalRouters()) {
                                String name = ConfigStoreUtils.retrieveNameAsync(configStore, logicalRouter.getModelKey(), timestamp).get();
                                logicalRouter.setName(name);

                                event.addRelatedEntity(logicalRouter);
                                event.addAnchorEntity(logicalRouter);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any RuntimeException, AnchorMissingException included, passes unchanged; checked
                // exceptions such as those from Future.get are wrapped.
                Throwables.propagateIfInstanceOf(e,RuntimeException.class);
                throw new RuntimeException(e);
            }
        }
    }
}
