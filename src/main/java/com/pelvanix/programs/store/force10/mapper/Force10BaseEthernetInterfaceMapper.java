/*
 * Maps Force10 interface data onto canonical switch ports and links each port to its L3 switch
 * device. The constructor takes a caller-supplied list; link requests are appended to it as
 * self-describing messages instead of being written to the device here. Subclasses build and store
 * a port, then call updatePortRef, which loads the device derived from the vendor object's manager
 * id. That call queues a link message when the port is missing from the device, sets the port's
 * device reference, and stores the port again.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public abstract class Force10BaseEthernetInterfaceMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {
    /**
     * List owned by the caller; addPortToDevice only appends to it and never sends or clears it.
     */
    private List<SelfDescribingMessageDO> sdms;

    public Force10BaseEthernetInterfaceMapper(Force10SwitchEntity coreObj, ISession session,
                                             int customerId, ListeningExecutorService executor,  List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.sdms = sdms;
    }

    /**
     * Needs the device for this manager id to exist under the canonical property. If it is absent,
     * nothing is queued and the port is not stored by this call.
     */
    protected final void updatePortRef(SwitchPort port) throws Exception {
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils.get(customerId, CiscoUtils
                .getL3SwitchDeviceObjectGuid(((Force10Entity) coreObj.getVendorObject()).getManagerId()), ObjectType.CISCO_L3SWITCH_DEVICE,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // Callers such as processSwitchPort have already stored the port, so returning here leaves
        // it stored without a device link.
        if (device == null) {
            logger.warn("Cisco L3 Device not present for Switch Port {}", coreObj.getObjectGuid());
            return;
        }
        // Update the switch canonical object
        Reference spRef = Reference.createCanonicalRefWithName(port);
        // update switch port ref this requires update of switch object
        if (device.getSwitchPorts().contains(spRef) == false) {
            // Only queues a request and leaves the device object unchanged. A port already listed,
            // compared by its named canonical reference, produces no duplicate message.
            this.addPortToDevice(device.getModelKey(), spRef.getModelKey());
        }


        // A logical device never becomes the port's device reference, although the port can still
        // be queued into its port list.
        if (!device.isLogical()) {
            port.setDevice(Reference.createCanonicalRef(device));
        }
        // Stores the port again so that any device reference set above is persisted.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);
    }
    /**
     * Builds an addSwitchPortToDevice message with one key/value payload mapping the device key to
     * the port key. The device key also serves as the hash key, and the time comes from the shared
     * Clock.
     */
    private void addPortToDevice(ModelKey deviceMk, ModelKey spMk) {
        final long currentTimeMillis = Clock.instance().getCurrentTimeMillis();
        KeyValueDO keyValueDO = KeyValueDO.newBuilder().setKey(deviceMk.getKey()).setValue(spMk.getKey()).build();
        final SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setType("com.pelvanix.model.physical.addSwitchPortToDevice")
                .setSourceId(Force10BaseEthernetInterfaceMapper.class.getCanonicalName())
                .setCustomerId(customerId)
                .setHashKey(deviceMk.getKey())
                .setTimestamp(currentTimeMillis)
                .addPayloads(keyValueDO.toByteString()).build();
        // Sending the message is left to whoever owns the list.
        sdms.add(sdm);
    }
}
