/*
 * Static builders that prepare a VMware host device L2 switch, one for a distributed virtual
 * portgroup and one for a standard portgroup on a host. Each builder derives the switch guid from
 * its identifying ids and obtains the object through SessionUtils.getOrCreateObject. It then sets
 * the type, uuid, name and references to the host, the portgroup, the virtual switch and the
 * host's device switch. Neither method stores the object, so the caller must store it.
 */
package com.pelvanix.programs.layer2.vmware;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceSwitchUtils {
    private static Logger logger = LoggerFactory.getLogger(DeviceSwitchUtils.class);
    
    public static VmwareHostDeviceL2Switch createDeviceL2SwitchForDVPG(ISession session, int customerId, String managerId, String dvsId, String dvsName, 
            DistributedVirtualPortgroupData dvpg, String hostId, String pgName) throws Exception {
        // Only the guid uses the prefixed portgroup key; the name further down uses the raw key.
        String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey());
        String dl2sGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(dvsId, portgroupKey, hostId, managerId);
        SessionUtils sessionUtils = new SessionUtils(session);
        VmwareHostDeviceL2Switch dl2s = (VmwareHostDeviceL2Switch)sessionUtils.getOrCreateObject(customerId, dl2sGuid, 
                ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH, BaseCoreEntity.PropertyName._canonical.name());
        // Portgroups that isVirtualWire recognises by name become logical switches, and all others
        // become DVS switches.
        if (VMwareModelUtils.isVirtualWire(pgName)) {
            dl2s.setType(SwitchType.VMWARE_SWITCH_LOGICAL_SWITCH);
        } else {
            dl2s.setType(SwitchType.VMWARE_SWITCH_DVS);
        }
        dl2s.setUuid(dl2sGuid);
        String hostGuid = VMwareModelUtils.getObjectGuid(hostId, managerId);
        Reference hostRef = sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST);
        dl2s.setHost(hostRef);
        // The name has the form "<dvsName>-[<portgroup key>]-[<hostId>]".
        dl2s.setName(String.format("%s-[%s]-[%s]", dvsName, dvpg.getKey(), hostId));
        dl2s.setDistributedVirtualPortgroup(Reference.createCanonicalRef(dvpg));
        String dvsGuid = VMwareModelUtils.getObjectGuid(dvsId, managerId);
        Reference dvsRef = sessionUtils.createRef(customerId, dvsGuid, ObjectType.DVS);
        dl2s.setDistributedVirtualSwitch(dvsRef);
        // The device switch guid is derived from the host guid alone, so every L2 switch on one
        // host points to the same device switch.
        Reference deviceSwitch = sessionUtils.createRef(customerId, VMwareModelUtils.
                getDeviceSwitchObjectGUID(VMwareModelUtils.getObjectGuid(hostId, managerId)), ObjectType.VMWARE_HOST_DEVICE_SWITCH);
        dl2s.setDeviceSwitch(deviceSwitch);
        return dl2s;
    }

    public static VmwareHostDeviceL2Switch createDeviceL2SwitchForStandardPG(ISession session, int customerId, String managerId, String hvsId, 
            String portgroupMoref, String hostId) throws Exception {
        String dl2sGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(hvsId, portgroupMoref, hostId, managerId);
        SessionUtils sessionUtils = new SessionUtils(session);
        VmwareHostDeviceL2Switch dl2s = (VmwareHostDeviceL2Switch)sessionUtils.getOrCreateObject(customerId, dl2sGuid, 
                ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH, BaseCoreEntity.PropertyName._canonical.name());
        // The type is always standard here, with no check on the portgroup name.
        dl2s.setType(SwitchType.VMWARE_SWITCH_STANDARD);
        dl2s.setUuid(dl2sGuid);
        // The name has the form "<hvsId>-[<portgroup key>]-[<hostId>]", built from the same ids as
        // the guid.
        dl2s.setName(String.format("%s-[%s]-[%s]", hvsId, portgroupMoref, hostId));
        String hostGuid = VMwareModelUtils.getObjectGuid(hostId, managerId);
        Reference hostRef = sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST);
        dl2s.setHost(hostRef);
        // The guid is built the same way the standard-portgroup program's initMaps builds it, so
        // the reference names the same stored portgroup.
        String pgGuid = VMwareModelUtils.getStandardPortGroupGuid(managerId, hostId, portgroupMoref);
        Reference stdPgRef = sessionUtils.createRef(customerId, pgGuid, ObjectType.STANDARD_PORT_GROUP);
        dl2s.setStandardPortgroup(stdPgRef);
        String hvsGuid = VMwareModelUtils.getHostVirtualSwitchGuid(managerId, hostId, hvsId);
        Reference hvsRef = sessionUtils.createRef(customerId, hvsGuid, ObjectType.HVS);
        // DeviceSwitchComputationProgramForStandardPortgroups overwrites this reference with a
        // canonical reference to the loaded HVS record.
        dl2s.setHostVirtualSwitch(hvsRef);
        Reference deviceSwitch = sessionUtils.createRef(customerId, VMwareModelUtils.getDeviceSwitchObjectGUID(
                VMwareModelUtils.getObjectGuid(hostId, managerId)), ObjectType.VMWARE_HOST_DEVICE_SWITCH);
        dl2s.setDeviceSwitch(deviceSwitch);
        return dl2s;
    }
}
