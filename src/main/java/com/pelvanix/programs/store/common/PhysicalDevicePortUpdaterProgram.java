/*
 * Attaches a switch port or port channel to a Cisco L3 switch device. The message carries one
 * key-value pair of model keys, with the device as key and the port as value. After checking their
 * object types, execute loads both canonical objects in a session at the current clock time and
 * stores the device with a reference to the port added. Each path returns an absent result, so
 * nothing follows downstream.
 */
package com.pelvanix.programs.store.common;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

public class PhysicalDevicePortUpdaterProgram extends BaseSDMProcessor {

    public static final String ADD_SP_TO_DEVICE_SDM_TYPE = "com.pelvanix.model.physical.addSwitchPortToDevice";
    /**
     * Created once per program instance and reused for every store this program makes.
     */
    private DebugContext debugContext = DebugContext.create(this.getClass().getName());

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        // Anything other than exactly one payload is logged and ignored.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        KeyValueDO keyValueDO = KeyValueDO.parseFrom(payload);
        ModelKey deviceMk = ModelKey.create(keyValueDO.getKey());
        ModelKey spMk = ModelKey.create(keyValueDO.getValue());
        // Key must be an L3 switch device (type 69), value a switch port (type 19 or 90)
        if (deviceMk.getObjectType() != ObjectType.CISCO_L3SWITCH_DEVICE_VALUE
                || (spMk.getObjectType() != ObjectType.SWITCH_PORT_VALUE && spMk.getObjectType() != ObjectType.PORT_CHANNEL_VALUE)) {
            logger.warn("Unexpected objectType received. key={}, value={}", deviceMk, spMk);
            return Optional.absent();
        }

        // The session time comes from the clock rather than from the message's timestamp.
        long currentTimestamp = Clock.instance().getCurrentTimeMillis();
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, currentTimestamp, changeEventQueue);

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session.get(deviceMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        // A missing device or port ends processing with a warning, and nothing is created for
        // either.
        if (device == null) {
            logger.warn("L3Switch Device with mk = {} not found", deviceMk);
            return Optional.absent();
        }

        SwitchPort port = (SwitchPort) session.get(spMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (port == null) {
            logger.warn("Switch Port with mk = {} not found", spMk);
            return Optional.absent();
        }

        Reference portRef = Reference.createCanonicalRefWithName(port);
        // Storing only when the reference is new keeps repeated messages for the same pair from
        // adding duplicates or writing again; the check relies on Reference equality matching the
        // reference built here.
        if (!device.getSwitchPorts().contains(portRef)) {
            device.addSwitchPort(portRef);
            // The device is stored under the customer id taken from its model key.
            session.store(deviceMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
        }
        return Optional.absent();
    }
}
