/*
 * Describes one L2 switch on a host device and the objects it ties together: the device switch,
 * the distributed or host virtual switch, the distributed or standard port group, L2 networks,
 * uplink ports, and a mixed set of switch-port-like references. Sets grow through the add methods
 * and shrink through the remove methods, and each acts on whatever set is currently installed.
 * getSwitchPortBases with an ObjectType filters that mixed set by the numeric object type in each
 * reference's model key and returns a fresh set.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vmware host device l2 switch as the programs store it in the config store.
 */
public class VmwareHostDeviceL2Switch extends BaseDataEntity implements IVmwareHostDeviceL2Switch {

    /**
     * A public constant holding the entity type string, readable without an instance.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VmwareHostDeviceL2Switch.config";
    private Reference deviceSwitch;
    private Reference distributedVirtualPortgroup;
    private Reference distributedVirtualSwitch;
    private Reference host;
    private Reference hostVirtualSwitch;
    private Set<Reference> layer2Networks = new HashSet<>();
    private Reference standardPortgroup;
    /**
     * Holds references of several object types together; the filtering overload separates them by
     * type.
     */
    private Set<Reference> switchPortBases = new HashSet<>();
    private com.pelvanix.model.core.SwitchType type;
    private Set<Reference> uplinkPorts = new HashSet<>();
    private String uuid;

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public Reference getDistributedVirtualPortgroup() {
        return distributedVirtualPortgroup;
    }

    public void setDistributedVirtualPortgroup(Reference distributedVirtualPortgroup) {
        this.distributedVirtualPortgroup = distributedVirtualPortgroup;
    }

    public Reference getDistributedVirtualSwitch() {
        return distributedVirtualSwitch;
    }

    public void setDistributedVirtualSwitch(Reference distributedVirtualSwitch) {
        this.distributedVirtualSwitch = distributedVirtualSwitch;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getHostVirtualSwitch() {
        return hostVirtualSwitch;
    }

    public void setHostVirtualSwitch(Reference hostVirtualSwitch) {
        this.hostVirtualSwitch = hostVirtualSwitch;
    }

    public Set<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(Set<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public Reference getStandardPortgroup() {
        return standardPortgroup;
    }

    public void setStandardPortgroup(Reference standardPortgroup) {
        this.standardPortgroup = standardPortgroup;
    }

    /**
     * The switch port bases of the given object type (switch ports, switch port groups, ...).
     */
    public Set<Reference> getSwitchPortBases(ObjectType objectType) {
        // Builds a new set on each call, so changing the result does not touch switchPortBases.
        Set<Reference> result = new HashSet<>();
        for (Reference ref : getSwitchPortBases()) {
            // Null references and references without a model key are skipped rather than causing a
            // failure. A null objectType argument throws NullPointerException at getNumber.
            if (ref != null && ref.getModelKey() != null
                    && ref.getModelKey().getObjectType() == objectType.getNumber()) {
                result.add(ref);
            }
        }
        return result;
    }

    public Set<Reference> getSwitchPortBases() {
        return switchPortBases;
    }

    public void setSwitchPortBases(Set<Reference> switchPortBases) {
        this.switchPortBases = switchPortBases;
    }

    public com.pelvanix.model.core.SwitchType getType() {
        return type;
    }

    public void setType(com.pelvanix.model.core.SwitchType type) {
        this.type = type;
    }

    public Set<Reference> getUplinkPorts() {
        return uplinkPorts;
    }

    public void setUplinkPorts(Set<Reference> uplinkPorts) {
        this.uplinkPorts = uplinkPorts;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void addSwitchPortBase(Reference value) {
        getSwitchPortBases().add(value);
    }

    public void addUplinkPort(Reference value) {
        getUplinkPorts().add(value);
    }

    public void addLayer2Network(Reference value) {
        getLayer2Networks().add(value);
    }

    /**
     * Removal goes by Reference equality, so a separately built reference that is equal still
     * removes the entry.
     */
    public void removeSwitchPortBase(Reference value) {
        getSwitchPortBases().remove(value);
    }

    public void removeUplinkPort(Reference value) {
        getUplinkPorts().remove(value);
    }
}
