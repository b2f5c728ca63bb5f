/*
 * Turns packet-drop threshold messages for a switch port into events. handleOpen builds a root
 * PacketDropEvent for the anchor port and opens it through EventManager. Only when that root is
 * newly opened does it open derived events, all under the root's bookmark key, for: the port's
 * device, a FEX device behind the peer port, each VM whose vnics pass through the port, and that
 * VM's role devices. It then covers pnic ports and VTEPs gathered from those vnic paths into two
 * sets shared with later loops. handleClose rebuilds the same bookmark key from the anchor key and
 * event type and closes events under it.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.events.ImpactedDevicePacketDropEvent;
import com.pelvanix.model.core.events.ImpactedSwitchPortPacketDropEvent;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.events.VTEPUnderlayPacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchPortPacketDropThresholdExceededMessageHandler extends GenericPacketDropMessageHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String NAMESPACE = "default";

    /**
     * Registers the event object type and the anchor object type name with the parent handler.
     */
    public SwitchPortPacketDropThresholdExceededMessageHandler() {
        super(ObjectType.SwitchPortPacketDropEvent, ObjectType.SWITCH_PORT.name());
    }

    /**
     * Needs only the anchor model key: the bookmark key is derived from it and the event type
     * number exactly as in handleOpen, so both handlers must keep building it the same way.
     */
    @Override
    protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {
        logger.info("Closing SwitchPortPacketDropEvent and related events for switchport with modelkey {}", thresholdExceededEventMessage.getAnchorEntityMk());
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);

        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, eventType.getNumber());

        // Passes the anchor's customer id, the handler namespace and the parent's strategy,
        // closing at the message time.
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
    }

    /**
     * The root event is opened first, and every propagated event reuses its bookmark key and
     * references it. If the root is not newly opened, the method returns before any propagation.
     */
    @Override
    protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time)
            throws Exception {

        // Keeps the metric flagged as anchor; the loop does not stop early, so if several are
        // flagged the last one wins.
        ThresholdExceededEventMessage.Metric metric = null;
        for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage.getMetricList()) {
            if (currMetric.getAnchor())
                metric = currMetric;
        }
        // Entity reads and names below are resolved as of the message time through this source.
        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorSPMK.getCustomerId();
        // Loads the canonical anchor entity and fails with NullPointerException if none is found;
        // the cast requires the anchor key to denote a SwitchPort.
        IEntity entity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name())
                .get();
        Preconditions.checkNotNull(entity);
        SwitchPort anchorSP = (SwitchPort) entity;
        Reference aspManager = anchorSP.getManager();
        // spRef is the network interface recorded on the pnic and VTEP events built further down.
        Reference spRef = Reference.createCanonicalRefWithName(anchorSP);
        PacketDropEvent rootEvt = createPacketDropEvent(anchorSPMK, anchorSP.getName(), aspManager,
                                                        metric.getName(), metric.getObserved(), metric.getThreshold(), time,
                                                        "sourceId", eventType);
        // The owning device is both set on the root and listed among its related entities.
        rootEvt.addRelatedEntity(anchorSP.getDevice());
        rootEvt.setDevice(anchorSP.getDevice());
        String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK, eventType.getNumber());
        boolean eventOpened;

        logger.info("Opening SwitchPortPacketDropEvent with eventManager for anchor {} with modelkey {}", anchorSP.getName(),
                    anchorSPMK.getKey());
        // openEvent returns false when it does not open a new event for this key.
        eventOpened = eventManager.openEvent(customerId,
                                             getNamespace(), rootEvtBookmarkKey, rootEvt, true);

        if (!eventOpened) {
            logger.debug("Event manager did not open a new event for {} with modelKey {}",
                         anchorSP.getName(), anchorSPMK.getKey());
            return;
        }

        /**
         * Propogate event to the device which owns the anchor switchport
         */
        if (null != anchorSP.getDevice()) {
            // The device event carries the anchor port's manager, not the device's own.
            ModelKey deviceModelKey = anchorSP.getDevice().getModelKey();
            String deviceName = source.getName(deviceModelKey).get();
            ImpactedDevicePacketDropEvent devicePacketDropEvent = propogateEventToDevice(deviceModelKey, deviceName, rootEvt, aspManager);
            // Same bookmark key as the root, so these derived events share its key.
            eventOpened = eventManager.openEvent(customerId,
                                                 getNamespace(), rootEvtBookmarkKey, devicePacketDropEvent, true);

            if (!eventOpened) {
                logger.debug("Event manager did not open a new event for {} with modelKey {}",
                             deviceName, deviceModelKey);
            }
        } else {
            logger.error("No device found for anchor switchport {}", anchorSPMK.getKey());
        }

        /**
         * If the anchor port is not a pnic, propogate event to the fex device which owns the peer switchport
         */
        if (!ModelUtils.isPnic(anchorSP)) {
            // For a non-pnic anchor, switchPortBase names the peer port; only a peer whose device
            // is a FEX gets a device event, built with the peer port's manager.
            Reference peerSPRef = anchorSP.getSwitchPortBase();
            if (null != peerSPRef) {
                SwitchPort peerSP = source.<SwitchPort>get(peerSPRef.getModelKey()).get();
                Reference peerSPManager = peerSP.getManager();
                Reference peerDeviceRef = peerSP.getDevice();
                if (null != peerDeviceRef
                        && isFex(peerDeviceRef)) {
                    ModelKey deviceModelKey = peerDeviceRef.getModelKey();
                    String deviceName = source.getName(deviceModelKey).get();
                    ImpactedDevicePacketDropEvent devicePacketDropEvent = propogateEventToDevice(deviceModelKey, deviceName, rootEvt, peerSPManager);
                    eventOpened = eventManager.openEvent(customerId,
                                                         getNamespace(), rootEvtBookmarkKey, devicePacketDropEvent, true);

                    if (!eventOpened) {
                        logger.debug("Event manager did not open a new event for {} with modelKey {}",
                                     deviceName, deviceModelKey);
                    }
                } else {
                    logger.info("No fex device to propogate packet drops on anchorSP {} ", anchorSPMK.getKey());
                }
            }
        }

        /**
         * Propogate event to the vms whose vnics use this switchport
         */
        DocIds docIds = query(String.format("vms where vnics.pathSwitchPorts.modelKey = '%s'", anchorSPMK.getKey()), null, time,
                              anchorSPMK.getCustomerId(), configStore);
        // Each hit is a VM whose vnic path lists include the anchor port's model key as of the
        // message time.
        logger.debug("Got {} impacted vms", docIds.size());

        // Used below with contains on vnic path lists, which relies on ReferenceDO equality, so a
        // path entry matches only when it equals this key-and-name value.
        ReferenceDO spReferenceDO = ReferenceDO.newBuilder().setModelKey(anchorSPMK.getKey()).setName(anchorSP.getName()).build();
        // Sets collapse ports and VTEPs shared by several vnics or VMs, so each gets one event
        // even when reached from many VMs.
        final Set<ReferenceDO> pathSwitchPorts = new HashSet<>();
        final Set<ReferenceDO> pathVTEPs = new HashSet<>();
        // The callback gets the customer id, object type and object id of each hit; it returns
        // true on every path, including a missing denormalized VM.
        docIds.mkIter((index, cid, ot, oid) -> {
            try {
                final ModelKey mk = new ModelKey(cid, ot, oid, false);
                // Blocks on the asynchronous denormalized read; a null result means no
                // denormalized VM is stored for that key at this time.
                VirtualMachineDataDO vm = ConfigStoreUtils.<VirtualMachineDataDO>retrieveDenormObjectAsync(configStore, mk, VirtualMachineDataDO.newBuilder(), time).get();
                if (null == vm) {
                    logger.error("No denorm object found for vm {}", mk.getKey());
                    return true;
                }
                // The VM's own event uses the VM's manager converted from its denormalized
                // reference.
                String vmName = source.getName(mk).get();
                    /**
                     * Propogate event to VM
                     */
                    ImpactedDevicePacketDropEvent vmDevicePacketDropEvent = propogateEventToDevice(mk, vmName, rootEvt,
                                                                                                   Reference.createFromReferenceDO(vm.getManager()));
                    if (!eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, vmDevicePacketDropEvent, true)) {
                        logger.debug("Event manager did not open a new event for {} with modelKey {}",
                                     vmName, mk);
                    }

                    /**
                     * Propogate event to roles
                     */
                    for (ReferenceDO roleRef : vm.getRolesList()) {
                        ModelKey roleDeviceModelKey = ModelKey.create(roleRef.getModelKey());
                        Reference vmNSXManager = null;
                        if (vm.hasNsxManager()) {
                            vmNSXManager = Reference.createFromReferenceDO(vm.getNsxManager());
                        }
                        String roleDeviceName = roleRef.getName();
                        logger.info("Got {}-{} vmRole for vm {}", roleDeviceModelKey, roleDeviceName, mk);
                        ImpactedDevicePacketDropEvent roleDevicePacketDropEvent = propogateEventToDevice(roleDeviceModelKey, roleDeviceName,
                                                                                                         rootEvt, vmNSXManager);
                        if (!eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, roleDevicePacketDropEvent, true)) {
                            logger.debug("Event manager did not open a new event for {} with modelKey {}",
                                         roleDeviceName, roleDeviceModelKey);
                        }
                    }

                    // Only vnics whose path includes the anchor port contribute their path ports
                    // and VTEPs; other vnics of the same VM, or vnics with no denormalized object,
                    // are skipped.
                    for (ReferenceDO vnicRef : vm.getVnicsList()) {
                        VnicDO vnic = ConfigStoreUtils.<VnicDO>retrieveDenormObjectAsync(configStore, ModelKey.create(vnicRef.getModelKey()),
                                                                                 VnicDO.newBuilder(), time).get();
                        if (null == vnic) {
                            continue;
                        }
                        if (!vnic.getPathSwitchPortsList().contains(spReferenceDO)) {
                            continue;
                        }
                        pathSwitchPorts.addAll(vnic.getPathSwitchPortsList());
                        pathVTEPs.addAll(vnic.getPathVTEPsList());
                    }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so Guava's propagate rethrows
                // runtime errors as they are and wraps checked ones in RuntimeException, ending
                // the iteration and handleOpen.
                Throwables.propagate(e);
            }

            return true;
        });

        logger.info("pathSwitchPorts({}): {} . pathVTEPs({}): {}", pathSwitchPorts.size(), pathSwitchPorts, pathVTEPs.size(), pathVTEPs);
        // Pnic propagation runs only for a non-pnic anchor; e.g. path ports {anchor vport, pnic1}
        // yield one event for pnic1 and none for the anchor.
        if (!ModelUtils.isPnic(anchorSP)) {
            boolean eventPropogatedToPnic = false;
            for (ReferenceDO pathSwitchPortDO : pathSwitchPorts) {
                ModelKey pathSwitchPortModelKey = ModelKey.create(pathSwitchPortDO.getModelKey());
                // Each collected path port must resolve to a canonical SwitchPort, or checkNotNull
                // throws.
                entity = source.get(pathSwitchPortModelKey, BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                Preconditions.checkNotNull(entity);
                SwitchPort pathSwitchPort = (SwitchPort) entity;
                Reference pspManager = pathSwitchPort.getManager();
                if (ModelUtils.isPnic(pathSwitchPort)) {
                    // Built with the pnic's own manager and the anchor's metric values, and typed
                    // PnicUnderlyingSwitchPortPacketDropEvent.
                    ImpactedSwitchPortPacketDropEvent pnicEvt = createPnicUnderlyingSwitchPortPacketDropEvent(pathSwitchPortModelKey,
                                                                                                               pathSwitchPortDO.getName(), spRef, pspManager,
                                                                                                               metric.getName(), metric.getObserved(), metric.getThreshold(),
                                                                                                               time, "sourceId", ObjectType.PnicUnderlyingSwitchPortPacketDropEvent);
                    pnicEvt.addRelatedEntity(pathSwitchPort.getDevice());
                    pnicEvt.setImpactedSwitchPort(Reference.createRef(pathSwitchPortModelKey, pathSwitchPortDO.getName()));
                    // Links the pnic event back to the root so it can be tied to the anchor's
                    // drop.
                    pnicEvt.setUnderlyingSwitchPortPacketDropEvent(Reference.createCanonicalRef(rootEvt));
                    logger.info("Propagating Event to Pnic {} with modelkey {}", pathSwitchPortDO.getName(), pathSwitchPortDO.getModelKey());
                    eventOpened = eventManager.openEvent(customerId,
                                                         getNamespace(), rootEvtBookmarkKey, pnicEvt, true);
                    if (!eventOpened) {
                        logger.debug("Event manager did not open a new event for {} with modelKey {}",
                                     pathSwitchPortDO.getName(), pathSwitchPortModelKey);
                    }
                    // Marks that a pnic was reached even if openEvent declined it; the flag only
                    // drives the log below.
                    eventPropogatedToPnic = true;
                }
            }
            if (!eventPropogatedToPnic) {
                logger.info("No Pnic found to propogate packet drops on anchorSP {} ", anchorSPMK.getKey());
            }
        }
        // Each collected VTEP is read as a canonical entity and treated as a Vmknic: its server
        // becomes the event's host and a related entity.
        for (ReferenceDO pathVTEPDO : pathVTEPs) {
            ModelKey pathVTEPModelKey = ModelKey.create(pathVTEPDO.getModelKey());
            IEntity vtepEntity = source.get(pathVTEPModelKey, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            // The VTEP event uses the VTEP entity's own manager.
            Reference vtepManager = vtepEntity.getManager();
            VTEPUnderlayPacketDropEvent vtepEvt = createVTEPUnderlayPacketDropEvent(pathVTEPModelKey, pathVTEPDO.getName(), spRef,
                                                                                    vtepManager, metric.getName(), metric.getObserved(), metric.getThreshold(),
                                                                                    time, "sourceId", ObjectType.VTEPUnderlayPacketDropEvent);
            Preconditions.checkNotNull(vtepEntity);
            vtepEvt.setHost(((Vmknic) vtepEntity).getServer());
            vtepEvt.addRelatedEntity(((Vmknic) vtepEntity).getServer());
            vtepEvt.setVtep(Reference.createRef(pathVTEPModelKey, pathVTEPDO.getName()));
            // Only when the Vmknic's portgroup key is non-null does the event get the distributed
            // virtual switch and the back-reference to the root event.
            ModelKey dvpgModelKey = ((Vmknic) vtepEntity).getDistributedVirtualPortgroup().getModelKey();
            if (null != dvpgModelKey) {
                IEntity dvpgEntity = source.get(dvpgModelKey, BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                Preconditions.checkNotNull(dvpgEntity);
                vtepEvt.setDistributedVirtualSwitch(((DistributedVirtualPortgroupData) dvpgEntity).getDistributedVirtualSwitch());
                vtepEvt.addRelatedEntity(((DistributedVirtualPortgroupData) dvpgEntity).getDistributedVirtualSwitch());
                vtepEvt.setUnderlayPacketDropEvent(Reference.createCanonicalRef(rootEvt));
            }
            logger.info("Propagating Event to VTEP {} with modelkey {}", pathVTEPDO.getName(), pathVTEPDO.getModelKey());
            // Opened under the root's bookmark key like the other derived events.
            eventOpened = eventManager.openEvent(customerId,
                                                 getNamespace(), rootEvtBookmarkKey, vtepEvt, true);
            if (!eventOpened) {
                logger.debug("Event manager did not open a new event for {} with modelKey {}",
                             pathVTEPDO.getName(), pathVTEPModelKey);
            }
        }
    }

    /**
     * True when the device's object type number equals CISCO_FEX or CISCO_N2K_DEVICE; any other
     * type returns false.
     */
    private boolean isFex(Reference peerDeviceRef) {
        if (ObjectType.CISCO_FEX.getNumber() == peerDeviceRef.getModelKey().getObjectType())
            return true;
        if (ObjectType.CISCO_N2K_DEVICE.getNumber() == peerDeviceRef.getModelKey().getObjectType())
            return true;
        return false;
    }

    /**
     * Copies the root's network interface, metric name, observed and threshold values and
     * timestamp into a new DevicePacketDropEvent, then sets the device reference and a canonical
     * back-reference to the root. The caller opens it.
     */
    private ImpactedDevicePacketDropEvent propogateEventToDevice(ModelKey deviceModelKey, String deviceName, PacketDropEvent rootEvt,
                                                                 Reference manager) throws Exception {
        logger.info("Propagating event to Device {} with modelkey {}", deviceName, deviceModelKey.getKey());
        ImpactedDevicePacketDropEvent devicePacketDropEvent = createDevicePacketDropEvent(deviceModelKey, deviceName,
                                                                                          rootEvt.getNetworkInterface(), manager, rootEvt.getMetricName(), rootEvt.getObserved(),
                                                                                          rootEvt.getThreshold(), rootEvt.getTimestampInMs(), "sourceId", ObjectType.DevicePacketDropEvent);
        devicePacketDropEvent.setDevice(Reference.createRef(deviceModelKey, deviceName));
        devicePacketDropEvent.setUnderlyingSwitchPortPacketDropEvent(Reference.createCanonicalRef(rootEvt));
        return devicePacketDropEvent;
    }

    /**
     * The device reference fills both entity sets given to updateBaseEventFields.
     */
    private ImpactedDevicePacketDropEvent createDevicePacketDropEvent(ModelKey deviceModelKey, String anchorEntityName, Reference underlyingswitchPortRef, Reference manager, String metricName, double observed,
            double threshold, long timestamp, String sourceId, ObjectType eventObjectType) throws Exception {
        ImpactedDevicePacketDropEvent event = new ImpactedDevicePacketDropEvent();
        Reference objRef = new Reference(deviceModelKey, anchorEntityName);

        // %f prints six decimals, e.g. observed 12.3456 shows as 12.345600, while the stored
        // observed and threshold values are trimmed to two decimal places.
        String msg = String.format(
                                   "Packet Drops at underlying switch port %s. Threshold for metric %s measures=%f, exceeds threshold=%f",
                                   underlyingswitchPortRef.getName(),
                                   metricName, observed, threshold);
        updateBaseEventFields(event, Sets.newHashSet(objRef), Sets.newHashSet(objRef), msg, eventObjectType, timestamp);
        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setNetworkInterface(underlyingswitchPortRef);
        event.setSourceId(sourceId);
        event.setManager(manager);
        return event;
    }

    /**
     * Unlike the device event, the first entity set holds both the pnic and the anchor port
     * reference, while the second holds only the pnic.
     */
    private ImpactedSwitchPortPacketDropEvent createPnicUnderlyingSwitchPortPacketDropEvent(ModelKey pnicModelKey,
                                                                                            String anchorEntityName,
                                                                                            Reference underlyingswitchPortRef,
                                                                                            Reference pspManager,
                                                                                            String metricName,
                                                                                            double observed,
                                                                                            double threshold,
                                                                                            long timestamp,
                                                                                            String sourceId,
                                                                                            ObjectType eventObjectType) throws Exception {
        ImpactedSwitchPortPacketDropEvent event = new ImpactedSwitchPortPacketDropEvent();
        Reference objRef = new Reference(pnicModelKey, anchorEntityName);

        String msg = String.format(
                                   "Packet Drops at underlying switch port %s. Threshold for metric %s measures=%f, exceeds threshold=%f",
                                   underlyingswitchPortRef.getName(),
                                   metricName, observed, threshold);
        updateBaseEventFields(event, Sets.newHashSet(objRef, underlyingswitchPortRef), Sets.newHashSet(objRef), msg, eventObjectType, timestamp);
        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setNetworkInterface(underlyingswitchPortRef);
        event.setSourceId(sourceId);
        // Manager comes from the pnic path port, passed in by the caller.
        event.setManager(pspManager);
        return event;
    }

    /**
     * Same shape as the pnic builder: the VTEP and anchor port fill the first entity set, the VTEP
     * alone the second, and the VTEP's manager is stored.
     */
    private VTEPUnderlayPacketDropEvent createVTEPUnderlayPacketDropEvent(ModelKey vtepModelKey, String anchorEntityName,
                                                                           Reference underlyingswitchPortRef, Reference vtepManager, String metricName, double observed,
                                                                           double threshold, long timestamp, String sourceId, ObjectType eventObjectType) throws Exception {
        VTEPUnderlayPacketDropEvent event = new VTEPUnderlayPacketDropEvent();
        Reference objRef = new Reference(vtepModelKey, anchorEntityName);

        String msg = String.format(
                                   "Packet Drops at underlying switch port %s. Threshold for metric %s measures=%f, exceeds threshold=%f",
                                   underlyingswitchPortRef.getName(),
                                   metricName, observed, threshold);
        updateBaseEventFields(event, Sets.newHashSet(objRef, underlyingswitchPortRef), Sets.newHashSet(objRef), msg, eventObjectType, timestamp);
        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setNetworkInterface(underlyingswitchPortRef);
        event.setSourceId(sourceId);
        event.setManager(vtepManager);
        return event;
    }
}
