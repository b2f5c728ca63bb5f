/*
 * Turns a switch-port buffer threshold message into an open or closed
 * SwitchPortBufferThresholdExceededEvent by overriding the open and close hooks of its parent
 * handler. Both paths build the bookmark key from the anchor switch port's model key and the event
 * object type number, so a close finds the event an open stored. Opening loads the switch port as
 * of the message time and builds the event from the anchor metric's name, observed and threshold
 * values. For Cisco, it then tries to add the logical routers behind the port's VLAN interfaces
 * and routed-port interface as related entities before passing the event to EventManager.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.BufferThresholdExceededEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchPortBufferThresholdExceededEventMessageHandler extends PortBufferThresholdExceededEventMessageHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Prefix joined to each VLAN number to form the interface name given to
     * CiscoUtils.getObjectGuid, so VLAN 20 becomes "Vlan20".
     */
    public static final String VLANPREFIX = "Vlan";

    @Override
    protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {
        logger.info("Closing SwitchPortBufferThresholdExceededEvent and related events for switchport with modelkey {}",
                thresholdExceededEventMessage.getAnchorEntityMk());

        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);

        // Same key formula as in handleOpen, so the close reaches the event that open stored under
        // this port and type.
        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, ObjectType.SwitchPortBufferThresholdExceededEvent.getNumber());
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey,
                time, strategy, true);
    }

    @Override
    protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage,
                              ConfigStore configStore, long time) throws Exception {

        // If several metrics are flagged as anchor, the last one wins; if none is, the message is
        // logged and dropped without opening anything.
        ThresholdExceededEventMessage.Metric metric = null;
        for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage.getMetricList()) {
            if (currMetric.getAnchor()) {
                metric = currMetric;
            }
        }
        if (metric == null) {
            logger.warn("metric is null for anchor model key {}", thresholdExceededEventMessage.getAnchorEntityMk());
            return;
        }

        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);

        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorSPMK.getCustomerId();

        // Reads the canonical view of the port at the message time; a missing entity fails the
        // precondition below with a NullPointerException, and an entity that is not a SwitchPort
        // fails the cast.
        IEntity entity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);
        SwitchPort anchorSP = (SwitchPort) entity;
        Reference aspManager = anchorSP.getManager();
        Reference spRef = Reference.createCanonicalRefWithName(anchorSP);

        BufferThresholdExceededEvent rootEvt = this.createSwitchPortBufferThresholdExceededEvent(anchorSPMK,
                anchorSP.getName(), aspManager, metric.getName(),
                metric.getObserved(), metric.getThreshold(), time, "sourceId",
                ObjectType.SwitchPortBufferThresholdExceededEvent);

        // The device goes in both as a related entity and as the event's device, while the port's
        // named canonical reference becomes the anchor.
        rootEvt.addRelatedEntity(anchorSP.getDevice());
        rootEvt.setDevice(anchorSP.getDevice());
        rootEvt.addAnchorEntity(spRef);

        // Add the logical routers to the overall related entities, for cisco.
        try {

            // Any failure in this block is logged and swallowed, so router enrichment is
            // best-effort and the event still opens without it.
            Set<Vlan> vlans = anchorSP.getVlans();
            List<String> routerInterfaceGuids = new ArrayList<>();
            if (vlans != null) {
                for (Vlan vlan : vlans) {
                    // Each VLAN covers the inclusive range start..end: start 10 and end 12 yield
                    // GUIDs for Vlan10, Vlan11 and Vlan12 under the manager's object GUID, while
                    // an end below the start adds nothing.
                    for (int vlanNum = vlan.getStart(); vlanNum <= vlan.getEnd(); vlanNum++) {
                        String routerInterfaceGuid = CiscoUtils.getObjectGuid(anchorSP.getManager().getObjectGuid(), VLANPREFIX + vlanNum);
                        routerInterfaceGuids.add(routerInterfaceGuid);
                    }
                }
            }

            //Add L3 interface as a possibility. The port could be configured as L3.
            String l3PortRouterInterfaceGuid = CiscoUtils.getRoutedPortGuid(anchorSP.getManager().getObjectGuid(),
                    anchorSP.getName());
            // The routed-port GUID is appended in every case, so the batch lookup never gets an
            // empty list, even for a port with no VLANs.
            routerInterfaceGuids.add(l3PortRouterInterfaceGuid);

            //Get the object ids for the list of router interfaces.
            Map<String, Long> oids = configStore.getObjectIdBatched(anchorSPMK.getCustomerId(), routerInterfaceGuids, false).get();


            // GUIDs the store cannot resolve may be absent or map to a null id; null ids are
            // skipped below.
            if (NullOrEmpty.isFalse(oids)) {
                for (Long id : oids.values()) {
                    // Errors are caught per interface, so one failing router interface does not
                    // stop the remaining routers from being added.
                    try {
                        if (null != id) {
                            ModelKey rimodelKey = ModelKey.create(anchorSPMK.getCustomerId(), ObjectType.ROUTER_INTERFACE, id);

                            IEntity rientity = source.get(rimodelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

                            if (null != rientity) {
                                RouterInterface routerInterface = (RouterInterface) rientity;
                                rootEvt.addRelatedEntity(routerInterface.getRouter());
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed to add the logical router to the switch port {} threshold event with error {}", anchorSP.getName(), e.getMessage());
                        logger.debug("Exception is: {}", e);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("Failed to add the RouterDevices to the switchport event. Error is {}", e.getMessage());
            logger.debug("Exception is: {}", e);
        }



        // Must match the key built in handleClose, or the event could never be closed.
        String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK, ObjectType.SwitchPortBufferThresholdExceededEvent.getNumber());

        logger.info("Opening SwitchPortBufferThresholdExceededEvent with eventManager for anchor {} with modelkey {}",
                anchorSP.getName(), anchorSPMK.getKey());

        // A false result means EventManager opened no new event for this key; it is only logged.
        boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);

        if (!eventOpened) {
            logger.info("Event manager did not open new SwitchPortBufferThresholdExceededEvent event for {} with modelKey {}", anchorSP.getName(),
                    anchorSPMK.getKey());
            return;
        }

    }

}
