/*
 * Holds the canonical config-store state of one layer-2 switch of a device: its owning device
 * switch, its VLAN and type, and references to its layer-2 networks and switch port bases. The two
 * collections start empty, and their add methods recreate them if a setter left them null.
 */
package com.pelvanix.model.cisco.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical physical switch object of the config store.
 */
public class CiscoL3SwitchDeviceL2Switch extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoL3SwitchDeviceL2Switch.config";
    private Reference deviceSwitch;
    /**
     * A List, so the same network reference may be added twice and is kept in add order, unlike
     * switchPortBases, which drops duplicates.
     */
    private List<Reference> layer2Networks = new ArrayList<>();
    private String uuid;
    private Vlan vlan;
    /**
     * Kept in insertion order and deduplicated by Reference equality; for example, adding ports A,
     * B and A leaves A then B.
     */
    private Set<Reference> switchPortBases = new LinkedHashSet<>();
    private SwitchType type;

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public List<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(List<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Vlan getVlan() {
        return vlan;
    }

    public void setVlan(Vlan vlan) {
        this.vlan = vlan;
    }

    public void addLayer2Network(Reference value) {
        // Recreates an ArrayList when a setter stored null, matching the initial type.
        if (layer2Networks == null) {
            layer2Networks = new ArrayList<>();
        }
        layer2Networks.add(value);
    }

    public Set<Reference> getSwitchPortBases() {
        return switchPortBases;
    }

    public void setSwitchPortBases(Set<Reference> switchPortBases) {
        this.switchPortBases = switchPortBases;
    }

    public void addSwitchPortBase(Reference value) {
        if (switchPortBases == null) {
            switchPortBases = new LinkedHashSet<>();
        }
        switchPortBases.add(value);
    }

    public SwitchType getType() {
        return type;
    }

    public void setType(SwitchType type) {
        this.type = type;
    }
}
