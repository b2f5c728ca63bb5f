/*
 * Holds the fields that SwitchPort inherits: the MTU, an MTU-set flag, the port type and a set of
 * VLANs.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: switch port base.
 */
public class SwitchPortBase extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SwitchPortBase.config";

    private int mtu;
    /**
     * setMtu does not change this flag and mtu defaults to 0, so callers set the flag themselves
     * to mark a real value.
     */
    private boolean mtuSet;
    private ISwitchPortBase.SwitchPortType switchPortType;
    private Set<Vlan> vlans = new LinkedHashSet<>();

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public boolean isMtuSet() {
        return mtuSet;
    }

    public void setMtuSet(boolean mtuSet) {
        this.mtuSet = mtuSet;
    }

    public ISwitchPortBase.SwitchPortType getSwitchPortType() {
        return switchPortType;
    }

    public void setSwitchPortType(ISwitchPortBase.SwitchPortType switchPortType) {
        this.switchPortType = switchPortType;
    }

    public Set<Vlan> getVlans() {
        return vlans;
    }

    public void setVlans(Set<Vlan> vlans) {
        this.vlans = vlans;
    }

    public void addVlan(Vlan value) {
        getVlans().add(value);
    }

    /**
     * Same as {@link #getVlans()}.
     */
    public Set<Vlan> get_vlans() {
        // Delegates rather than reading the field, so a subclass override of getVlans is seen
        // through this method too.
        return getVlans();
    }
}
