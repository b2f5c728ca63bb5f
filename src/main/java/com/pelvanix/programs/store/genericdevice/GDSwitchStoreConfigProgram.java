/*
 * Maps a generic-device L3 switch record into a CiscoL3SwitchDevice entity for one customer, and
 * also stores a physical router device and, when one does not exist yet, an L3 switch manager.
 * transform drives the work: it fetches or creates the switch by a guid built from manager id and
 * fqdn, and copies scalar properties onto it. It then resolves HA peers through
 * getPeerDeviceReferences, ensures the manager through storeManager, and links ports, the router
 * device with its VRFs, and filtered neighbors. The session, sessionUtils, configStore,
 * currentTime and changeEventQueue fields come from the base class and are shared by these
 * methods.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.genericdevice.DeviceInfo;
import com.pelvanix.model.genericdevice.DeviceNeighbor;
import com.pelvanix.model.genericdevice.HAState;
import com.pelvanix.model.genericdevice.L3SwitchDevice;
import com.pelvanix.model.genericdevice.PeerInfo;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.model.genericdevice.core.GDL3SwitchDeviceCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.ManagerInventoryMapper;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

public class GDSwitchStoreConfigProgram extends BaseGDStoreConfigProgram<GDL3SwitchDeviceCoreEntity> {
    /**
     * Returns a list holding only the mapped switch entity. The router device and the manager are
     * written directly as side effects rather than returned. Any failure is logged and rethrown,
     * so callers never get a partial list.
     */
    @Override
    protected List<IEntity> transform(GDL3SwitchDeviceCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            L3SwitchDevice gdL3SwitchDevice = newObj.getVendorObject();
            String managerId = gdL3SwitchDevice.getCprops().getManagerId();

            // The guid depends only on manager id and fqdn, so the same switch reported again maps
            // to the same entity. getOrCreateObject then hands back the existing object, and the
            // setters below overwrite its fields.
            String l3SwitchDeviceGuid = generateGuid(managerId, gdL3SwitchDevice.getCprops().getFqdn());

            CiscoL3SwitchDevice cl3SwitchDevice = (CiscoL3SwitchDevice) sessionUtils.getOrCreateObject(customerId, l3SwitchDeviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name());


            Reference managerRef = getManagerRef(newObj, customerId);
            cl3SwitchDevice.setManager(managerRef);
            cl3SwitchDevice.setName(gdL3SwitchDevice.getCprops().getName());
            cl3SwitchDevice.setObjectGuid(l3SwitchDeviceGuid);
            cl3SwitchDevice.setVendorId(gdL3SwitchDevice.getCprops().getVendorId());
            cl3SwitchDevice.setHostname(gdL3SwitchDevice.getHostName());

            if (NullOrEmpty.isFalse(gdL3SwitchDevice.getOsFullName())) {
                cl3SwitchDevice.setOsFullName(gdL3SwitchDevice.getOsFullName());
            }

            // An absent isLogical flag is written as false rather than left alone, so a value
            // stored earlier is reset whenever the flag is missing.
            if (gdL3SwitchDevice.hasIsLogical()) {
                cl3SwitchDevice.setLogical(gdL3SwitchDevice.getIsLogical());
            } else {
                cl3SwitchDevice.setLogical(false);
            }
            // UNSET is treated the same as an absent HA state; in both cases haState and
            // peerDevices on an existing entity keep whatever they held before.
            if (gdL3SwitchDevice.hasHaState()
                    && gdL3SwitchDevice.getHaState() != HAState.UNSET) {
                cl3SwitchDevice.setHaState(gdL3SwitchDevice.getHaState().name());
                // Create Peer Device Refrences
                Set<Reference> peerDevicesReferences = getPeerDeviceReferences(customerId, gdL3SwitchDevice);
                cl3SwitchDevice.setPeerDevices(peerDevicesReferences);

            }

            // Store manager
            storeManager(getManagerId((BaseGDCoreEntity) newObj), customerId, gdL3SwitchDevice.getDeviceInfo());

            // Vendor Info
            if (gdL3SwitchDevice.hasDeviceInfo()) {
                DeviceInfo di = gdL3SwitchDevice.getDeviceInfo();
                // Empty serial and model strings are stored as null, not as empty strings.
                cl3SwitchDevice.setSerial(NullOrEmpty.isFalse(di.getSerial()) ? di.getSerial() : null);
                cl3SwitchDevice.setModel(NullOrEmpty.isFalse(di.getModel()) ? di.getModel() : null);
                cl3SwitchDevice.setVendor(VendorType.getNormalizedVendorName(di.getVendor()));
                // Unlike the other vendor fields, vendorSubType is only written when present, so
                // an existing value survives a record without it; the else branch clears it only
                // when device info is missing entirely.
                if (di.hasVendorSubType())
                    cl3SwitchDevice.setVendorSubType(di.getVendorSubType());
            } else {
                // Set as null
                cl3SwitchDevice.setSerial(null);
                cl3SwitchDevice.setModel(null);
                cl3SwitchDevice.setVendor(null);
                cl3SwitchDevice.setVendorSubType(null);
            }


            // Switch Ports ref
            Set<Reference> spRefs = new HashSet<>();
            // Switch ports and port channels go into one set, so a reference produced by both
            // lists is kept once.
            spRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdL3SwitchDevice.getSwitchPortsList()), customerId, managerId));
            spRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdL3SwitchDevice.getPortChannelsList()), customerId, managerId));
            cl3SwitchDevice.setSwitchPorts(spRefs);

            // L3Switch Router Device
            Reference cl3SwitchDeviceRef = sessionUtils.createRef(customerId, cl3SwitchDevice.getObjectGuid(), ObjectType.CISCO_L3SWITCH_DEVICE);
            // The router device is looked up or created from manager id, switch name and fqdn, so
            // repeated runs reuse one router per switch and add this switch as an associated
            // device.
            RouterDevice routerDevice =
                new RouterMapperUtil(customerId, session).getOrCreateRouterDevice(customerId, managerId,
                    cl3SwitchDevice.getName(), gdL3SwitchDevice.getCprops().getFqdn(),
                    ObjectType.PHYSICAL_ROUTER_DEVICE);
            routerDevice.addAssociatedDevice(cl3SwitchDeviceRef);
            // Add VRFS
            Set<Reference> vrfRefs = new HashSet<>();
            vrfRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdL3SwitchDevice.getVrfsList()), customerId, managerId));
            // The VRF set replaces the router's logical routers on every run instead of adding to
            // them.
            routerDevice.setLogicalRouters(vrfRefs);
            routerDevice.setManager(managerRef);
            // The router is stored before its canonical reference is placed on the switch, so the
            // reference points at a saved object.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(this.getClass().getName()));
            cl3SwitchDevice.setRouterDevice(Reference.createCanonicalRef(routerDevice));

            // Neighbor info
            Set<DeviceNeighborInfo> neighbors = new HashSet<>();
            // Each neighbor must pass three checks in order: a local interface ref, then a remote
            // interface, then a remote device, unless the remote interface is a MAC address. For
            // example, a neighbor with local port and MAC remote interface but no remote device is
            // kept, while one lacking a local ref is logged and dropped.
            for (DeviceNeighbor gdNodeNeighbor : gdL3SwitchDevice.getNeighborsList()) {
                DeviceNeighborInfo neighborInfo = new DeviceNeighborInfo();

                if (!gdNodeNeighbor.hasLocalInterfaceRef()) {
                    logger.error("No localInterface found in DeviceNeighborInfo {} {}", gdNodeNeighbor.getRemoteDevice(), gdNodeNeighbor.getRemoteInterface());
                    continue;
                }
                neighborInfo.setLocalPortId(gdNodeNeighbor.getLocalInterfaceRef().getFqdn());
                logger.info("setting neighborinfo local port to {}", gdNodeNeighbor.getLocalInterfaceRef().getFqdn());
                if (!gdNodeNeighbor.hasRemoteInterface()) {
                    logger.error("No RemoteInterface found in DeviceNeighborInfo {} {}", gdNodeNeighbor.getLocalInterfaceRef().getFqdn(), gdNodeNeighbor.getRemoteDevice());
                    continue;
                }
                neighborInfo.setNeighborPortId(gdNodeNeighbor.getRemoteInterface());
                logger.info("setting neighborinfo remote port to {}", gdNodeNeighbor.getRemoteInterface());
                // Skip neighbors without a remote device unless the remote interface is a MAC address
                if (!gdNodeNeighbor.hasRemoteDevice() && !ModelUtils.isMacAddress(gdNodeNeighbor.getRemoteInterface())) {
                    logger.error("No RemoteDevice found in DeviceNeighborInfo {} {}", gdNodeNeighbor.getLocalInterfaceRef().getFqdn(), gdNodeNeighbor.getRemoteInterface());
                    continue;
                }
                neighborInfo.setDeviceId(CiscoUtils.getCiscoCatalystPortEntityId(gdNodeNeighbor.getRemoteDevice()));
                logger.info("Neighbor info set to {}", neighborInfo.toString());
                neighbors.add(neighborInfo);
            }
            // The neighbor set is replaced wholesale, so neighbors dropped from the record
            // disappear from the entity.
            cl3SwitchDevice.setNeighbors(neighbors);
            ret.add(cl3SwitchDevice);

        } catch (Exception e) {
            logger.error("Error in mapping Generic L3SwitchDevice", e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            throw Throwables.propagate(e);
        }
        // Elapsed time is read while the stopwatch is still running; stop afterwards does not
        // change the logged value.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    /**
     * Resolves each peer with up to three lookups, stopping at the first hit: a guid from IP and
     * hostname, then a guid from the IP used twice, then a scan of every canonical switch for a
     * hostname match ignoring case. Peers that none of these find are logged and left out, so the
     * result may be smaller than the peer list.
     */
    private Set<Reference> getPeerDeviceReferences(int customerId, L3SwitchDevice gdL3SwitchDevice) throws Exception {
        Set<Reference> peerDevicesReferences = new HashSet<>();

        for (PeerInfo peerInfo : gdL3SwitchDevice.getPeerInfoList()) {

            // Try first look up
            String guid = new GenericGuid(peerInfo.getIpAddress(), peerInfo.getHostname())
                .getGuid();
            logger.info("Lookup peers using guid {}, device {}", guid,
                gdL3SwitchDevice.getCprops().getManagerId());
            ModelKey ciscoL3SwitchDeviceMk = sessionUtils
                .getModelKey(customerId, guid, ObjectType.CISCO_L3SWITCH_DEVICE);


            // Retry lookup
            if (null == ciscoL3SwitchDeviceMk) {
                // The second attempt covers switches whose guid was built with the IP in place of
                // the hostname.
                guid = new GenericGuid(peerInfo.getIpAddress(), peerInfo.getIpAddress()).getGuid();
                logger.info("Retrying lookup peers using guid {}, device {}", guid,
                    gdL3SwitchDevice.getCprops().getManagerId());
                ciscoL3SwitchDeviceMk = sessionUtils
                    .getModelKey(customerId, guid, ObjectType.CISCO_L3SWITCH_DEVICE);
            }

            // Retry to get by hostname
            if (null == ciscoL3SwitchDeviceMk) {
                // This fallback loads every canonical switch entity of the customer, once per
                // unresolved peer, so its cost grows with the switch count.
                ListenableFuture<Iterable<ModelKey>> l3switchDevice = session.getAllModelKeys(customerId,
                    ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name());
                // Each get blocks until the future completes; its exceptions leave through the
                // method's throws clause and end in transform's catch.
                for (ModelKey mk : l3switchDevice.get()) {
                    ListenableFuture<IEntity> iEntityListenableFuture = session.get(mk,
                        BaseCoreEntity.PropertyName._canonical.name());
                    // Null results and entities of another class are skipped with a warning
                    // instead of failing the cast.
                    CiscoL3SwitchDevice entity = (iEntityListenableFuture.get() != null &&
                        iEntityListenableFuture.get() instanceof CiscoL3SwitchDevice ?
                        (CiscoL3SwitchDevice)iEntityListenableFuture.get() : null);
                    if (entity == null) {
                        logger.warn("CiscoL3Switch Device Entity Instance {} ObjectType {}", iEntityListenableFuture.get(), (iEntityListenableFuture.get() == null ? null : iEntityListenableFuture.get().getClass()));
                        continue;
                    }
                    logger.info("Current Device {}\nPeerInfo[{} {}]\nPeer Hostname {}\nPeer Hostname Match {}",
                        gdL3SwitchDevice.getCprops().getName(),
                        peerInfo.getHostname(),
                        peerInfo.getIpAddress(),
                        entity.getHostname(),
                        entity.getHostname().equalsIgnoreCase(peerInfo.getHostname()));
                    // The first case-insensitive match wins, so a peer named "Core-1" resolves to
                    // a stored "core-1" and later entities are not checked.
                    if (entity.getHostname().equalsIgnoreCase(peerInfo.getHostname())) {
                        ciscoL3SwitchDeviceMk = mk;
                        break;
                    }
                }
            }

            if (null == ciscoL3SwitchDeviceMk) {
                // The logged guid is the one from the second attempt, since the first lookup
                // failed to reach this point.
                logger.info("Guid {} not found for device {}. Skipping", guid,
                    gdL3SwitchDevice.getCprops().getManagerId());
                continue;
            }
            peerDevicesReferences.add(new Reference(ciscoL3SwitchDeviceMk));
        }

        return peerDevicesReferences;
    }


    /**
     * Creates the manager only when no canonical one exists for the guid; an existing manager is
     * left untouched even if the device info has changed. Failures are wrapped in a
     * RuntimeException, which transform logs a second time and rethrows.
     */
    private void storeManager(String managerId, int customerId, DeviceInfo deviceInfo) {
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            Optional<L3SwitchManager> op =
                    ConfigStoreUtils.retrieveCanonicalObjectByGuid(
                            customerId,
                            configStore,
                            managerId,
                            L3SwitchManager.ENTITY_TYPE,
                            L3SwitchManager.class,
                            currentTime);
            if (!op.isPresent()) {
                logger.info("Didnt find manager object, creating one");
                L3SwitchManager manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId); // ipAddress is set same as objectGuid
                manager.setManagerId(managerId);
                VendorInfo managerInfo = new VendorInfo();
                // Vendor name is normalized the same way as on the switch, so manager and switch
                // report a vendor in the same form.
                managerInfo.setVendor(VendorType.getNormalizedVendorName(deviceInfo.getVendor()));
                managerInfo.setModel(deviceInfo.getModel());
                managerInfo.setSerial(deviceInfo.getSerial());
                manager.setManagerInfo(managerInfo);
                // The inventory set is built from stored objects of the generic-device message
                // types for this manager id, gathered by getManagerInvTypesForGD.
                ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(configStore, dataModel);
                Set<Reference> invSet = inventoryMapper.map(customerId, getManagerInvTypesForGD(), managerId);
                manager.setInventorySet(invSet);
                // Storing through the change event queue lets the new manager be announced like
                // other canonical writes.
                ConfigStoreUtils.store(customerId, configStore, manager, BaseCoreEntity.PropertyName._canonical.name(),
                        currentTime, true, changeEventQueue);
            } else {
                logger.info("Found manager object, not creating it {}", op.get().getObjectGuid());
            }
        } catch (Exception e) {
            logger.error("Failed to storeManager", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only inventory message entries whose key contains the generic device model package.
     * Each becomes a pair of message key and the ObjectType from the entry's left value; the
     * right-hand string is not used. The set is rebuilt on every call.
     */
    private static Set<Pair<String, ObjectType>> getManagerInvTypesForGD() {
        Set<Pair<String, ObjectType>> managerInvTypes = new HashSet<>();
        for (Map.Entry<String, Pair<ObjectType, String>> entry : ModelConstants.inventoryMessageObjectType.entrySet()) {
            if (entry.getKey().contains("com.pelvanix.model.genericdevice")) {
                Pair pair = Pair.of(entry.getKey(), entry.getValue().getLeft());
                managerInvTypes.add(pair);
            }
        }
        return managerInvTypes;
    }


    /**
     * Supplies the concrete core entity type that the base class instantiates before handing it to
     * transform.
     */
    @Override
    protected GDL3SwitchDeviceCoreEntity createCoreEntityInstance() {
        return new GDL3SwitchDeviceCoreEntity();
    }
}
