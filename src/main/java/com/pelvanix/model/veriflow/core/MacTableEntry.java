package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a device's MAC address table: frames to the MAC address on the VLAN (or the
 * isolation id of an overlay) leave through the interface ("local" when the device consumes
 * them). A backup entry is used only when the primary ones are down; a VTEP entry reaches the
 * address through the tunnel endpoint of the given IP.
 */
public class MacTableEntry {
    private String macAddress;
    private String interfaceName;
    private int vlan;
    private boolean backup;
    private int isolationId;
    private String vtepIp;
    private boolean vtep;
    private String incomingPortGroup;
    private int priority;
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private MacTableEntry() {
    }

    public MacTableEntry(String macAddress, String interfaceName, int vlan) {
        this.macAddress = macAddress;
        this.interfaceName = interfaceName;
        this.vlan = vlan;
    }

    public MacTableEntry(String macAddress, String interfaceName, int vlan, boolean backup) {
        this(macAddress, interfaceName, vlan);
        this.backup = backup;
    }

    public MacTableEntry(String macAddress, String interfaceName, int vlan, int isolationId, String vtepIp,
                         boolean vtep) {
        this(macAddress, interfaceName, vlan);
        this.isolationId = isolationId;
        this.vtepIp = vtepIp;
        this.vtep = vtep;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public int getVlan() {
        return vlan;
    }

    public boolean isBackup() {
        return backup;
    }

    public int getIsolationId() {
        return isolationId;
    }

    public String getVtepIp() {
        return vtepIp;
    }

    public boolean isVtep() {
        return vtep;
    }

    /** The port group whose frames the entry matches (only frames coming in from it). */
    public String getIncomingPortGroup() {
        return incomingPortGroup;
    }

    public void setIncomingPortGroup(String incomingPortGroup) {
        this.incomingPortGroup = incomingPortGroup;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
