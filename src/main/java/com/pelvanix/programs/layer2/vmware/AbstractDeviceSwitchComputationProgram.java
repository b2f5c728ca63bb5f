/*
 * Base for programs that build one device-switch object per host. For each host GUID it loads the
 * host's VmwareHostDeviceSwitch, or creates one pointing at the host, then adds a reference for
 * each given layer-2 switch key and stores the object under the canonical property.
 */
package com.pelvanix.programs.layer2.vmware;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractDeviceSwitchComputationProgram extends BaseSDMProcessor {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean doStart() {
        // Start-up only forwards the base class's result; nothing extra is initialised here.
        boolean retVal = super.doStart();

        if (!retVal) {
            return false;
        }

        return true;
    }

    /**
     * The map is keyed by host GUID, with the layer-2 switch keys to attach to that host. Each
     * host gets one store call after all its references are added.
     */
    protected void saveAllDeviceSwitches(int customerId, ISession session, Map<String, Set<ModelKey>> hostToDeviceL2SwitchMap) throws Exception {
        for (Map.Entry<String, Set<ModelKey>> entry : hostToDeviceL2SwitchMap.entrySet()) {
            String hostGuid = entry.getKey();
            Set<ModelKey> deviceL2Switches = entry.getValue();
            VmwareHostDeviceSwitch deviceSwitch = getOrCreateHostDeviceSwitch(hostGuid, session, customerId);
            logger.info("Processing deviceL2Switch count {}, key {}", deviceL2Switches.size(), entry.getKey());
            for (ModelKey deviceL2Switch : deviceL2Switches) {
                logger.debug("Processing deviceL2Switch {}, key {}", deviceL2Switch, entry.getKey());
                deviceSwitch.addDeviceL2Switch(new Reference(deviceL2Switch));
            }

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), deviceSwitch, DebugContext.create(this.getClass().getCanonicalName()));
        }
    }

    /**
     * The switch GUID is derived from the host GUID, and its numeric id is looked up or allocated
     * in the config store. A brand-new object gets the GUID as its name and a canonical reference
     * to the host as its device.
     */
    protected VmwareHostDeviceSwitch getOrCreateHostDeviceSwitch(String hostGuid, ISession session, int customerId) throws Exception {
        String deviceSwitchGuid = VMwareModelUtils.getDeviceSwitchObjectGUID(hostGuid);
        // The lookup blocks on the future, and getLeft takes the id from the returned pair.
        Long id = session.getConfigStore().getOrCreateObjectIdWithStatus(customerId, deviceSwitchGuid).get().getLeft();
        ModelKey modelKey = ModelKey.create(customerId,
                ModelObjectMapper.mapObjectType("com.pelvanix.model.core.VmwareHostDeviceSwitch.config"), id);
        VmwareHostDeviceSwitch deviceSwitch = (VmwareHostDeviceSwitch) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (deviceSwitch == null) {
            deviceSwitch = new VmwareHostDeviceSwitch();
            deviceSwitch.setObjectGuid(deviceSwitchGuid);
            deviceSwitch.setName(deviceSwitch.getObjectGuid());
            Reference hostRef = ProgramUtils.createCanonicalRef(configStore, customerId, hostGuid, HostData.ENTITY_TYPE);
            deviceSwitch.setDevice(hostRef);
        }
        return deviceSwitch;
    }
}
