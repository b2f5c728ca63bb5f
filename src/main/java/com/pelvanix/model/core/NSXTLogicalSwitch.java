/*
 * Holds an NSX-T logical switch: admin state, creator, a layer-2 network reference, its switch
 * port references, a transport zone reference and a VNI number.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXT logical switch.
 */
public class NSXTLogicalSwitch extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTLogicalSwitch.config";

    /**
     * A plain string, unlike the AdministrativeStatus enum NSXTLogicalPort uses, so values are
     * compared as text.
     */
    private String adminState;
    private com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator creator;
    private Reference layer2Network;
    /**
     * Starts empty and insertion-ordered; the setter stores the given set itself, so adds through
     * either path share it.
     */
    private Set<Reference> switchPortBases = new LinkedHashSet<>();
    private Reference transportZone;
    /**
     * Primitive long, so an unset switch reads 0 and cannot be told from a switch set to 0.
     */
    private long vni;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator getCreator() {
        return creator;
    }

    public void setCreator(com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator creator) {
        this.creator = creator;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public Set<Reference> getSwitchPortBases() {
        return switchPortBases;
    }

    public void setSwitchPortBases(Set<Reference> switchPortBases) {
        this.switchPortBases = switchPortBases;
    }

    public Reference getTransportZone() {
        return transportZone;
    }

    public void setTransportZone(Reference transportZone) {
        this.transportZone = transportZone;
    }

    public long getVni() {
        return vni;
    }

    public void setVni(long vni) {
        this.vni = vni;
    }
}
