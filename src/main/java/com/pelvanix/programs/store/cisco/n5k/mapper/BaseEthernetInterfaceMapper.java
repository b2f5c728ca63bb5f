/*
 * Base mapper for N5K Ethernet interface entities that links a mapped SwitchPort back to the
 * chassis device it belongs to. The N5K path looks up the device in the session, adds a port
 * reference, and, only when the reference is new, appends a generic reference update message to
 * the caller-supplied sdms list instead of storing the device. The N2K path looks up the device by
 * chassis id and stores it directly when the port is new. Both paths return a canonical reference
 * to the device, or null when the device is not in the session.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.common.switchentity.mapper.MapperUtils;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEthernetInterfaceMapper extends CiscoN5KEntityMapper<N5KEntity> {
    /**
     * Caller-owned list that the port-ref methods only append to; it is held by reference, so the
     * caller sees every message added here.
     */
    final List<SelfDescribingMessageDO> sdms;

    public BaseEthernetInterfaceMapper(N5KEntity coreObj, ISession session, int customerId,
                                            ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.sdms = sdms;
    }

    /**
     * Blocks on the session lookup and may return null; the device GUID is built from the vendor
     * object's manager id, passed as both arguments.
     */
    protected final CiscoN5KDevice getParentDevice() throws Exception {
        CiscoN5KDevice device = (CiscoN5KDevice)sessionUtils.get(customerId,
                CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), coreObj.getVendorObject().getManagerId()),
                ObjectType.CISCO_N5K_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        return device;
    }
    
    /*
     * Once mapped updates the portfield ref for the corresponding N5KDevice
     */
    protected final Reference updateN5KPortRef(SwitchPort port, boolean portChannel) throws Exception {
        // Same lookup as getParentDevice; when the device is missing it logs and returns null, so
        // no message is queued.
        CiscoN5KDevice device = (CiscoN5KDevice)sessionUtils.get(customerId,
                CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), coreObj.getVendorObject().getManagerId()),
                ObjectType.CISCO_N5K_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (device == null) {
            logger.error("N5K Device not present for Switch Port {}", coreObj.getObjectGuid());
            return null;
        }
        return updateN5KPortRef(port, portChannel, device);
    }

    /**
     * Overload for callers that already hold the device. A port channel is referenced as
     * BUNDLED_SWITCH_PORT, any other port as SWITCH_PORT. The device is changed only in memory
     * here; storage learns of the change only through the queued message.
     */
    protected final Reference updateN5KPortRef(SwitchPort port, boolean portChannel, CiscoN5KDevice device) throws Exception {
        Reference ref = sessionUtils.createRef(customerId, port.getObjectGuid(),
                portChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT);
        logger.info("Adding switch port {} / {} to device {}", ref.getModelKey(), ref.getObjectGuid(), device.getModelKey());
        // false means the device already had this reference; then no message is queued, but the
        // canonical device ref is still returned.
        boolean added = device.addSwitchPort(ref);
        if (added) {
            List<FieldUpdateData> fieldUpdateDataList = new ArrayList();
            fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, "switchPorts",
                    Lists.newArrayList(ref.getModelKey().getKey())));

            // A device with no model key keeps the new port in memory, but no message is queued
            // for it.
            if (NullOrEmpty.isFalse(fieldUpdateDataList) && null != device.getModelKey()) {
                // One ADD on the device's "switchPorts" field carrying the port's key, with 0 as
                // the numeric argument, source tag vendor + "_" + vendorId, and the session's init
                // time.
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(device.getModelKey().getKey(), fieldUpdateDataList,
                        0, customerId, device.getVendor() + "_" + device.getVendorId(),
                        session.getSessionInitTime(), "com.pelvanix.model.update.devicePortFieldRef"));
            }
        }

        return Reference.createCanonicalRef(device);
    }
    /*
     * Once mapped updates the portfield ref for the corresponding N2KDevice
     */
    protected final Reference updateN2KPortRef(String chasId, SwitchPort port, boolean portChannel) throws Exception {
        // Unlike the N5K lookup, the GUID pairs the manager id with the given chassis id.
        CiscoN2KDevice device = (CiscoN2KDevice) sessionUtils.get(customerId,
                CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), chasId),
                ObjectType.CISCO_N2K_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (device == null) {
            logger.error("N2K Device not present for Switch Port {}", coreObj.getObjectGuid());
            return null;
        }
        boolean added = device.addSwitchPort(sessionUtils.createRef(customerId, port.getObjectGuid(),
                portChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT));
        if (added) {
            // The N2K device is persisted at once, instead of through sdms.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
        }
        return Reference.createCanonicalRef(device);
    }
    
    protected void updateRoutedPortTrunkMode (SwitchPort sp) {
        // Delegates with this entity's manager id as the switch identifier.
        MapperUtils.updateRoutedPortTrunkMode(sp, customerId, coreObj.getVendorObject().getManagerId(), session, sessionUtils);
    }
 }
